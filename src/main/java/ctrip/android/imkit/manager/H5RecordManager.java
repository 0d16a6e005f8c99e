/*
 * Records a voice clip for an H5 caller, uploads it and reports the remote url and duration to a
 * BusinessResultListener. prepareAudio stores the listener and asks for microphone and storage
 * permission, and a grant leads to startRecord, which asks the shared audio manager to prepare.
 * wellPrepared, failedPrepares, cancelRecord and finishRecord only post messages, so every state
 * change runs in order on the handler's thread. Once preparation succeeds, a background thread
 * adds 0.1 s to the elapsed time every 100 ms and asks for a voice-level sample, or finishes the
 * recording at maxTime. Failures from permission, preparation or upload all reach the listener as
 * a payload with resultCode -1.
 */
package ctrip.android.imkit.manager;

import android.Manifest;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.core.content.PermissionChecker;

import ctrip.android.imbridge.callback.CTIMPermissionCallback;
import ctrip.android.imbridge.model.permission.CTIMPermissionResult;
import ctrip.android.imkit.utils.IMPermissionUtils;
import ctrip.android.imlib.sdk.callback.IMAudioStageCallBack;
import ctrip.android.imlib.sdk.cos.CosManager;
import ctrip.android.imlib.sdk.support.CtripFileUploader;
import ctrip.android.imlib.sdk.support.audio.CTChatAudioManager;
import ctrip.android.imlib.sdk.utils.LogUtils;
import ctrip.android.view.h5.plugin.H5BusinessJob;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 声音管理器
 */
public class H5RecordManager implements IMAudioStageCallBack {
	/**
	 * Shared instance, created on the first getInstance call.
	 */
	private static H5RecordManager mInstance;
    private Activity activity;
	private CTChatAudioManager mAudioManager;
	private static final int MSG_AUDIO_PREPARED = 273;
	private static final int MSG_VOICE_CHANGE = 274;
	private static final int STATE_TO_CANCEL = 275;
	private static final int MSG_RECOED_FINISHED = 276;
	private static final int MSG_AUDIO_PREPARED_FAILED = 277;
	/**
	 * Elapsed seconds, advanced by the level thread; it is read and cleared under this object's
	 * lock so a tick cannot land between clearing isRecording and zeroing it.
	 */
	private volatile float mTime = 0;
	// 最长录音时长
	private float maxTime = 60;
	/**
	 * True from a successful prepare until cancel, finish or a failed prepare; the level thread
	 * loops only while it is true.
	 */
	private volatile boolean isRecording = false;
	/**
	 * Last sampled voice level, refreshed on each MSG_VOICE_CHANGE; getVoiceLevel returns this
	 * cached value.
	 */
	private int level = 1;
	private H5BusinessJob.BusinessResultListener audioListener;

	/**
	 * Later calls return the existing instance, which then uses the activity passed by the latest
	 * call.
	 */
	public static H5RecordManager getInstance(Activity activity) {
		if (mInstance == null) {
			synchronized (H5RecordManager.class) {
				if (mInstance == null) {
					mInstance = new H5RecordManager(activity);
				}
			}
		}
		// Each call replaces the activity, so permission requests and checks use the activity
		// passed most recently.
		mInstance.activity = activity;
		return mInstance;
	}

	private H5RecordManager(Activity activity) {
        this.activity = activity;
		mAudioManager = CTChatAudioManager.getInstance();
		// 设置声音stage状态的监听
		mAudioManager.setOnAudioStageListener(this);
	}

	// 准备了
	public void wellPrepared() {
		mhandler.sendEmptyMessage(MSG_AUDIO_PREPARED);
	}

	// 准备失败了
	public void failedPrepares() {
		mhandler.sendEmptyMessage(MSG_AUDIO_PREPARED_FAILED);
	}

	public void prepareAudio(H5BusinessJob.BusinessResultListener listener) {
		LogUtils.d("H5audio prepareAudio c");
		audioListener=listener;
		requestAudioPermission();
	}

