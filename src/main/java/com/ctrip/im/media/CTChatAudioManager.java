/*
 * Records microphone audio into uniquely named AMR files under a folder on external storage,
 * through one shared instance. prepareAudio builds a fresh path, frees any earlier recorder, then
 * configures and starts a new one. It then tells the listener whether setup worked. While
 * recording is true, getVoiceLevel turns live amplitude into a UI level. cancel stops recording
 * and deletes the file, whereas release alone keeps it for getCurrentFilePath.
 */
package com.ctrip.im.media;

import android.media.MediaRecorder;
import android.os.Environment;

import com.ctrip.im.callback.CTChatAudioStageCallBack;

import java.io.File;
import java.util.UUID;

import org.jivesoftware.smack.util.LogUtils;

public class CTChatAudioManager {
	
	private  MediaRecorder recorder;
	
	private String filePath;
	
	private boolean recording;
	
	// 振幅参数
	private int amplitudeDivisor = 600;
	
	public CTChatAudioStageCallBack mListener;
	
	/**
	 * Computed once when the class loads; every instance writes under the im folder inside this
	 * path.
	 */
	private static String baseDir = Environment.getExternalStorageDirectory().getPath()+ "/Ctrip/";
	
	private static String imDir = baseDir+"im";
	
	private String saveDir = imDir;
	
	private CTChatAudioManager() {
	};
	
	private static CTChatAudioManager instance;
	
	/**
	 * Creates the single instance lazily; the second null check inside the lock stops two threads
	 * that both saw null from each building one.
	 */
	public static CTChatAudioManager getInstance(){
		if(instance == null){
			synchronized (CTChatAudioManager.class) {
				if(instance == null){
					instance = new CTChatAudioManager();
				}
			}
		}
		return instance;
	}
	
	/**
	 * 录音阶段的回调
	 */
	public void setOnAudioStageListener(CTChatAudioStageCallBack listener){
		this.mListener = listener;
	}
	
	/**
	 * 设置录音参数，准备录音
	 */
	public void prepareAudio(){
		try {
			// Cleared first so getVoiceLevel reports the idle level until the new recorder has
			// actually started.
			recording = false;
			
			String filePath = createFilePath();
			
			this.filePath = filePath;
			
			// Any earlier recorder is stopped and freed before a new one is built, so only one
			// recorder holds the microphone.
			release();
			// The calls below follow the order MediaRecorder requires: source, then output format,
			// then encoder. prepare must also come before start.
			recorder = new MediaRecorder();
			// 设置音频录入方式
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC); 
			//设置录制文件的输出格式
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			//设置录制文件的编码格式
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			// 设置音频录制的声道数
			recorder.setAudioChannels(1);
			// 设置录制音频的采样率
			recorder.setAudioSamplingRate(8000);
			// 设置录音的编码位率
			recorder.setAudioEncodingBitRate(16 * 1000);
			// 设置最大录音时长
			recorder.setMaxDuration(60 * 1000);
			
			LogUtils.d("Aduio path:" + filePath);
			recorder.setOutputFile(filePath);
			recorder.prepare();
			recorder.start();
			
			// Set only after start succeeds; on any failure it stays false and getVoiceLevel
			// returns 1.
			recording = true;
			
			//设置录音参数成功的回调
			if(mListener != null){
				mListener.wellPrepared();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			// The half-built recorder is freed before the listener hears about the failure.
			release();
			//设置录音参数失败的回调
			if(mListener != null){
				mListener.failedPrepares();
			}
		}
	}
	
	/**
	 * 获取录音时的音量级别
	 */
	public int getVoiceLevel(int maxLevel){
		if(recording){
			int level; 
			try {
				// getMaxAmplitude gives the peak since the previous call. With maxLevel 7, a peak
				// of 6000 gives 6000/600 = 10, then log10(10)*7+1 = 8, clamped to 7 below. A peak
				// of 1200 gives 2, then (int)(0.301*7)+1 = 3.
				level = (recorder.getMaxAmplitude() / amplitudeDivisor);
				if(level > 1){
					level = (int) (Math.log10(level) * maxLevel) + 1;
				}else{
					level = 0;
				}
				// 音量过低时取随机值
				if(level < 3){
					// Math.random()*3 truncates to 0..2, so any level under 3 becomes a random 1,
					// 2 or 3.
					level = (int) (Math.random() * 3) + 1;
				}
				if(level > maxLevel){
					level = maxLevel;
				}
				return level;
			} catch (Exception e) {
			}
		}
		// Also the result when not recording or when reading the amplitude throws.
		return 1;
	}
	
	/**
	 * 停止并释放录音器
	 */
	public void release() {
		try {
			if (recorder != null) {
				try {
					// stop throws if no valid audio was recorded yet; it is swallowed so release
					// and the null reset still run.
					recorder.stop();
				} catch (Exception e) {
				}
				recorder.release();
				recorder = null;
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * 取消录音,并删除文件
	 */
	public void cancel() {
		release();
		// filePath is nulled after the delete, so getCurrentFilePath returns null and a second
		// cancel touches no file.
		if (filePath != null) {
			File file = new File(filePath);
			file.delete();
			filePath = null;
		}
	}

	/**
	 * 获取当前录音文件的路径
	 */
	public String getCurrentFilePath() {
		return filePath;
	}
	
	/**
	 * 创建录音文件的路径
	 */
	private String createFilePath(){
		// If mkdirs fails, the error surfaces later in prepareAudio and is reported through
		// failedPrepares.
		File dir = new File(saveDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		String fileName = generateFileName();
		File file = new File(dir, fileName);
		return file.getAbsolutePath();
	}

	/**
	 * 随机生成文件的名称
	 */
	private String generateFileName() {
		// A random UUID name keeps each recording from overwriting an earlier one in the shared
		// folder.
		return UUID.randomUUID().toString()+".amr";
	}

}
