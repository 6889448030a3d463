/*
 * Robolectric tests of MusicPlayService, driven by broadcasts under the action prefix. Results are
 * checked through the PLAY_STATE and PLAY_UPDATE_PROGRESS broadcasts it sends and through the
 * player itself. ShadowMediaPlayer gives the test files a 60000 ms length, and its create listener
 * hands over each player the service makes.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayServiceTest {

	private static final String ACTION = "com.solvito.dianqi.tiku.action.";
	private MediaPlayer player;
	private MusicPlayService service;

	@Before
	public void startService() {
		// MediaInfo(60000, 0) means 60 seconds long and prepared with no delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/lesson.mp3"), new MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> this.player = player);
		service = Robolectric.buildService(MusicPlayService.class).create().startCommand(0, 1).get();
	}

	@Test
	public void playsPausesResumesSeeksAndStops() throws Exception {
		send(new Intent(ACTION + "PLAY").putExtra("newmediapath", "/sdcard/lesson.mp3"));
		assertEquals(1, last("PLAY_STATE").getIntExtra("playState", 0));
		assertEquals(60000, last("PLAY_STATE").getIntExtra("playduration", 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Thread.sleep(1500);
		// Three seconds of looper time at normal speed put both the player and the newest progress
		// broadcast at 3000 ms.
		assertEquals(3000, last("PLAY_UPDATE_PROGRESS").getIntExtra("currentProgress", 0));

		send(new Intent(ACTION + "PAUSE"));
		// Looper time that passes while paused must not move the position, so resuming with
		// newmedia false continues at 3000.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		send(new Intent(ACTION + "PLAY").putExtra("newmedia", false));
		assertTrue(player.isPlaying());
		assertEquals(3000, player.getCurrentPosition());

		send(new Intent(ACTION + "SEEKTO").putExtra("currentProgress", 50000));
		// A seek to 60000, the full length, is expected to be ignored, leaving the earlier seek's
		// 50000.
		send(new Intent(ACTION + "SEEKTO").putExtra("currentProgress", 60000));
		assertEquals(50000, player.getCurrentPosition());

		send(new Intent(ACTION + "STOP"));
		assertFalse(player.isPlaying());

		// This source takes 1000 ms to prepare, so playback is expected only after a second of
		// looper time, not right after PLAY.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://localhost/lesson.mp3"), new MediaInfo(60000, 1000));
		send(new Intent(ACTION + "PLAY").putExtra("newmediapath", "https://localhost/lesson.mp3"));
		assertFalse(player.isPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(player.isPlaying());
	}

	@Test
	public void playsPartFromAnalysisToCompletionThenStopsItself() {
		// Starting from analysis is expected to seek to playstartmills and to leave playduration
		// out of the state broadcast.
		send(new Intent(ACTION + "PLAY").putExtra("newmediapath", "/sdcard/lesson.mp3")
				.putExtra("fromanaly", true).putExtra("playstartmills", 20000).putExtra("playduration", 10000));
		assertEquals(20000, player.getCurrentPosition());
		assertFalse(last("PLAY_STATE").hasExtra("playduration"));
		// 41 seconds is more than the 40000 ms from 20000 to the 60000 ms end, so playback has
		// surely ended before state 4 is expected.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41));
		assertEquals(4, last("PLAY_STATE").getIntExtra("playState", 0));

		send(new Intent(ACTION + "PLAY_STOP_SERVICE"));
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	private static void send(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Falls back to an empty Intent, whose getIntExtra gives the default 0 and whose hasExtra
	 * gives false.
	 */
	private static Intent last(String action) {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--) {
			if ((ACTION + action).equals(sent.get(i).getAction())) {
				return sent.get(i);
			}
		}
		return new Intent();
	}
}