	// 开始录音
	public void startRecord() {
		LogUtils.d("H5audio startRecord c");
		// Recording only counts as started once MSG_AUDIO_PREPARED is handled; until then
		// finishRecord does nothing.
		mAudioManager.prepareAudio();
	}

	// 取消录音
	public void cancelRecord() {
		LogUtils.d("H5audio cancelRecord c");
		mhandler.sendEmptyMessage(STATE_TO_CANCEL);
	}

	// 结束录音
	public void finishRecord() {
		LogUtils.d("H5audio finishRecord c");
		mhandler.sendEmptyMessage(MSG_RECOED_FINISHED);
	}

	// 录音结束后的一些收尾工作
	private void reset() {
		// Uses the same lock as the level thread's tick.
		synchronized (this) {
			isRecording = false;
			mTime = 0;
		}
	}

	private void finishedCallBack(final int duration) {
		//上传声音
		List<String> list = new ArrayList<String>();
		// One path is queued, so fileCount is 1 and complete expects exactly one result.
		list.add(mAudioManager.getCurrentFilePath());
        final int fileCount = list.size();
		LogUtils.d("H5audio getCurrentFilePath:" + mAudioManager.getCurrentFilePath());
		CosManager.instance().uploadVoiceFileList(list,
				new CtripFileUploader.UploadFileListCallBack() {
					@Override
					public void process(CtripFileUploader.UploadResultInfo info) {

					}

					@Override
					public void complete(ArrayList<CtripFileUploader.UploadResultInfo> infoList) {
						LogUtils.d("H5audio uploadVoice complete--infoList-" + (infoList == null ? "null" : infoList.size()));

						String servicePath = null;
						// A null list or a size other than fileCount leaves servicePath null,
						// which becomes a failure below.
						if (infoList != null && fileCount == infoList.size()) {
							try {
								CtripFileUploader.UploadResultInfo info = infoList.get(0);
								if (info.uploadResult) {
									servicePath = info.remoteFilePath;// 多个上传，这里只有一个
									LogUtils.d("H5audio uploadVoice servicePath---" + servicePath);
								}
							} catch (Exception e) {
							}
						}

						LogUtils.d("H5audio uploadVoice servicePath-22--"+newAudioUrl(servicePath,".aac"));

						if(TextUtils.isEmpty(servicePath)){
							// 传入非法语音，或者上传失败
							failed(audioListener,null);
						}else{
							try {
								JSONObject result = new JSONObject();
								// Swaps the extension, e.g. "dir/voice.amr" becomes
								// "dir/voice.aac".
								String voicePath = newAudioUrl(servicePath, ".aac");
								result.put("url", voicePath);
								// Whole seconds rounded from mTime, e.g. 12.3 s is sent as 12.
								result.put("duration", duration);
								result.put("resultCode", 1);

								if (audioListener != null) {
									audioListener.businessResult(H5BusinessJob.eBusinessResultCode.BusinessResultCode_Sucess, result, null);
								}
							}catch (Exception e){
								failed(audioListener,null);
							}
						}
					}
				});
	}

	/**
	 * Does not sample the microphone; it reports the level last stored by the handler.
	 */
	public int getVoiceLevel( H5BusinessJob.BusinessResultListener listener) {

		JSONObject result = new JSONObject();
		try {
			result.put("voicePower", level);

		} catch (Exception e) {
			failed(listener, result);
		}
		if (listener != null) {
			listener.businessResult(H5BusinessJob.eBusinessResultCode.BusinessResultCode_Sucess, result, null);
		}
		return level;
	}

	/**
	 * Reports through the success code too, so callers tell failure apart by resultCode -1; a
	 * result passed in is sent unchanged.
	 */
	private void failed(H5BusinessJob.BusinessResultListener listener, JSONObject result) {
		if (listener != null) {
			if (result == null) {
				try {
					result = new JSONObject();
					result.put("resultCode", -1);
				} catch (Exception e) {
					// ignore
				}
			}
			listener.businessResult(H5BusinessJob.eBusinessResultCode.BusinessResultCode_Sucess, result, null);
		}
	}

