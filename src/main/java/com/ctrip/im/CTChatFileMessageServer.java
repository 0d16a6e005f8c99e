/*
 * Sends chat messages whose content needs a file on the server first: card images, pictures and
 * voice clips. Card messages upload their image first and then store and send through
 * insertAndSend. Picture and voice messages are stored locally with SENDING status, uploaded,
 * given the returned remote URLs, and only then passed to ChatMessageSender. A picture whose URL
 * is already remote skips the upload. Uploads finish in asynchronous callbacks, so failures there
 * are reported through the same send callback and recorded by marking the stored record, found by
 * the message's local id, as ERROR.
 */
package com.ctrip.im;

import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.ctrip.im.callback.CTChatSendMessageCallBack;
import com.ctrip.im.callback.CtripHTTPCallback;
import com.ctrip.im.chatenum.ConversationType;
import com.ctrip.im.chatenum.MessageSendStatus;
import com.ctrip.im.files.CtripFileUploader;
import com.ctrip.im.message.MessageStatus;
import com.ctrip.im.model.CTChatAudioMessage;
import com.ctrip.im.model.CTChatCardMessage;
import com.ctrip.im.model.CTChatImageMessage;
import com.ctrip.im.orm.ConversationRecord;
import com.ctrip.im.orm.GroupMessageRecord;
import com.ctrip.im.orm.UserMessageRecord;
import com.ctrip.im.rest.CTChatRequestAPI;
import com.ctrip.im.rest.ChatRestConfig;
import com.ctrip.im.service.CTChatMessage;
import com.ctrip.im.service.ChatMessage;
import com.ctrip.im.utils.CTChatLogWriteUtil;
import com.ctrip.im.utils.CommonUtil;
import com.ctrip.im.utils.ConversationManager;
import com.ctrip.im.utils.ImageUtils;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.util.LogUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and no state; every method resolves the Android context through
 * CommonUtil.getContext().
 */
public class CTChatFileMessageServer {

