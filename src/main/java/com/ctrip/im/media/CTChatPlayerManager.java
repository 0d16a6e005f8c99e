/*
 * Plays voice clips from a URI through one shared MediaPlayer and routes sound between
 * loudspeaker, wired headset and earpiece. play resets the player and registers a proximity-sensor
 * listener and a headset broadcast receiver. It then starts asynchronous preparation and reports
 * each stage to the caller's callback. While a clip plays, the sensor picks earpiece when
 * something is near and speaker when far, except in headset mode. Plugging in a headset selects
 * headset mode, and audio becoming noisy pauses playback and selects speaker. playMode, paused and
 * callback are shared by all these paths; release frees the player and drops both listeners.
 */
package com.ctrip.im.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;

import com.ctrip.im.callback.CTChatPalyCallBack;

import java.io.IOException;

import org.jivesoftware.smack.util.LogUtils;

public class CTChatPlayerManager implements SensorEventListener{
	
	private static CTChatPlayerManager instance;
	
	private Context context;
	
	private MediaPlayer mediaPlayer;
	
	private String currentUrl;
	
	private CTChatPalyCallBack callback;
	
	private AudioManager audioManager;
	
	private HeadsetReceiver headsetReceiver;
	
	private SensorManager sensorManager;
	
	private Sensor proximitySensor;
	
	private boolean paused = false;
	
	public static final int MODE_SPEAKER = 0;
	
	public static final int MODE_HEADSET = 1;
	
	public static final int MODE_EARPIECE = 2;
	
	private int playMode = MODE_SPEAKER;
	
	private CTChatPlayerManager(Context context){
		// Only the application context is kept, so the long-lived instance holds no activity.
		this.context = context.getApplicationContext();
		initPlayer();
		initAudioManager();
		sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		// getDefaultSensor returns null on devices without a proximity sensor.
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
	}
	
	public static CTChatPlayerManager getInstance(Context context){
		// Builds the instance on the first call; later calls ignore their context argument and
		// return the existing one.
		if(instance == null){
			synchronized (CTChatPlayerManager.class) {
				instance = new CTChatPlayerManager(context);
			}
		}
		return instance;
	}
	
	private void initPlayer(){
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	}
	
	private void initAudioManager(){
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Speakerphone starts on, matching the MODE_SPEAKER default of playMode.
		audioManager.setSpeakerphoneOn(true);
	}
	