	/**
	 * 请求录音/上传音频权限
	 */
	private void requestAudioPermission() {
		String[] permission = {Manifest.permission.RECORD_AUDIO,Manifest.permission.WRITE_EXTERNAL_STORAGE};
		IMPermissionUtils.requestPermissions(activity, permission, false, new CTIMPermissionCallback() {
			@Override
			public void onPermissionCallback(String[] permissions, CTIMPermissionResult[] permRes) {
				// Empty or null result arrays are treated the same as a denial.
				if (permissions != null && permissions.length > 0
						&& permRes != null && permRes.length > 0) {
					// Grants are confirmed by asking the system directly instead of reading
					// permRes.
					if (checkHasPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE) && checkHasPermissions(Manifest.permission.RECORD_AUDIO)) {
						startRecord();
						LogUtils.d("H5audio onPermissionsGranted -11-");
					} else {
						failed(audioListener, null);
						LogUtils.d("H5audio onPermissionsDenied");
					}
				} else {
					failed(audioListener, null);
					LogUtils.d("H5audio onPermissionsDenied");
				}
			}

			@Override
			public void onPermissionsError(String reason, String[] permissions, CTIMPermissionResult[] permRes) {
				failed(audioListener, null);
				LogUtils.d("H5audio onPermissionsError --");
			}
		});
	}

	/**
	 * 语音文件后缀名替换
	 */
	private static String newAudioUrl(String url, String end) {
		// A null or empty url, or one with no dot past the first character, is returned unchanged.
		if(!TextUtils.isEmpty(url)){
			int lastIndex = url.lastIndexOf(".");
			if(lastIndex>0){
				url = url.substring(0,lastIndex)+end;
			}
		}
		return url;
	}

	private boolean checkHasPermissions(String permission) {
		return PermissionChecker.checkSelfPermission(activity, permission) == PermissionChecker.PERMISSION_GRANTED;
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that first calls getInstance.
	 */
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_AUDIO_PREPARED:
				isRecording = true;
				// 显示应该是在audio end prepared以后MSG_VOICE_CHANGE
				// 开启一个线程
				new Thread(mGetVoiceLevelRunnable).start();
				break;
			case MSG_VOICE_CHANGE:
				level = mAudioManager.getVoiceLevel(7);
				break;
			case STATE_TO_CANCEL:
				mAudioManager.cancel();
				isRecording = false;
				reset();
				break;
			case MSG_RECOED_FINISHED:
				// The level thread can post several finish messages at maxTime, and the user may
				// also call finishRecord; only the first one handled uploads.
				if (!isRecording) {
					break;
				}
				// Clearing the flag before release ends the level thread's loop.
				isRecording = false;
				mAudioManager.release();
				// mTime is read here before reset sets it back to zero.
				finishedCallBack(Math.round(mTime));
				reset();
				break;
			case MSG_AUDIO_PREPARED_FAILED:
				isRecording = false;
				mAudioManager.release();
				reset();
				failed(audioListener, null);
				break;
			}
		}
	};
	// 获取音量大小的线程
	private Runnable mGetVoiceLevelRunnable = new Runnable() {
		@Override
		public void run() {
			while (isRecording) {
				try {
					Thread.sleep(100);
					float time;
					// Rechecks the flag under the lock so a tick that wakes after cancel or finish
					// adds no time.
					synchronized (H5RecordManager.this) {
						if (!isRecording) {
							break;
						}
						mTime += 0.1f;
						time = mTime;
					}
					// With maxTime 60 this posts finish after roughly 600 ticks, with some drift
					// from adding 0.1f each time.
					if(time < maxTime) {
						mhandler.sendEmptyMessage(MSG_VOICE_CHANGE);
					} else {

						mhandler.sendEmptyMessage(MSG_RECOED_FINISHED);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
		}
	};




}