	/**
	 * Uploads the card's image, if there is one, and puts the server's Thumbnail field into the
	 * card's image URL before storing and sending. A failed request, an unreadable body or
	 * malformed JSON all still end in insertAndSend, so the card is sent even without an image. A
	 * missing Thumbnail key leaves an empty string as the URL.
	 */
	public static void doCardMessageImageUpload(String imagePath, final CTChatMessage message, final CTChatSendMessageCallBack back,final CTChatClient.ConversationObserver observer){
		if (TextUtils.isEmpty(imagePath)) {
				insertAndSend(message, back, observer);
			return;
		}
		// Start time for the performance log; the last argument of logApiPerformance is 0 on a
		// failed request and 1 on a response.
		final long startTime = System.currentTimeMillis();
		CTChatRequestAPI.requestImageInfo(ChatRestConfig.getImageUploadUrl(), imagePath, new CtripHTTPCallback() {
			@Override
			public void onFailure(Request request, IOException e) {
				CTChatLogWriteUtil.logApiPerformance("ImageUpload", startTime, 0);
				insertAndSend(message, back, observer);
			}
			@Override
			public void onResponse(Response response) {
				try {
					CTChatLogWriteUtil.logApiPerformance("ImageUpload", startTime, 1);
					byte[] resultBytes = response.body().bytes();
					// The body is decoded as UTF-8; an empty body skips the JSON step and sends
					// the card unchanged.
					String result = new String(resultBytes, "utf-8");
					if (!TextUtils.isEmpty(result)) {
						try {
							JSONObject json = new JSONObject(result);
							String thumbNail = json.optString("Thumbnail", "");
							((CTChatCardMessage)message.getContent()).setImageUrl(thumbNail);
						} catch (JSONException e) {
							LogUtils.e("throw exception; message = " + e.getMessage());
						}
					}
					if (response != null && response.body() != null) {
						response.body().close();
					}

					insertAndSend(message, back, observer);
				} catch (IOException e) {
					// The body could not be read: sent without the image, as when the upload fails.
					insertAndSend(message, back, observer);
				} catch (Throwable t) {
					// Rethrows any other throwable unchanged.
					throw sneakyThrow(t);
				}
			}

			// Rethrows checked exceptions from reading the body without declaring them
			@SuppressWarnings("unchecked")
			private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
				throw (T) thrown;
			}
		});
	}

	public static void doImageMessageUpload(final CTChatMessage message, final CTChatSendMessageCallBack back, CTChatClient.ConversationObserver observer){
		CTChatImageMessage imageMessage = ((CTChatImageMessage)message.getContent());
		String imagePath = imageMessage.getImagePath();
		String imageUrl = imageMessage.getImageUrl();
		String thumbUrl = imageMessage.getThumbUrl();
		//没有image_url，则判定为首次发送消息，需要先压缩，压图，再上传，上传后再发送消息
		if (!TextUtils.isEmpty(imageUrl)) {
			if (imageUrl.startsWith("file://")){
				String bigImagePath = imageUrl.substring(7);
				String thumbImagePath = thumbUrl.substring(7);
				// The table that matches the conversation type is checked. If the record exists, the
				// image is uploaded again without a new insert.
				if(message.getConversationType() == ConversationType.group_chat ? GroupMessageRecord.isMessageExistLocal(CommonUtil.getContext(), message.getLocalId()) : UserMessageRecord.isMessageExistLocal(CommonUtil.getContext(), message.getLocalId())) {
					back.onSent(message, MessageSendStatus.SENDING, "sending...");
					uploadImage(thumbImagePath, bigImagePath, message, back);
				} else {
                    // Not yet stored: insert it with SENDING status, then either move the existing
                    // conversation's last activity to this record or create the conversation and
                    // request the partner's details.
                    long recordId;
                    String conversationType;
                    ChatMessage chatMessage = CTChatMessageUtil.toChatMessage(message);
					chatMessage.setStatus(MessageStatus.SENDING);
					if (message.getConversationType() == ConversationType.group_chat) {
                        recordId = GroupMessageRecord.insertRecord(CommonUtil.getContext(), chatMessage);
                        conversationType = "groupchat";
                    } else {
                        recordId = UserMessageRecord.insertRecord(CommonUtil.getContext(), chatMessage);
                        conversationType = "chat";
                    }
                    // A result of -1 from insertRecord means the insert failed; 0 is accepted but
                    // does not update the last activity time.
                    if (recordId > -1) {
                        if(ConversationRecord.isConversationInfoExist(CommonUtil.getContext(), CommonUtil.getUserId(), message.getPartnerJId())){
                            if (recordId > 0) {
                                ConversationRecord.updateLastActivityTime(CommonUtil.getContext(), recordId+"", CommonUtil.getUserId(), message.getPartnerJId());
                            }
                        }else{
                            ConversationManager.insertConversation(CommonUtil.getContext(), conversationType,CommonUtil.getUserId(),message.getPartnerJId(),recordId+"");
                            CTChatRequestAPI.requestPartnerInfo(conversationType, message.getPartnerJId(),null);
                        }
                    } else {
						// Returns before any upload, so nothing is sent for a message that has no
						// local record.
						message.setSendStatus(MessageSendStatus.ERROR);
						back.onSent(message, MessageSendStatus.ERROR, "insert local db failed");
						return;
					}
					back.onSent(message, MessageSendStatus.SENDING, "sending...");
					uploadImage(thumbImagePath, bigImagePath, message, back);
				}
			}else{
				try {
					back.onSent(message, MessageSendStatus.SENDING, "sending...");
					// A message without a usable local id is only reported as SENDING and goes no
					// further.
					if (TextUtils.isEmpty(message.getLocalId()) || "-1".equals(message.getLocalId())) {
						return;
					}

					// Already-remote image: if the stored record exists the message is sent as it
					// is, otherwise insertAndSend stores it first. A conversation type other than
					// group_chat or chat does nothing here.
					if (message.getConversationType() == ConversationType.group_chat) {
						if(GroupMessageRecord.isLocalMessageExist(CommonUtil.getContext(), message.getLocalId())){
							ChatMessageSender.getInstance(CommonUtil.getContext()).sendMessage(message, back);
						}else{
							insertAndSend(message, back, observer);
						}
					} else if (message.getConversationType() == ConversationType.chat) {
						if(UserMessageRecord.isMessageExistLocal(CommonUtil.getContext(), message.getLocalId())){
							ChatMessageSender.getInstance(CommonUtil.getContext()).sendMessage(message, back);
						}else{
							insertAndSend(message, back, observer);
						}
					}
				}catch (Exception e){
					// Any exception while sending marks both the message and its stored record as
					// ERROR, with a null server message id.
					LogUtils.e("throw exception; message = " + e.getMessage());
					message.setSendStatus(MessageSendStatus.ERROR);
					back.onSent(message, MessageSendStatus.ERROR, "sendMessage onFailure:--exception:"+e.getMessage());
					if (message.getConversationType() == ConversationType.group_chat) {
						GroupMessageRecord.updateMessageIdAndStatus(CommonUtil.getContext(), message.getLocalId(), null, MessageStatus.ERROR);
					} else{
						UserMessageRecord.updateMessageId(CommonUtil.getContext(), message.getLocalId(), null,  MessageStatus.ERROR);
					}
				}
			}
		} else {
			// A first send needs a local file; without one an error is reported and nothing is
			// stored.
			if (TextUtils.isEmpty(imagePath)) {
				back.onSent(message, MessageSendStatus.ERROR, "\u56fe\u7247\u5730\u5740\u4e3a\u7a7a");
				return;
			}

                // Both files go into one folder named after the current millisecond time, e.g. at
                // time 1234 the folder imgTmp1234 holds upload_img_1234.jpg and
                // thumbnail_img_1234.jpg, keeping each send's files apart.
                String currentTime = String.valueOf(System.currentTimeMillis());
                String bigImagePath = ImageUtils.FILDER_PATH + File.separator + "im" + File.separator + "imgTmp" + currentTime + File.separator + "upload_img_" + currentTime + ".jpg";
                String thumbImagePath = ImageUtils.FILDER_PATH + File.separator + "im" + File.separator + "imgTmp" + currentTime + File.separator + "thumbnail_img_" + currentTime + ".jpg";

                final String finalThumbImagePath = ImageUtils.createThumbnail(imagePath, thumbImagePath);
                // The upload copy is made with the argument 200 * 1024 (204800). The paths
                // returned by createThumbnail and createUploadImage are the ones used from here
                // on, not the planned ones.
                final String finalBigImagePath = ImageUtils.createUploadImage(imagePath, bigImagePath, 200 * 1024);

                BitmapFactory.Options options = ImageUtils.getImageOpts(finalThumbImagePath);
				imageMessage.setThumbUrl("file://"+finalThumbImagePath);
                imageMessage.setImageUrl("file://"+finalBigImagePath);
				imageMessage.setImagePath(finalBigImagePath);
                imageMessage.setThumbPath(finalThumbImagePath);
                imageMessage.setThumbWidth(options.outWidth);
                imageMessage.setThumbHeight(options.outHeight);
				message.setContent(imageMessage);
                long recordId;
                String conversationType;
                ChatMessage chatMessage = CTChatMessageUtil.toChatMessage(message);
				chatMessage.setStatus(MessageStatus.SENDING);
				// Same store, conversation update and upload sequence as the retry branch above.
				if (message.getConversationType() == ConversationType.group_chat) {
                    recordId = GroupMessageRecord.insertRecord(CommonUtil.getContext(), chatMessage);
                    conversationType = "groupchat";
                } else {
                    recordId = UserMessageRecord.insertRecord(CommonUtil.getContext(), chatMessage);
                    conversationType = "chat";
                }
                if (recordId > -1) {
                    if(ConversationRecord.isConversationInfoExist(CommonUtil.getContext(), CommonUtil.getUserId(), message.getPartnerJId())){
                        if (recordId > 0) {
                            ConversationRecord.updateLastActivityTime(CommonUtil.getContext(), recordId+"", CommonUtil.getUserId(), message.getPartnerJId());
                        }
                    }else{
                        ConversationManager.insertConversation(CommonUtil.getContext(), conversationType,CommonUtil.getUserId(),message.getPartnerJId(),recordId+"");
                        CTChatRequestAPI.requestPartnerInfo(conversationType, message.getPartnerJId(),null);
                    }
                } else {
					message.setSendStatus(MessageSendStatus.ERROR);
					back.onSent(message, MessageSendStatus.ERROR, "insert local db failed");
					return;
				}
				// SENDING is reported only after the record exists; the actual send happens later,
				// in uploadImage's callback.
				back.onSent(message, MessageSendStatus.SENDING, "sending...");
				uploadImage(finalThumbImagePath, finalBigImagePath, message, back);
		}

	}

	/**
	 * Stores the message as it is, without setting a SENDING status, then sends it at once and
	 * asks the observer to refresh the conversation. Unlike the other store steps it never creates
	 * a conversation row; it only updates the last activity time. A failure in the observer is
	 * only logged, but an exception from the send itself becomes an ERROR report.
	 */
	private static void insertAndSend(final CTChatMessage message, final CTChatSendMessageCallBack back, CTChatClient.ConversationObserver observer){
		long recordId;
		ChatMessage chatMessage = CTChatMessageUtil.toChatMessage(message);
		if (message.getConversationType() == ConversationType.group_chat) {
			recordId = GroupMessageRecord.insertRecord(CommonUtil.getContext(), chatMessage);
		} else {
			recordId = UserMessageRecord.insertRecord(CommonUtil.getContext(), chatMessage);
		}
		if (recordId > -1) {
			try {
				if (recordId > 0) {
					ConversationRecord.updateLastActivityTime(CommonUtil.getContext(), recordId+"", CommonUtil.getUserId(), message.getPartnerJId());
				}
				back.onSent(message, MessageSendStatus.SENDING, "sending...");
				ChatMessageSender.getInstance(CommonUtil.getContext()).sendMessage(message, back);

				try {
					if(observer!=null){
						observer.notifyConversation(ConversationManager.getInstance().getConversationByMessage(message,false));
					}else{
						LogUtils.d("sendMessage conversationObserver is null");
					}
				} catch (Exception e) {
					LogUtils.d("send message notify conversation state change error; " + e.getMessage());
				}
			} catch (Exception e) {
				message.setSendStatus(MessageSendStatus.ERROR);
				back.onSent(message, MessageSendStatus.ERROR, "sendMessage error:--exception:");
			}
		} else {
			message.setSendStatus(MessageSendStatus.ERROR);
			back.onSent(message, MessageSendStatus.ERROR, "insert local db failed");
		}
	}

	/**
	 * Uploads only the large image; the thumbnail's server URL is derived from the large image's
	 * remote path. The list holds one entry, so complete must return exactly one result.
	 */
	private static void uploadImage(final String thumbImagePath, final String bigImagePath, final CTChatMessage message, final CTChatSendMessageCallBack back) {
		final List<String> imageList = new ArrayList<>();
		imageList.add(bigImagePath);
        final int size = imageList.size();
		CTChatRequestAPI.uploadImageFileList(imageList, new CtripFileUploader.UploadFileListCallBack() {
			@Override
			public void process(CtripFileUploader.UploadResultInfo uploadResultInfo) {
				LogUtils.d("uploadPicture process--uploadResult-"+uploadResultInfo.uploadResult);
			}

			@Override
			public void complete(ArrayList<CtripFileUploader.UploadResultInfo> infoList) {
				LogUtils.d("uploadPicture complete--infoList-"+(infoList == null ? "null" : infoList.size()));
				// A null list or a result count other than the one sent is treated as a failed
				// upload.
				if (infoList == null || size != infoList.size()) {
					message.setSendStatus(MessageSendStatus.ERROR);
					back.onSent(message, MessageSendStatus.ERROR, "sendMessage onFailure");
					markSendError(message);
					return;
				}

				try {
					CtripFileUploader.UploadResultInfo uploadResultInfo = infoList.get(0);
					if (uploadResultInfo.uploadResult) {
						BitmapFactory.Options options = ImageUtils.getImageOpts(thumbImagePath);

						String thumbnailSize = ImageUtils.getThumbnailSizeForServer(thumbImagePath);
						String thumbnailUrlBody = null;

						String servicePath = infoList.get(0).remoteFilePath;
						LogUtils.d("uploadPicture servicePath---" + servicePath);
						if (!TextUtils.isEmpty(servicePath) && !TextUtils.isEmpty(servicePath) && servicePath.contains(".")){
							// The size suffix goes before the last dot: for remote path /a/b.jpg
							// and suffix X the thumbnail URL is /a/bX.jpg. Without a dot the
							// thumbnail URL stays null.
							int dotIndex = servicePath.lastIndexOf(".");
							thumbnailUrlBody = servicePath.substring(0,dotIndex) + thumbnailSize + servicePath.substring(dotIndex,servicePath.length());
							LogUtils.d("uploadPicture thumbnailUrlBody---" + thumbnailUrlBody);
						}

						CTChatImageMessage imageMessage = (CTChatImageMessage) message.getContent();
						imageMessage.setImageUrl(servicePath);
						imageMessage.setThumbUrl(thumbnailUrlBody);
						message.setContent(imageMessage);

						// The send happens before the stored body is replaced with the remote URLs
						// and thumbnail dimensions; an exception from either step lands in the
						// catch below and marks the record ERROR.
						ChatMessageSender.getInstance(CommonUtil.getContext()).sendMessage(message, back);

						String messageBody = CTChatMessageUtil.imageBodyStruct(servicePath, thumbnailUrlBody, options.outWidth, options.outHeight);
						if (message.getConversationType() == ConversationType.group_chat){
							GroupMessageRecord.updateMessageBody(CommonUtil.getContext(), message.getLocalId(), messageBody);
						} else {
							UserMessageRecord.updateMessageBody(CommonUtil.getContext(), message.getLocalId(), messageBody);
						}
					} else {
						message.setSendStatus(MessageSendStatus.ERROR);
						back.onSent(message, MessageSendStatus.ERROR, "sendMessage onFailure:--uploadResultInfo.uploadResult: false");
						markSendError(message);
					}
				} catch (Exception e) {
					message.setSendStatus(MessageSendStatus.ERROR);
					back.onSent(message, MessageSendStatus.ERROR, "sendMessage onFailure:--exception:");
					markSendError(message);
				}
			}
		});
	}

	/**
	 * 发送语音消息
	 * @param message
	 * @param back
	 */
	public static void doVoiceMessageUpload(CTChatMessage message, CTChatSendMessageCallBack back) {
		// Rejects a voice message with no path or a duration of zero or less before storing
		// anything; otherwise it follows the same store, report SENDING, then upload order as a
		// first picture send.
		CTChatAudioMessage audioMessage = (CTChatAudioMessage) message.getContent();

		String path = audioMessage.getPath();
		int duration = audioMessage.getDuration();
		if (TextUtils.isEmpty(path)) {
			back.onSent(message, MessageSendStatus.ERROR, "\u97f3\u9891\u5730\u5740\u4e3a\u7a7a");
			return;
		}

		if (duration <= 0) {
			back.onSent(message, MessageSendStatus.ERROR, "\u97f3\u9891\u65f6\u95f4<=0");
			return;
		}

		long recordId;
		String conversationType;
		ChatMessage chatMessage = CTChatMessageUtil.toChatMessage(message);
		chatMessage.setStatus(MessageStatus.SENDING);
		if (message.getConversationType() == ConversationType.group_chat) {
			recordId = GroupMessageRecord.insertRecord(CommonUtil.getContext(), chatMessage);
			conversationType = "groupchat";
		} else {
			recordId = UserMessageRecord.insertRecord(CommonUtil.getContext(), chatMessage);
			conversationType = "chat";
		}
		if (recordId > -1) {
			if(ConversationRecord.isConversationInfoExist(CommonUtil.getContext(), CommonUtil.getUserId(), message.getPartnerJId())){
				if (recordId > 0) {
					ConversationRecord.updateLastActivityTime(CommonUtil.getContext(), recordId+"", CommonUtil.getUserId(), message.getPartnerJId());
				}
			}else{
				ConversationManager.insertConversation(CommonUtil.getContext(), conversationType,CommonUtil.getUserId(),message.getPartnerJId(),recordId+"");
				CTChatRequestAPI.requestPartnerInfo(conversationType, message.getPartnerJId(),null);
			}
		} else {
			message.setSendStatus(MessageSendStatus.ERROR);
			back.onSent(message, MessageSendStatus.ERROR, "insert local db failed");
			return;
		}
		back.onSent(message, MessageSendStatus.SENDING, "sending...");
		uploadVoice(path, message, back);
	}

	/**
	 * Uploads the single audio file and, on success, puts the remote path and a file name taken
	 * from it into the audio content before sending and rewriting the stored body.
	 */
	private static void uploadVoice(String voicePath, final CTChatMessage message, final CTChatSendMessageCallBack back) {
		final List<String> voiceList = new ArrayList<>();
		voiceList.add(voicePath);
        final int size = voiceList.size();
		CTChatRequestAPI.uploadVoiceFileList(voiceList, new CtripFileUploader.UploadFileListCallBack() {
			@Override
			public void process(CtripFileUploader.UploadResultInfo uploadResultInfo) {
				LogUtils.d("uploadVoice process--uploadResult-"+uploadResultInfo.uploadResult);
			}

			@Override
			public void complete(ArrayList<CtripFileUploader.UploadResultInfo> infoList) {
				LogUtils.d("uploadVoice complete--infoList-"+(infoList == null ? "null" : infoList.size()));
				if (infoList == null || size != infoList.size()) {
					message.setSendStatus(MessageSendStatus.ERROR);
					back.onSent(message, MessageSendStatus.ERROR, "uploadVoice onFailure");
					markSendError(message);
					return;
				}

				try {
					CtripFileUploader.UploadResultInfo uploadResultInfo = infoList.get(0);
					if (uploadResultInfo.uploadResult) {
						String servicePath = uploadResultInfo.remoteFilePath;
						LogUtils.d("uploadPicture servicePath---" + servicePath);

						CTChatAudioMessage audioMessage = (CTChatAudioMessage) message.getContent();
						audioMessage.setUrl(servicePath);
						// The file name drops the folders and the extension, e.g. /voice/abc.amr
						// gives abc.
						audioMessage.setFileName(extractFileName(servicePath));
						message.setContent(audioMessage);

						ChatMessageSender.getInstance(CommonUtil.getContext()).sendMessage(message, back);

						String messageBody = CTChatMessageUtil.voiceBodyStruct(audioMessage);
						if (message.getConversationType() == ConversationType.group_chat) {
							GroupMessageRecord.updateMessageBody(CommonUtil.getContext(), message.getLocalId(), messageBody);
						} else {
							UserMessageRecord.updateMessageBody(CommonUtil.getContext(), message.getLocalId(), messageBody);
						}
					} else {
						message.setSendStatus(MessageSendStatus.ERROR);
						back.onSent(message, MessageSendStatus.ERROR, "uploadVoice onFailure:--uploadResultInfo.uploadResult: false");
						markSendError(message);
					}
				} catch (Exception e) {
					message.setSendStatus(MessageSendStatus.ERROR);
					back.onSent(message, MessageSendStatus.ERROR, "uploadVoice onFailure:--exception:"+e.getMessage());
					markSendError(message);
				}
			}
		});
	}

	/**
	 * Marks the in-memory message and its stored record ERROR with a null server message id; every
	 * upload failure branch calls it after the callback has been told.
	 */
	private static void markSendError(CTChatMessage message) {
		message.setSendStatus(MessageSendStatus.ERROR);
		if (message.getConversationType() == ConversationType.group_chat) {
			GroupMessageRecord.updateMessageIdAndStatus(CommonUtil.getContext(), message.getLocalId(), null, MessageStatus.ERROR);
		} else{
			UserMessageRecord.updateMessageId(CommonUtil.getContext(), message.getLocalId(), null,  MessageStatus.ERROR);
		}
	}

	/**
	 * Returns the part between the last slash and the last dot, or an empty string for empty input
	 * or when no dot follows the last slash. For /x/y.mp3 it returns y; for a.b/c it returns an
	 * empty string, because the dot comes before the name starts.
	 */
	private static String extractFileName(String originFileName) {
		String fileName = "";
		if (!TextUtils.isEmpty(originFileName)) {
			int startIndex = originFileName.lastIndexOf("/") + 1;
			int endIndex = originFileName.lastIndexOf(".");

			if (startIndex <= endIndex && endIndex >= 0) {
				fileName = originFileName.substring(startIndex, endIndex);
			}
		}

		return fileName;
	}
}
