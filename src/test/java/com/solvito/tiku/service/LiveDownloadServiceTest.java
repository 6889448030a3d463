/*
 * Robolectric tests of LiveDownloadService, driven by broadcasts under one action prefix. Results
 * are checked through the newest list broadcast it sends and the rows it keeps in DatabaseUtil.
 * The gensee.vod.url system property names the server: either a cache folder URL for instant
 * downloads, or the local HTTP server from holdDownloads, which keeps a download started until the
 * held latch opens. Downloads finish on another thread, so awaitListed polls.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.gensee.download.VodDownLoadStatus;
import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LiveDownloadServiceTest {

	private static final String ACTION = "com.solvito.dianqi.tiku.live.vod.";
	/**
	 * Opened in stopService, or earlier by a test, so a held HTTP handler can send the rest of the
	 * data instead of waiting its full 10 seconds.
	 */
	private final CountDownLatch held = new CountDownLatch(1);
	/**
	 * 100000 bytes, all set to 7, served as the content of every VOD and compared with the saved
	 * file.
	 */
	private final byte[] data = new byte[100000];
	private File folder;
	private HttpServer server;
	private ServiceController<LiveDownloadService> service;

	@Before
	public void startService() {
		Arrays.fill(data, (byte) 7);
		folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "server");
		folder.mkdirs();
		System.setProperty("gensee.vod.url", folder.toURI().toString());
		service = Robolectric.buildService(LiveDownloadService.class).create();
	}

	@After
	public void stopService() {
		held.countDown();
		service.destroy();
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void addDownloadsTheVodAndStoresItsPath() throws Exception {
		Files.write(new File(folder, "v1").toPath(), data);
		send(new Intent(ACTION + "add").putExtra("vodId", "v1"));
		awaitListed("v1", VodDownLoadStatus.FINISH);
		assertEquals(100, listed().get(0).getnPercent);
		assertArrayEquals(data, Files.readAllBytes(new File(stored("v1").localPath).toPath()));
	}

	@Test
	public void refusedAddsShowWhy() throws Exception {
		// Three refusals in a row, each checked by its own latest toast: an empty vodId, a vodId
		// already downloading, and an add after the server property is cleared.
		send(new Intent(ACTION + "add").putExtra("vodId", ""));
		assertEquals("传入参数为空", ShadowToast.getTextOfLatestToast());
		// The held server keeps the first add of held in the START state, so the second add finds
		// it still under way.
		holdDownloads();
		send(new Intent(ACTION + "add").putExtra("vodId", "held"));
		awaitListed("held", VodDownLoadStatus.START);
		send(new Intent(ACTION + "add").putExtra("vodId", "held"));
		assertEquals("录制件已在下载队列中", ShadowToast.getTextOfLatestToast());
		System.clearProperty("gensee.vod.url");
		send(new Intent(ACTION + "add").putExtra("vodId", "v2"));
		assertEquals("下载地址为空", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void stopEndsTheDownload() throws Exception {
		holdDownloads();
		send(new Intent(ACTION + "add").putExtra("vodId", "held"));
		awaitListed("held", VodDownLoadStatus.START);
		// Status is stored as the decimal text of the status code, hence the int plus an empty
		// string.
		assertEquals(VodDownLoadStatus.START.getStatus() + "", stored("held").status);
		send(new Intent(ACTION + "stop").putExtra("vodId", "held"));
		// Checked without polling, so the stop must reach the list broadcast while send is
		// handling the stop broadcast.
		assertEquals(VodDownLoadStatus.STOP.getStatus(), listed().get(0).getnStatus);
		assertEquals(VodDownLoadStatus.STOP.getStatus() + "", stored("held").status);
	}

	@Test
	public void vodTheServerLacksFailsAndBeginDownloadsItAgain() throws Exception {
		send(new Intent(ACTION + "add").putExtra("vodId", "v3"));
		// No file v3 is in the folder yet, so this download fails; once the file is written, begin
		// must download it again to its full length.
		awaitListed("v3", VodDownLoadStatus.FAILED);
		assertEquals(VodDownLoadStatus.FAILED.getStatus() + "", stored("v3").status);
		Files.write(new File(folder, "v3").toPath(), data);
		send(new Intent(ACTION + "begin").putExtra("vodId", "v3"));
		awaitListed("v3", VodDownLoadStatus.FINISH);
		assertEquals(data.length, new File(stored("v3").localPath).length());
	}

	@Test
	public void listIsBroadcastOnRequestAndDeleteDropsVodsWithTheirFiles() throws Exception {
		Files.write(new File(folder, "v4").toPath(), data);
		send(new Intent(ACTION + "add").putExtra("vodId", "v4"));
		awaitListed("v4", VodDownLoadStatus.FINISH);
		// Clearing old broadcasts makes the list read next come from the notifylist request, not
		// from the finished download.
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
		send(new Intent(ACTION + "notifylist.service"));
		assertEquals("v4", listed().get(0).getDownloadId);
		send(new Intent(ACTION + "delete").putStringArrayListExtra("vodlist", new ArrayList<>(List.of("v4"))));
		assertTrue(listed().isEmpty());
		assertFalse(new File(stored("v4").localPath).exists());
	}

	@Test
	public void downloadUnderWayResumesWhenTheServiceStartsAgain() throws Exception {
		holdDownloads();
		send(new Intent(ACTION + "add").putExtra("vodId", "held"));
		awaitListed("held", VodDownLoadStatus.START);
		// Destroying the service during a held download, then opening the latch and creating a new
		// service, checks that the new instance carries the download on to FINISH.
		service.destroy();
		held.countDown();
		service = Robolectric.buildService(LiveDownloadService.class).create();
		awaitListed("held", VodDownLoadStatus.FINISH);
		assertEquals(VodDownLoadStatus.FINISH.getStatus() + "", stored("held").status);
	}

	/**
	 * Serves /vod/<id> by announcing the full length and flushing the first 10 bytes. It then
	 * waits for held, at most 10 seconds, before sending the rest. Port 0 picks a free port, which
	 * then goes into gensee.vod.url.
	 */
	private void holdDownloads() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/vod/", exchange -> {
			exchange.sendResponseHeaders(200, data.length);
			exchange.getResponseBody().write(data, 0, 10);
			exchange.getResponseBody().flush();
			try {
				held.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				return;
			}
			exchange.getResponseBody().write(data, 10, data.length - 10);
			exchange.close();
		});
		server.start();
		System.setProperty("gensee.vod.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/vod/");
	}

	private static com.solvito.tiku.json.LiveVod stored(String vodId) {
		return new DatabaseUtil(RuntimeEnvironment.getApplication()).queryByVodId(vodId);
	}

	/**
	 * Sends the broadcast and runs everything queued on the main looper, so receivers have handled
	 * it by the time this returns.
	 */
	private static void send(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("unchecked")
	private static List<VodDownEntity> listed() {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--) {
			if ((ACTION + "notifyWTKlist").equals(sent.get(i).getAction())) {
				return (List<VodDownEntity>) sent.get(i).getSerializableExtra("vodentity");
			}
		}
		return new ArrayList<>();
	}

	/**
	 * Runs up to 100 rounds 100 ms apart, about 10 seconds in all. Each round runs the main looper
	 * and reads only the newest list. The test fails if no round finds a match.
	 */
	private static void awaitListed(String vodId, VodDownLoadStatus status) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (VodDownEntity entity : listed()) {
				if (entity.getDownloadId.equals(vodId) && entity.getnStatus == status.getStatus()) {
					return;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError(vodId + " never listed as " + status);
	}
}
