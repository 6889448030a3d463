/*
 * Plays one audio source at a time, driven entirely by broadcasts for play, pause, stop, seek and
 * stopping the service. A worker thread broadcasts the playing position once per second and
 * otherwise waits on its own monitor; play, seekTo and the prepared listener wake it with notify
 * after playback starts. Player listeners broadcast completion, buffering percent and the prepared
 * state, and the buffering percent is kept to limit how far seekTo may jump. For sources marked as
 * from analysis, the duration and start offset come from the PLAY intent instead of the player.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class MusicPlayService extends Service {

	private MediaPlayer player;

	/**
	 * Written on the main thread and read by the worker thread, hence volatile.
	 */
	private volatile boolean needUpdate;
	private volatile boolean isLooper;
	private Thread workThread;
	private InnerReceiver receiver;
	private int currentPrecent = 0;
	private String currentPath = "";
	private int totalDuration = 0;
	private boolean isFromAnaly = false;
	private int startMills = 0;
	private boolean isPause;

	private class InnerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			if("com.solvito.dianqi.tiku.action.PLAY".equals(action)){
				// A PLAY without "newmedia" counts as new media; only an explicit false resumes
				// the current source.
				boolean newmedia=intent.getBooleanExtra("newmedia", true);
				if(newmedia){
					player.reset();
					currentPath=intent.getStringExtra("newmediapath");
					isFromAnaly=intent.getBooleanExtra("fromanaly", false);
					if(isFromAnaly){
						totalDuration=intent.getIntExtra("playduration", 0);
						startMills=intent.getIntExtra("playstartmills", 0);
					}
				}
				play(newmedia);
			}else if("com.solvito.dianqi.tiku.action.PAUSE".equals(action)){
				pause();
			}else if("com.solvito.dianqi.tiku.action.STOP".equals(action)){
				stop();
			}else if("com.solvito.dianqi.tiku.action.SEEKTO".equals(action)){
				int progress=intent.getIntExtra("currentProgress", 0);
				seekTo(progress);
			}else if("com.solvito.dianqi.tiku.action.PLAY_STOP_SERVICE".equals(action)){
				needUpdate=false;
				stopSelf();
			}
		}
	}

	public void play(boolean newmedia){
		// Resumes in place only when paused and no new source was given; otherwise the current
		// path is loaded from the start.
		if(isPause&&!newmedia){
			player.start();
		}else{
			try {
				player.reset();
				// With no path set the method returns here, skipping the worker wake-up below.
				if(currentPath.equals("")){
					return;
				}
				currentPrecent=0;
				player.setDataSource(currentPath);
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				// Network sources prepare asynchronously and start in the prepared listener; local
				// files are prepared and started at once.
				if(currentPath.contains("http:")||currentPath.contains("https:")){
					player.prepareAsync();
				}else{
					player.prepare();
					player.start();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Intent broadCast=new Intent("com.solvito.dianqi.tiku.action.PLAY_STATE");
				// A load failure broadcasts the same playState value 4 that completion sends.
				broadCast.putExtra("playState", 4);
				sendBroadcast(broadCast);
			}
		}
		isPause=false;
		synchronized (workThread) {
			try {
				workThread.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void pause(){
		if(player.isPlaying()){
			player.pause();
			isPause=true;
		}
	}

	public void stop(){
		player.stop();
		isPause=false;
	}

	public void seekTo(int time){
		// Seeking is limited to what has buffered. Example: totalDuration 60000 at 50 percent
		// gives bufferedMills 30000; for analysis audio with startMills 10000 the span is 70000
		// and the limit 35000. Paths without "http" count as fully buffered.
		int bufferedMills=totalDuration*currentPrecent/100;
		int totalMills=totalDuration;
		if(isFromAnaly){
			bufferedMills=(totalDuration+startMills)*currentPrecent/100;
			totalMills=totalDuration+startMills;
		}
		if(!currentPath.contains("http")){
			bufferedMills=totalMills;
		}
		// Targets below zero, at or past the end, or at or past the buffered limit are ignored
		// without any broadcast.
		if(time<0||time>=totalMills||time>=bufferedMills){
			return;
		}
		player.seekTo(time);
		if(isPause){
			player.start();
			isPause=false;
			synchronized (workThread) {
				try {
					workThread.notify();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		isPause=false;
		player=new MediaPlayer();
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				Intent broadCast=new Intent("com.solvito.dianqi.tiku.action.PLAY_STATE");
				broadCast.putExtra("playState", 4);
				sendBroadcast(broadCast);
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				switch(what){
				case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:{
					return false;
				}
				}
				return false;
			}
		});
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// For analysis audio the player jumps to the given start offset and totalDuration
				// keeps the intent's value, so the broadcast below omits the duration.
				if(isFromAnaly){
					player.seekTo(startMills);
				}else{
					totalDuration=player.getDuration();
				}
				player.start();
				synchronized (workThread) {
					try {
						workThread.notify();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				Intent broadCast=new Intent("com.solvito.dianqi.tiku.action.PLAY_STATE");
				broadCast.putExtra("playState", 1);
				if(!isFromAnaly){
					broadCast.putExtra("playduration", totalDuration);
				}
				sendBroadcast(broadCast);
			}
		});
		player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				currentPrecent=percent;
				Intent broadCast=new Intent("com.solvito.dianqi.tiku.action.CURRENT_MUSIC_CHANGED");
				broadCast.putExtra("secondaryProgress", percent);
				sendBroadcast(broadCast);
			}
		});

		needUpdate=true;
		isLooper=true;
		workThread=new Thread(){
			public  void run(){
				while(isLooper){
					// Broadcasts the position once per second while playing and while updates are
					// wanted.
					while(needUpdate&&player.isPlaying()){
						Intent broadCast=new Intent("com.solvito.dianqi.tiku.action.PLAY_UPDATE_PROGRESS");
						broadCast.putExtra("currentProgress", player.getCurrentPosition());
						sendBroadcast(broadCast);
						try {
							sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					synchronized (this) {
						try {
							// The condition is checked again while holding the lock that notifiers
							// also take, so a notify sent after playback started cannot be lost
							// between the check and wait().
							if(isLooper&&!(needUpdate&&player.isPlaying()))
								wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
		workThread.start();

		receiver=new InnerReceiver();
		IntentFilter filter=new IntentFilter();
		filter.addAction("com.solvito.dianqi.tiku.action.PAUSE");
		filter.addAction("com.solvito.dianqi.tiku.action.STOP");
		filter.addAction("com.solvito.dianqi.tiku.action.PLAY");
		filter.addAction("com.solvito.dianqi.tiku.action.SEEKTO");
		filter.addAction("com.solvito.dianqi.tiku.action.PLAY_STOP_SERVICE");
		filter.addAction("com.solvito.dianqi.tiku.action.ACTIVITY_STARTED");
		filter.addAction("com.solvito.dianqi.tiku.action.ACTIVITY_STOP");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isLooper=false;
		needUpdate=false;
		isPause=false;
		// Clears the loop flags and wakes the worker, then interrupts and joins it so it has
		// exited before the player it polls is released.
		synchronized (workThread) {
			try {
				workThread.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		workThread.interrupt();
		try {
			workThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		player.release();
		unregisterReceiver(receiver);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
