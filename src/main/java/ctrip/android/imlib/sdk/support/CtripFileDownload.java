/*
 * Downloads files over HTTP into a fixed folder on external storage and preloads the audio of chat
 * messages. downloadFile asks IMHttpClientManager for the response, saveFile streams the body to a
 * file with a random name, and downloadCallBack wraps the outcome in DownResultInfo for the
 * caller. preLoadAudioFile and preLoadSpeechFile skip messages whose local file already exists;
 * otherwise they download, log monitor events with timing, and on success record the path in
 * Constants.preLoadAudios, in the message and in CTChatMessageDbStore. When isInnerRetry is true,
 * a failure starts one more attempt with it set to false.
 */
package ctrip.android.imlib.sdk.support;

import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import ctrip.android.imlib.sdk.callback.IMAudioPlayAndLoadCallback;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.db.store.CTChatMessageDbStore;
import ctrip.android.imlib.sdk.model.IMAudioMessage;
import ctrip.android.imlib.sdk.model.IMCustomMessage;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.ubt.CtripActionLogUtil;
import ctrip.android.imlib.sdk.utils.Constants;
import ctrip.android.imlib.sdk.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class CtripFileDownload {
	private final String TAG = "CtripFileUploader";

	/**
	 * Every download goes into this one folder, which saveFile creates if it is missing.
	 */
	private static String FOLDER = Environment.getExternalStorageDirectory().getPath() + "/Ctrip/im/";

	/**
	 * Answers through callback on every path: an empty url fails at once after a trace log;
	 * otherwise the answer comes from the download result.
	 */
	public static void downloadFile(final String url, final IMResultCallBack<DownResultInfo> callback) {
		if (TextUtils.isEmpty(url)) {
			Map<String, String> paramMap = new HashMap<>();
			paramMap.put("audioUrl", url);
			paramMap.put("status", "empty Url");
			paramMap.put("size", "0");
			CtripActionLogUtil.logTrace("o_im_audio_play", paramMap);
			// Fails with null paths and no exception.
			downloadCallBack(null, null, false, callback, null);
			return;
		}
		IMHttpClientManager.instance().excuteDownload(url, new IMResultCallBack() {

			@Override
			public void onResult(ErrorCode code, Object obj, Exception error) {
				handleResponse(code, (Response) obj, error);
			}

			private void handleResponse(ErrorCode errorCode, Response response, Exception error) {
				if (errorCode == ErrorCode.SUCCESS && response != null) {
					saveFile(url, response, callback);
				} else {
					Map<String, String> paramMap = new HashMap<>();
					paramMap.put("audioUrl", url);
					paramMap.put("status", "download fail");
					paramMap.put("size", "0");
					CtripActionLogUtil.logTrace("o_im_audio_play", paramMap);
					downloadCallBack(null, null, false, callback, error);
				}

			}
		});

	}

	/**
	 * callback must not be null. Every shown failure call passes null paths, so a failed result
	 * carries no local or remote path.
	 */
	private static void downloadCallBack(String localPath, String url, boolean isSuccess, IMResultCallBack<DownResultInfo> callback, Exception ex) {
		DownResultInfo downResultInfo = new DownResultInfo();
		downResultInfo.downResult = isSuccess;
		downResultInfo.localFilePath = localPath;
		downResultInfo.remoteFilePath = url;
		if (isSuccess) {
			callback.onResult(IMResultCallBack.ErrorCode.SUCCESS, downResultInfo, ex);
		} else {
			callback.onResult(IMResultCallBack.ErrorCode.FAILED, downResultInfo, ex);
		}
	}

	/**
	 * Copies the body in 1024-byte chunks into a new file. Any exception reports failure from the
	 * catch and leaves savedPath null. Success is reported only after both streams are closed, so
	 * the caller never sees an open file.
	 */
	private static void saveFile(String url, Response response, IMResultCallBack<DownResultInfo> callback) {
		long totalBytes = 0;
		long currentBytes = 0;
		int read = 0;
		InputStream is = null;
		FileOutputStream fos = null;
		byte[] buffer = new byte[1024];
		String savedPath = null;
		try {
			is = response.body().byteStream();
			totalBytes = response.body().contentLength();
			Log.d("downFile" , "total:" + totalBytes);
			File fileDir = new File(FOLDER);
			if (!fileDir.exists()) {
				fileDir.mkdirs();
			}
			String fileUrl = url;
			String newFileName = generalFileName(fileUrl);
			File downloadFile = new File(fileDir, newFileName);
			fos = new FileOutputStream(downloadFile);
			while ((read = is.read(buffer)) != -1) {
				currentBytes += read;
				fos.write(buffer, 0, read);
			}
			// The success callback runs after the streams are closed in finally.
			fos.flush();
			// savedPath is set only after the last write and the flush, so a non-null value marks
			// a complete copy.
			savedPath = downloadFile.getAbsolutePath();
		} catch (Exception e) {
			Map<String, String> paramMap = new HashMap<>();
			paramMap.put("audioUrl", url);
			paramMap.put("status", "saveFile exception, " + e.getMessage());
			paramMap.put("size", "0");
			CtripActionLogUtil.logTrace("o_im_audio_play", paramMap);
			downloadCallBack(null, null, false, callback, e);
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (Exception e) {
				}
			if (fos != null)
				try {
					fos.close();
				} catch (Exception e) {
				}
		}
		if (savedPath != null) {
			downloadCallBack(savedPath, url, true, callback, null);
		}
	}

	/**
	 * Keeps the text from the last '.' of the url's last path segment as the extension, so
	 * "voice.amr?v=1" gives "<uuid>.amr". A segment without a '.' gives no extension.
	 */
	private static String generalFileName(String fileUrl) {
		String segment = Uri.parse(fileUrl).getLastPathSegment();
		// A url with no path gives a null segment and therefore no extension.
		int dot = segment == null ? -1 : segment.lastIndexOf('.');
		String fileType = dot >= 0 ? segment.substring(dot) : "";
		// The random name means each download writes a new file, even for a url fetched before.
		return UUID.randomUUID().toString() + fileType;
	}

	/**
	 * Treats its argument as a local file path; any exception is logged and reported as false.
	 */
	public static boolean isExistFile(String url) {
		boolean result = false;
		try {
			File file = new File(url);
			result = file.exists();
		} catch (Exception e) {
			LogUtils.d("File exits" + e.getMessage());
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * download audio file for offline Msg manually
	 * @param baseMessage base IMMessage
	 * @param isInnerRetry when true and download fails, it retries once
	 * @param audioMsg IMAudioMessage
	 */
	public static void preLoadAudioFile(final IMMessage baseMessage, final boolean
			isInnerRetry, final IMAudioMessage audioMsg) {
		// Read once per call; the retry call reads them again from audioMsg.
		final String url = audioMsg.getUrl();
		final String localFilePath = audioMsg.getPath();
		// Only onDownloadComplete does work: a success with a path maps url to path in the preload
		// cache, sets the path on the message and saves it to the database.
		final IMAudioPlayAndLoadCallback callback = new IMAudioPlayAndLoadCallback() {
			@Override
			public void onAudioStarted() {

			}

			@Override
			public void onAudioStop() {

			}

			@Override
			public void onAudioFinished() {

			}

			@Override
			public void onDownloadStarted() {

			}

			@Override
			public void onDownloadComplete(boolean success, String path) {
				if(success && !TextUtils.isEmpty(path)) {
					if(Constants.preLoadAudios != null) {
						Constants.preLoadAudios.put(url, path);
					}
					audioMsg.setPath(path);
					CTChatMessageDbStore.instance().updateAudioLocalPathForConversationAndMsgId(baseMessage
							.getPartnerJId(), baseMessage.getMessageId(), audioMsg);
				}
			}
		};
		// An empty url is traced and dropped without reaching the callback.
		if (TextUtils.isEmpty(url)) {
			Map<String, String> paramMap = new HashMap<>();
			paramMap.put("audioUrl", url);
			paramMap.put("status", "empty Url onPreLoad");
			paramMap.put("size", "0");
			CtripActionLogUtil.logTrace("o_im_audio_play", paramMap);
			return;
		}

		File audioFile = null;
		if (!TextUtils.isEmpty(localFilePath)) {
			audioFile = new File(localFilePath);
		}

		// Downloads only when no local path is set or no file exists at it; otherwise nothing
		// happens.
		if (audioFile == null || !audioFile.exists()) {
//			 只考虑从服务端下载音频数据
			//如果本地有了就不继续了
			if(callback != null) {
				callback.onDownloadStarted();
			}
			// One map serves the start, success, retry and fail monitor events, so later events
			// also carry keys added earlier.
			final Map<String, String> monitorMap = new HashMap<>();
			monitorMap.put("audioUrl", url);//音频文件url
			monitorMap.put("preLoad", "1");
			monitorMap.put("msgId", baseMessage.getMessageId());
			monitorMap.put("localId", baseMessage.getLocalId());
			monitorMap.put("bizType", baseMessage.getBizType());
			monitorMap.put("duration", audioMsg.getDuration() +"");
			monitorMap.put("realSize", audioMsg.getSize() +"");
			CtripActionLogUtil.logMonitor("o_im_audio_download", 0, monitorMap);
			// Example: a start at 1000 ms and an answer at 1350 ms give a duration of 350, logged
			// with the result event.
			final long downloadStart = System.currentTimeMillis();

			downloadFile(url, new IMResultCallBack<DownResultInfo>() {
				@Override
				public void onResult(ErrorCode code, DownResultInfo data, Exception error) {
					// data is never null here, because downloadCallBack builds a DownResultInfo on
					// every path.
					String audioPath = data.localFilePath;
					long downloadEnd = System.currentTimeMillis();
					long duration = downloadEnd - downloadStart;
					if (code == ErrorCode.SUCCESS && !TextUtils.isEmpty(audioPath)) {
//						此路径下为下好的音频存储地址
//						按照大小、耗时等统计
						File file= new File(audioPath);
						if (file != null && file.exists()) {
							try {
								monitorMap.put("dLoadSize", "" + file.length());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						CtripActionLogUtil.logMonitor("o_im_audio_download_success", duration, monitorMap);
						if(callback != null) {
							callback.onDownloadComplete(true, audioPath);
						}
					} else {
						monitorMap.put("audioPath", audioPath);
						monitorMap.put("failReason", error == null ? "" : (error.getMessage() + " & " + error.getCause()));
						if(isInnerRetry) {
							CtripActionLogUtil.logMonitor("o_im_audio_download_retry", duration, monitorMap);
							// The retry passes false, so at most two attempts run and only the
							// second can log a fail event.
							preLoadAudioFile(baseMessage, false, audioMsg);
						} else {
							CtripActionLogUtil.logMonitor("o_im_audio_download_fail", duration, monitorMap);
							if(callback != null) {
								// On every failure path of downloadFile, localFilePath is null.
								callback.onDownloadComplete(false, data.localFilePath);
							}
						}

					}
				}
			});
		}

	}

	/**
	 * download speech audio file for offline Msg manually
	 * @param baseMessage base IMMessage
	 * @param isInnerRetry when true and download fails, it retries once
	 * @param customMsg IMCustomMessage, its content is Json whose "ext" object holds the audio url, duration and size
	 */
	public static void preLoadSpeechFile(final IMMessage baseMessage, final boolean
			isInnerRetry, final IMCustomMessage customMsg) {
		// These defaults stay empty or zero if the content is not valid JSON, and the empty url
		// then ends the call.
		String audioUrl = "";
		String speechPath = "";
		long size = 0;
		int duration = 0;
		try {
			JSONObject object = new JSONObject(customMsg.getContent());
			JSONObject extObject = object.optJSONObject("ext");
			// A missing "ext" object is replaced by an empty one so the opt calls return their
			// defaults.
			if (extObject == null) {
				extObject = new JSONObject();
			}
			audioUrl = extObject.optString("url");
			speechPath = extObject.optString("localFilePath");
			duration = extObject.optInt("duration", 0);
			size = extObject.optLong("size", 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		final String url = audioUrl;
		final String localFilePath = speechPath;
		final IMAudioPlayAndLoadCallback callback = new IMAudioPlayAndLoadCallback() {
			@Override
			public void onAudioStarted() {

			}

			@Override
			public void onAudioStop() {

			}

			@Override
			public void onAudioFinished() {

			}

			@Override
			public void onDownloadStarted() {

			}

			@Override
			public void onDownloadComplete(boolean success, String path) {
				if(success && !TextUtils.isEmpty(path)) {
					if(Constants.preLoadAudios != null) {
						Constants.preLoadAudios.put(url, path);
					}
					try {
						// Re-parses the current content and writes the path into its "ext" object,
						// so the saved message holds the path that the next preload checks.
						JSONObject object = new JSONObject(customMsg.getContent());
						JSONObject extObject = object.optJSONObject("ext");
						extObject.put("localFilePath", path);
						customMsg.setContent(object.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					CTChatMessageDbStore.instance().updateSpeechLocalPathForConversationAndMsgId(baseMessage
							.getPartnerJId(), baseMessage.getMessageId(), customMsg);
				}
			}
		};
		if (TextUtils.isEmpty(url)) {
			Map<String, String> paramMap = new HashMap<>();
			paramMap.put("audioUrl", url);
			paramMap.put("status", "empty Url onPreLoad");
			paramMap.put("size", "0");
			CtripActionLogUtil.logTrace("o_im_audio_play", paramMap);
			return;
		}

		File audioFile = null;
		// This checks the path saved in this message's "ext" object.
		if (!TextUtils.isEmpty(localFilePath)) {
			audioFile = new File(localFilePath);
		}

		// As for plain audio, downloads only when no file exists at the saved path.
		if (audioFile == null || !audioFile.exists()) {
//			 只考虑从服务端下载音频数据
			//如果本地有了就不继续了
			if(callback != null) {
				callback.onDownloadStarted();
			}
			final Map<String, String> monitorMap = new HashMap<>();
			monitorMap.put("audioUrl", url);//音频文件url
			monitorMap.put("preLoad", "1");
			monitorMap.put("msgId", baseMessage.getMessageId());
			monitorMap.put("localId", baseMessage.getLocalId());
			monitorMap.put("bizType", baseMessage.getBizType());
			// duration and size come from the "ext" object, not from the download.
			monitorMap.put("duration", duration +"");
			monitorMap.put("realSize", size +"");
			CtripActionLogUtil.logMonitor("o_im_audio_download", 0, monitorMap);
			final long downloadStart = System.currentTimeMillis();

			downloadFile(url, new IMResultCallBack<DownResultInfo>() {
				@Override
				public void onResult(ErrorCode code, DownResultInfo data, Exception error) {
					String audioPath = data.localFilePath;
					long downloadEnd = System.currentTimeMillis();
					// This local shadows the "ext" duration and holds the elapsed milliseconds.
					long duration = downloadEnd - downloadStart;
					if (code == ErrorCode.SUCCESS && !TextUtils.isEmpty(audioPath)) {
//						此路径下为下好的音频存储地址
//						按照大小、耗时等统计
						File file= new File(audioPath);
						if (file != null && file.exists()) {
							try {
								monitorMap.put("dLoadSize", "" + file.length());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						CtripActionLogUtil.logMonitor("o_im_audio_download_success", duration, monitorMap);
						if(callback != null) {
							callback.onDownloadComplete(true, audioPath);
						}
					} else {
						monitorMap.put("audioPath", audioPath);
						monitorMap.put("failReason", error == null ? "" : (error.getMessage() + " & " + error.getCause()));
						if(isInnerRetry) {
							CtripActionLogUtil.logMonitor("o_im_audio_download_retry", duration, monitorMap);
							// Restarts with isInnerRetry false and re-parses the content, so at
							// most one retry follows.
							preLoadSpeechFile(baseMessage, false, customMsg);
							return;
						} else {
							CtripActionLogUtil.logMonitor("o_im_audio_download_fail", duration, monitorMap);
							if(callback != null) {
								callback.onDownloadComplete(false, data.localFilePath);
							}
						}

					}
				}
			});
		}
	}

	/**
	 * Result of one download: downResult tells whether it succeeded, localFilePath is where the
	 * file was saved and remoteFilePath is the source url; both paths are null on failure.
	 */
	public static class DownResultInfo {
		public String localFilePath;
		public String remoteFilePath;
		public boolean downResult;
	}

}