	/**
	 * Plays url in place of whatever was loaded before. The callback given here also receives
	 * later pause, resume and stop events.
	 */
	public void play(String url ,final CTChatPalyCallBack callback){
		this.currentUrl = url;
		this.callback = callback;
		paused = false;
		try { 
			registerListeners();
			if(null == mediaPlayer){
				initPlayer();
			}else{
				// reset returns a player in any state to idle, which setDataSource requires. After
				// release the field is null and a new player is built instead.
				mediaPlayer.reset();
			}
			
			mediaPlayer.setDataSource(context, Uri.parse(url));
			// Preparation runs in the background and onPrepared starts playback, so play returns
			// before any sound is heard.
			mediaPlayer.prepareAsync();
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer player) {
					if(callback != null){
						callback.onPrepared();
					}
					mediaPlayer.start();
				}
			});

			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer player) {
					if(callback != null){
						callback.onComplete();
					}
					// After each clip the route is reset from the wired-headset state, undoing any
					// earpiece switch the sensor made.
					resetPlayMode();
					audioManager.setMode(AudioManager.MODE_NORMAL);
				}	
			});
			
			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				
				@Override
				public boolean onError(MediaPlayer player, int what, int extra) {
					LogUtils.d("mPlayer--OnError - Error code: " + what + " Extra code: " + extra);
					if(callback != null){
						callback.onError();
					}
					mediaPlayer.reset();
					audioManager.setMode(AudioManager.MODE_NORMAL);
					// Returning false tells MediaPlayer the error was not handled; by its contract
					// this also makes it call the completion listener.
					return false;
				}
			});
		} catch (IOException e) {
			e.printStackTrace();
			// Only IOException is handled here: the listeners registered above are removed and the
			// callback gets onError.
			unregisterListeners();
			if(callback != null){
				callback.onError();
			}
		}
	}
	
	public boolean isPause(){
		return paused;
	}
	
	public void pause(){
		// Only a playing clip can be paused. The paused flag is what lets resume and stop
		// recognise this state later.
		if(null != mediaPlayer && isPlaying()){
			paused = true;
			mediaPlayer.pause();
			if(callback != null){
				callback.onPause();
			}
		}
	}
	
	public void resume(){
		// Restarts only after pause; a stopped or completed clip is not restarted here.
		if(null != mediaPlayer && paused){
			paused = false;
			mediaPlayer.start();
			if(callback != null){
				callback.onResume();
			}
		}
	}
	
	public void release(){
		if(mediaPlayer != null){
			// After this the field is null, so the next play builds a new player and isPlaying
			// reports false.
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
			paused = false;
		}
		unregisterListeners();
	}
	
	public int  getCurrentMode(){
		return playMode;
	}
	
	public void changeToEarpieceMode() {
		playMode = MODE_EARPIECE;
		audioManager.setSpeakerphoneOn(false);
		// MODE_IN_COMMUNICATION exists from API 11; older versions use MODE_IN_CALL to route sound
		// to the earpiece.
		if(Build.VERSION.SDK_INT >= 11){
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		}else{
			audioManager.setMode(AudioManager.MODE_IN_CALL);
		}
	}
	
	public void changeToHeadsetMode() {
		playMode = MODE_HEADSET;
		audioManager.setSpeakerphoneOn(false);
		audioManager.setMode(AudioManager.MODE_NORMAL);
	}
	
	public void changeToSpeakerMode() {
		playMode = MODE_SPEAKER;
		audioManager.setSpeakerphoneOn(true);
		audioManager.setMode(AudioManager.MODE_NORMAL);
	}
	
	public void resetPlayMode(){
		// Picks headset mode when a wired headset is reported, otherwise speaker mode.
		if(audioManager.isWiredHeadsetOn()){
			changeToHeadsetMode();
		}else{
			changeToSpeakerMode();
		}
	}
	
	public void raiseVolume() {
		int currentVolume = audioManager.getStreamVolume(AudioManager.  STREAM_MUSIC);
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Raises the music stream one step with the system volume UI shown; at the maximum nothing
		// happens.
		if(currentVolume < maxVolume){
			audioManager.adjustStreamVolume(
					AudioManager.STREAM_MUSIC,  
					AudioManager.ADJUST_RAISE,
					AudioManager.FLAG_SHOW_UI); 
		}
	}
	
	public void lowerVolume(){
		int currentVolume = audioManager.getStreamVolume(AudioManager.  STREAM_MUSIC);
		// Lowers the music stream one step; at 0 nothing happens.
		if(currentVolume > 0){
			audioManager.adjustStreamVolume(
					AudioManager.STREAM_MUSIC, 
					AudioManager.ADJUST_LOWER,  
					AudioManager.FLAG_SHOW_UI); 
		}
	}
	
	public void stop(){
		// paused is checked because a paused player is not playing yet can still be stopped. A
		// stopped player plays again only through play, which resets it.
		if(null != mediaPlayer && (isPlaying() || paused)){
			paused = false;
			try {
				mediaPlayer.stop();
				if(callback != null){
					callback.onStop();
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}
	
	public boolean isPlaying(){
		return mediaPlayer != null && mediaPlayer.isPlaying();
	}
	
	private void registerListeners(){
		// The sensor listener is registered on every play, while the null check below keeps a
		// single receiver registered.
		sensorManager.registerListener((SensorEventListener)this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
		if(headsetReceiver != null){
			return;
		}
		headsetReceiver = new HeadsetReceiver();
		IntentFilter localIntentFilter = new IntentFilter();
		localIntentFilter.addAction("android.intent.action.HEADSET_PLUG");
		localIntentFilter.addAction("android.media.AUDIO_BECOMING_NOISY");
		// Both actions go to the same receiver. HEADSET_PLUG carries the plug state, and
		// AUDIO_BECOMING_NOISY fires when output is about to leave the headset.
		context.registerReceiver(headsetReceiver, localIntentFilter);
	}
	
	private void unregisterListeners(){
		sensorManager.unregisterListener((SensorEventListener)this);
		context.unregisterReceiver(headsetReceiver);
		// Cleared so the next registerListeners creates and registers a fresh receiver.
		headsetReceiver = null;
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Sensor changes are ignored in headset mode and while nothing is playing.
		if(instance.getCurrentMode() != CTChatPlayerManager.MODE_HEADSET){
			if(instance.isPlaying()){
				float distance = event.values[0];
				// A reading equal to the sensor's maximum range counts as far, any smaller value
				// as near. For example, with a 5.0 range, 5.0 selects speaker below and 0.0
				// selects earpiece.
				if(distance == proximitySensor.getMaximumRange()){
					LogUtils.d("远离距离感应器,传感器的值:" + distance +"-getMaximumRange-"+ proximitySensor.getMaximumRange());
				}else{
					LogUtils.d("靠近距离感应器,传感器的值:" + distance +"-getMaximumRange-"+ proximitySensor.getMaximumRange());
				}
				
				if(instance.isPlaying()){
					if(distance == proximitySensor.getMaximumRange()){
						instance.changeToSpeakerMode();
					}else{
						instance.changeToEarpieceMode();
					}
				}else{
					if(distance == proximitySensor.getMaximumRange()){
						instance.changeToSpeakerMode();
					}
				}
			}
		}
	}
	
	class HeadsetReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			switch (action) {
				case "android.intent.action.HEADSET_PLUG":

					// state 1 means plugged and 0 unplugged; a missing extra defaults to 0 and is
					// handled as an unplug.
					int state = intent.getIntExtra("state", 0);
					if(state == 1){
						LogUtils.d("耳机已插入");
						instance.changeToHeadsetMode();
					}else if(state == 0){
						// On unplug, playback continues only if it was paused earlier.
						instance.resume();
						if(instance.isPlaying()){
							LogUtils.d("音乐恢复播放");
						}
					}
					break;
				case "android.media.AUDIO_BECOMING_NOISY":
					LogUtils.d("android.media.AUDIO_BECOMING_NOISY");
					LogUtils.d("耳机已拔出");
					// Pauses only if something is playing, then routes to the loudspeaker either
					// way.
					instance.pause();
					if(instance.isPause()){
						LogUtils.d("音乐已暂停");
					}
					instance.changeToSpeakerMode();
					break;
			}
		}
	}
	
}
