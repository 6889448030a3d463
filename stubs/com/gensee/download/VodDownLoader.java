/*
 * Stand-in for the Gensee download SDK's VodDownLoader, which no registry serves. The recordings
 * server is the system property gensee.vod.url; a VOD is read from it with the vodId appended,
 * one at a time on a worker thread, into the download folder, where the list is kept too.
 */
package com.gensee.download;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VodDownLoader {

	public interface OnDownloadListener {
		void onDLPrepare(String downLoadId);

		void onDLStart(String downLoadId);

		void onDLPosition(String downLoadId, int percent);

		void onDLFinish(String downLoadId, String localPath);

		void onDLStop(String downLoadId);

		void onDLError(String downLoadId, int errorCode);
	}

	private final OnDownloadListener listener;
	private final File dir;
	private final File listFile;
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final LinkedList<VodDownLoadEntity> queue = new LinkedList<VodDownLoadEntity>();
	private List<VodDownLoadEntity> list = new ArrayList<VodDownLoadEntity>();
	private VodDownLoadEntity current;
	private boolean autoDownloadNext;

	@SuppressWarnings("unchecked")
	private VodDownLoader(OnDownloadListener listener, File dir) {
		this.listener = listener;
		this.dir = dir;
		dir.mkdirs();
		listFile = new File(dir, ".list");
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(listFile))) {
			list = (List<VodDownLoadEntity>) in.readObject();
		} catch (Exception e) {
			// no list yet
		}
	}

	public static VodDownLoader instance(Context context, OnDownloadListener listener, String dir) {
		return new VodDownLoader(listener, dir == null ? new File(context.getFilesDir(), "vod") : new File(dir));
	}

	public synchronized void setAutoDownloadNext(boolean autoDownloadNext) {
		this.autoDownloadNext = autoDownloadNext;
	}

	public synchronized List<VodDownLoadEntity> getDownloadList() {
		return new ArrayList<VodDownLoadEntity>(list);
	}

	public synchronized int download(String vodId) {
		if (vodId == null || vodId.isEmpty()) {
			return 5;
		}
		if (System.getProperty("gensee.vod.url", "").isEmpty()) {
			return 6;
		}
		VodDownLoadEntity entity = find(vodId);
		if (entity == null) {
			entity = new VodDownLoadEntity(vodId);
			list.add(entity);
		} else if (entity == current || queue.contains(entity)) {
			return 1;
		}
		entity.nStatus = VodDownLoadStatus.WAIT.getStatus();
		entity.nPercent = 0;
		queue.add(entity);
		save();
		if (current == null) {
			next();
		}
		return 0;
	}

	public synchronized void stop(String vodId) {
		VodDownLoadEntity entity = find(vodId);
		if (entity == null || entity != current && !queue.remove(entity)) {
			return;
		}
		entity.nStatus = VodDownLoadStatus.STOP.getStatus();
		save();
		listener.onDLStop(vodId);
		if (entity == current) {
			current = null;
			if (autoDownloadNext) {
				next();
			}
		}
	}

	public synchronized void delete(List<String> vodIds) {
		for (String vodId : vodIds) {
			VodDownLoadEntity entity = find(vodId);
			if (entity == current) {
				current = null;
			}
			queue.remove(entity);
			list.remove(entity);
			new File(dir, vodId).delete();
		}
		save();
		if (current == null && autoDownloadNext) {
			next();
		}
	}

	public synchronized void release() {
		current = null;
		queue.clear();
		worker.shutdownNow();
		save();
	}

	private VodDownLoadEntity find(String vodId) {
		for (VodDownLoadEntity entity : list) {
			if (entity.downLoadId.equals(vodId)) {
				return entity;
			}
		}
		return null;
	}

	private void save() {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(listFile))) {
			out.writeObject(new ArrayList<VodDownLoadEntity>(list));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private synchronized void next() {
		final String server = System.getProperty("gensee.vod.url", "");
		current = queue.poll();
		final VodDownLoadEntity entity = current;
		if (entity != null) {
			worker.execute(new Runnable() {
				public void run() {
					load(entity, server);
				}
			});
		}
	}

	private synchronized boolean isCurrent(VodDownLoadEntity entity) {
		return entity == current;
	}

	private void load(VodDownLoadEntity entity, String server) {
		String id = entity.downLoadId;
		File file = new File(dir, id);
		boolean ok = false;
		listener.onDLPrepare(id);
		try {
			URLConnection connection = new URL(server + id).openConnection();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				synchronized (this) {
					if (entity != current) {
						return;
					}
					entity.nLength = connection.getContentLengthLong();
					entity.nStatus = VodDownLoadStatus.START.getStatus();
					save();
				}
				listener.onDLStart(id);
				byte[] buffer = new byte[8192];
				long done = 0;
				int n;
				while ((n = in.read(buffer)) > 0 && isCurrent(entity)) {
					out.write(buffer, 0, n);
					done += n;
					int percent = entity.nLength > 0 ? (int) (done * 100 / entity.nLength) : 0;
					if (percent != entity.nPercent && percent < 100) {
						entity.nPercent = percent;
						listener.onDLPosition(id, percent);
					}
				}
				ok = true;
			}
		} catch (IOException e) {
			// ok stays false: FAILED
		}
		synchronized (this) {
			if (entity != current) {
				return;
			}
			current = null;
			entity.nStatus = (ok ? VodDownLoadStatus.FINISH : VodDownLoadStatus.FAILED).getStatus();
			entity.nPercent = ok ? 100 : entity.nPercent;
			save();
		}
		if (ok) {
			listener.onDLFinish(id, file.getPath());
		} else {
			listener.onDLError(id, 4);
		}
		synchronized (this) {
			if (autoDownloadNext && current == null) {
				next();
			}
		}
	}
}
