/*
 * Sends chat messages that carry media: a card image, a picture or a voice clip. The local file is
 * uploaded through CTChatRequestAPI, the remote path is written into the message content, and the
 * message is then sent through the IXmppFacade or through CTChatMessageManager, depending on
 * useMessageManager. Before any upload, the message is stored in the CTChatMessageDbStore
 * singleton and read back by local id. The conversation row is then updated or created, observers
 * are notified, and the callback receives SENDING. A failed upload sets the object's send status
 * and the stored row's extend status to ERROR, and the callback receives the ERROR report.
 */
package ctrip.android.imlib.manager;

import android.graphics.BitmapFactory;
import android.text.TextUtils;

import ctrip.android.imlib.CTChatClient;
import ctrip.android.imlib.callback.CTChatSendMessageCallBack;
import ctrip.android.imlib.chatenum.ConversationType;
import ctrip.android.imlib.chatenum.MessageSendStatus;
import ctrip.android.imlib.chatenum.MessageStatus;
import ctrip.android.imlib.framework.chatdb.store.CTChatConversationDbStore;
import ctrip.android.imlib.framework.chatdb.store.CTChatMessageDbStore;
import ctrip.android.imlib.framework.chatdb.store.CTChatUserInfoDbStore;
import ctrip.android.imlib.model.CTChatAudioMessage;
import ctrip.android.imlib.model.CTChatCardMessage;
import ctrip.android.imlib.model.CTChatImageMessage;
import ctrip.android.imlib.model.CTChatUserInfo;
import ctrip.android.imlib.model.CTConversationInfo;
import ctrip.android.imlib.network.request.CTChatRequestAPI;
import ctrip.android.imlib.service.CTChatMessage;
import ctrip.android.imlib.service.aidl.IXmppFacade;
import ctrip.android.imlib.utils.CTChatLogWriteUtil;
import ctrip.android.imlib.utils.CommonUtil;
import ctrip.android.imlib.utils.ImageUtils;
import ctrip.android.imlib.utils.LogUtils;
import ctrip.android.imlib.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds only static helpers and no fields. Each public entry point takes the facade and the
 * useMessageManager flag and passes them unchanged to the upload and send helpers below.
 */
public class CTChatFileMessageManager {

    /**
     * Uploads the local image of a card message (taken from filePath or the card's file:// click url)
     * and sends the message with the remote url; without a local image the message is sent directly.
     */
        public static void doCardMessageImageUpload(final IXmppFacade facade, final boolean useMessageManager,
                                                    String filePath, final CTChatMessage cardPicMessage,
                                                    final CTChatSendMessageCallBack callBack,
                                                    final CTChatClient.ConversationObserver conversationObserver) {
        // Without a file path, the card's click url is used only if it points to a local file.
        // Otherwise there is nothing to upload, and sendMessage stores and sends the card as it
        // is. The return keeps that path from inserting the message a second time below.
        if (TextUtils.isEmpty(filePath)) {
            CTChatCardMessage cardMessage = (CTChatCardMessage) cardPicMessage.getContent();
            if (cardMessage != null && !TextUtils.isEmpty(cardMessage.getClickUrl())
                    && cardMessage.getClickUrl().startsWith("file://")) {
                filePath = cardMessage.getClickUrl();
            } else {
                sendMessage(facade, useMessageManager, cardPicMessage, callBack, conversationObserver);
                return;
            }
        }



        // The upload start time is captured here so the process callback can log how long the
        // upload took.
        final long startTime = System.currentTimeMillis();
        // The card is stored and shown before the upload starts. The same message is written again
        // at the end of complete, carrying either the remote urls or the ERROR status.
        CTChatMessageDbStore.instance().insertMessage(cardPicMessage);
        CTChatClient.notifyConversation(cardPicMessage);
        final String localPath;
        if (filePath.startsWith("file://")) {
            localPath = filePath.substring("file://".length());
        } else {
            localPath = filePath;
        }

        // The list holds a single file, so index 0 of the upload result list belongs to it.
        List<String> fileList = Arrays.asList(new String[]{localPath});
        CTChatRequestAPI.uploadImageFileList(fileList, new CtripFileUploader.UploadFileListCallBack() {
            @Override
            public void process(CtripFileUploader.UploadResultInfo uploadResultInfo) {
                // This progress callback only records timing. The message is changed only in
                // complete.
                CTChatLogWriteUtil.logApiPerformance("ImageUpload", startTime, 0);
            }

            @Override
            public void complete(ArrayList<CtripFileUploader.UploadResultInfo> infoList) {
                // A null or empty result list counts as a failed upload.
                if (infoList != null && infoList.size() > 0) {
                    try {
                        CtripFileUploader.UploadResultInfo uploadResultInfo = infoList.get(0);
                        if (uploadResultInfo.uploadResult) {

                            ImageUtils.getImageOpts(localPath);
                            String thumbnailTmp = ImageUtils.getThumbnailSizeForServer(localPath);

                            String servicePath = uploadResultInfo.remoteFilePath;
                            LogUtils.d("uploadPicture servicePath---" + servicePath);

                            String thumbnailUrlBody = servicePath;
                            // The thumbnail url is built by inserting the thumbnail suffix before
                            // the last dot. For example, ".../abc.jpg" with suffix X becomes
                            // ".../abcX.jpg". A path without a dot keeps the full remote path.
                            if (!TextUtils.isEmpty(servicePath) && servicePath.contains(".")) {
                                int index = servicePath.lastIndexOf(".");
                                thumbnailUrlBody = servicePath.substring(0, index) + thumbnailTmp
                                        + servicePath.substring(index, servicePath.length());
                                LogUtils.d("uploadPicture thumbnailUrlBody---" + thumbnailUrlBody);
                            }

                            CTChatCardMessage cardMessage = (CTChatCardMessage) cardPicMessage.getContent();
                            cardMessage.setImageUrl(servicePath);
                            cardMessage.setClickUrl(servicePath);
                            cardPicMessage.setContent(cardMessage);
                            // The facade path sends without touching the callback. The other path
                            // goes through sendMessage, which stores the message again, reports
                            // SENDING and refreshes the conversation.
                            if (!useMessageManager) {
                                facade.sendMessage(cardPicMessage);
                            } else {
                                sendMessage(facade, useMessageManager, cardPicMessage, callBack, conversationObserver);
                            }


                        } else {
                            // When the uploader reports failure, the message object and the stored
                            // row's extend status are both marked ERROR.
                            cardPicMessage.setSendStatus(MessageSendStatus.ERROR);
                            callBack.onSent(cardPicMessage, MessageSendStatus.ERROR,
                                    "sendMessage onFailure:--uploadResultInfo.uploadResult: false");

                            doSendMessageFailed(cardPicMessage);
                        }
                    } catch (Exception e) {
                        cardPicMessage.setSendStatus(MessageSendStatus.ERROR);
                        callBack.onSent(cardPicMessage, MessageSendStatus.ERROR, "sendMessage onFailure:--exception:");

                        doSendMessageFailed(cardPicMessage);
                    }
                } else {
                    cardPicMessage.setSendStatus(MessageSendStatus.ERROR);
                    callBack.onSent(cardPicMessage, MessageSendStatus.ERROR, "sendMessage onFailure");

                    doSendMessageFailed(cardPicMessage);
                }

                // This runs after every outcome of complete, so the stored card ends with either
                // the remote urls or the ERROR status.
                CTChatMessageDbStore.instance().insertMessage(cardPicMessage);
            }
        });
    }

    public static void doImageMessageUpload(final IXmppFacade facade, final boolean useMessageManager,
                                            final CTChatMessage imgMessage,
                                            final CTChatSendMessageCallBack callBack,
                                            final CTChatClient.ConversationObserver conversationObserver) {
        // The conversation type string is used only when a new conversation row is created and
        // when partner info is requested.
        String type;
        if (imgMessage.getConversationType() == ConversationType.group_chat) {
            type = "groupchat";
        } else if (imgMessage.getConversationType() == ConversationType.chat) {
            type = "chat";
        } else {
            type = "normal";
        }
        final CTChatImageMessage imageMessage = (CTChatImageMessage) imgMessage.getContent();
        String imagePath = imageMessage.getImagePath();
        String url = imageMessage.getImageUrl();
        String thumbUrl = imageMessage.getThumbUrl();

        if (!TextUtils.isEmpty(url)) {
            if (url.startsWith("file://")) {
                url = url.substring("file://".length());
                thumbUrl = thumbUrl.substring("file://".length());
                // If a row with this local id already exists, as on a resend, the insert and the
                // conversation setup are skipped and the upload starts at once.
                if (CTChatMessageDbStore.instance().messageForLocalId(imgMessage.getLocalId()) != null) {
                    // already stored locally: upload again without inserting it anew
                    callBack.onSent(imgMessage, MessageSendStatus.SENDING, "sending...");
                    CTChatClient.notifyConversation(imgMessage);
                    uploadPicture(facade, useMessageManager, thumbUrl, url, imgMessage, callBack);
                } else {
                    // SENDING is set before the insert so that the stored row carries it.
                    imgMessage.setSendStatus(MessageSendStatus.SENDING);
                    CTChatMessageDbStore.instance().insertMessage(imgMessage);
                    // Reading the row back confirms the insert. If it is missing, ERROR is
                    // reported and no upload starts.
                    if (CTChatMessageDbStore.instance().messageForLocalId(imgMessage.getLocalId()) != null) {

                        // An existing conversation only gets its last-message time moved to this
                        // message's sent time. Otherwise a new row is built from the message.
                        if (CTChatConversationDbStore.instance().conversationForId(imgMessage.getPartnerJId()) != null) {
                            CTChatConversationDbStore.instance().updateLastMsgAtForConversationId(imgMessage.getPartnerJId(),
                                    imgMessage.getSentTime() + "");
                        } else {
                            CTConversationInfo conversationInfo = new CTConversationInfo();
                            conversationInfo.setPartnerId(imgMessage.getPartnerJId());
                            conversationInfo.setOwnerId(imgMessage.getSenderJId());
                            conversationInfo.setType(type);
                            conversationInfo.setBizType(StringUtils.toInt(imgMessage.getBizType(), 0));
                            // A new row gets "0" as its creation time and the message's sent time
                            // as its last activity.
                            conversationInfo.setCreateTime("0");
                            conversationInfo.setLastActivityTime(imgMessage.getSentTime() + "");
                            // Only one-to-one chats take a title and avatar from the local user
                            // DB. An empty nick falls back to CommonUtil.encryptUID of the partner
                            // id. An unknown partner gets an empty title and avatar.
                            if ("chat".equalsIgnoreCase(type)) {
                                conversationInfo.setIsBlock(false);
                                CTChatUserInfo partnerInfo = CTChatUserInfoDbStore.instance()
                                        .userForID(imgMessage.getPartnerJId());
                                if (partnerInfo != null) {
                                    String title = partnerInfo.getNick();
                                    conversationInfo.setTitle(TextUtils.isEmpty(title) ?
                                            CommonUtil.encryptUID(imgMessage.getPartnerJId()) : title);
                                    String headUrl = partnerInfo.getPortraitUrl();
                                    if (!TextUtils.isEmpty(headUrl)) {
                                        conversationInfo.setAvatarUrl(headUrl);
                                    }
                                } else {
                                    conversationInfo.setAvatarUrl("");
                                    conversationInfo.setTitle("");
                                }
                            }

                            // After a new conversation is inserted, partner info is requested for
                            // its type with a null callback.
                            CTChatConversationDbStore.instance().insertConversation(conversationInfo);
                            CTChatRequestAPI.requestPartnerInfo(type, imgMessage.getPartnerJId(), null);
                        }
                        CTChatClient.notifyConversation(imgMessage);
                        callBack.onSent(imgMessage, MessageSendStatus.SENDING, "sending...");
                        uploadPicture(facade, useMessageManager, thumbUrl, url, imgMessage, callBack);



                    } else {
                        imgMessage.setSendStatus(MessageSendStatus.ERROR);
                        callBack.onSent(imgMessage, MessageSendStatus.ERROR, "insert local db failed");
                    }
                }
            } else {
                // An image with a remote url needs no upload. It is sent only when its local id is
                // non-empty and not "-1". Otherwise only the SENDING report is made.
                try {
                    callBack.onSent(imgMessage, MessageSendStatus.SENDING, "sending...");
                    if (!TextUtils.isEmpty(imgMessage.getLocalId()) && !("-1".equals(imgMessage.getLocalId()))) {
                        // If the row is already stored, the message is sent directly. If not,
                        // sendMessage inserts it first and refreshes the conversation.
                        if (CTChatMessageDbStore.instance().messageForLocalId(imgMessage.getLocalId()) != null) {
                            if (!useMessageManager) {
                                facade.sendMessage(imgMessage);
                            } else {
                                CTChatMessageManager.getInstance(CommonUtil.getContext()).sendMessage(imgMessage, callBack);
                            }
                        } else {
                            sendMessage(facade, useMessageManager, imgMessage, callBack, conversationObserver);
                        }
                    }
                } catch (Exception e) {
                    LogUtils.e("throw exception; message = " + e.getMessage());
                    imgMessage.setSendStatus(MessageSendStatus.ERROR);
                    callBack.onSent(imgMessage, MessageSendStatus.ERROR,
                            "sendMessage onFailure:--exception:" + e.getMessage());
                    CTChatMessageDbStore.instance().updateLocalMesssageExtendStatusForConversationAndMsgId(imgMessage.getPartnerJId(),
                            imgMessage.getLocalId(), MessageStatus.ERROR.getValue());
                }
            }

        } else if (TextUtils.isEmpty(imagePath)) {
            // With neither a url nor a path there is nothing to send, and nothing is stored.
            callBack.onSent(imgMessage, MessageSendStatus.ERROR, "图片地址为空");

        } else {
            // The timestamp names a fresh folder and both files inside it. With a timestamp of
            // 123, the paths are FILDER_PATH/im/imgTmp123/thumbnail_img_123.jpg and
            // FILDER_PATH/im/imgTmp123/upload_img_123.jpg.
            String timeStr = String.valueOf(System.currentTimeMillis());
            String thumbUrlTmp = ImageUtils.FILDER_PATH + File.separator + "im" + File.separator + "imgTmp" +
                    timeStr + File.separator + "thumbnail_img_" + timeStr + ".jpg";
            thumbUrl = ImageUtils.createThumbnail(imagePath, thumbUrlTmp);

            String uploadUrl = ImageUtils.FILDER_PATH + File.separator + "im" + File.separator + "imgTmp" +
                    timeStr + File.separator + "upload_img_" + timeStr + ".jpg";
            // Builds the upload copy with 200 * 1024 = 204800 as the size argument. The returned
            // path replaces the planned one, just as the thumbnail path is replaced at 236.
            uploadUrl = ImageUtils.createUploadImage(imagePath, uploadUrl, 200 * 1024);
            // The thumbnail dimensions are read from the thumbnail file and stored on the content.
            BitmapFactory.Options opts = ImageUtils.getImageOpts(thumbUrl);
            imageMessage.setThumbUrl("file://" + thumbUrl);
            imageMessage.setImageUrl("file://" + uploadUrl);
            imageMessage.setImagePath(uploadUrl);
            imageMessage.setThumbPath(thumbUrl);
            imageMessage.setThumbWidth(opts.outWidth);
            imageMessage.setThumbHeight(opts.outHeight);
            imgMessage.setContent(imageMessage);

            // Same store-then-verify step as the resend branch. Here the send status is not set to
            // SENDING before the insert.
            CTChatMessageDbStore.instance().insertMessage(imgMessage);
            if (CTChatMessageDbStore.instance().messageForLocalId(imgMessage.getLocalId()) != null) {

                if (CTChatConversationDbStore.instance().conversationForId(imgMessage.getPartnerJId()) != null) {
                    CTChatConversationDbStore.instance().updateLastMsgAtForConversationId(imgMessage.getPartnerJId(),
                            imgMessage.getSentTime() + "");
                    // For an existing conversation, observers are notified here. For a new one,
                    // they are notified at 281, before the conversation row is inserted.
                    CTChatClient.notifyConversation(imgMessage);
                } else {
                    CTConversationInfo conversationInfo = new CTConversationInfo();
                    conversationInfo.setPartnerId(imgMessage.getPartnerJId());
                    conversationInfo.setOwnerId(imgMessage.getSenderJId());
                    conversationInfo.setType(type);
                    conversationInfo.setBizType(StringUtils.toInt(imgMessage.getBizType(), 0));
                    conversationInfo.setCreateTime("0");
                    conversationInfo.setLastActivityTime(imgMessage.getSentTime() + "");
                    if ("chat".equalsIgnoreCase(type)) {
                        conversationInfo.setIsBlock(false);
                        CTChatUserInfo partnerInfo = CTChatUserInfoDbStore.instance().userForID(imgMessage.getPartnerJId());
                        if (partnerInfo != null) {
                            String title = partnerInfo.getNick();
                            conversationInfo.setTitle(TextUtils.isEmpty(title) ? CommonUtil.encryptUID(imgMessage.getPartnerJId()) : title);
                            String headUrl = partnerInfo.getPortraitUrl();
                            if (!TextUtils.isEmpty(headUrl)) {
                                conversationInfo.setAvatarUrl(headUrl);
                            }
                        } else {
                            conversationInfo.setAvatarUrl("");
                            conversationInfo.setTitle("");
                        }

                    }
                    CTChatClient.notifyConversation(imgMessage);
                    CTChatConversationDbStore.instance().insertConversation(conversationInfo);
                    CTChatRequestAPI.requestPartnerInfo(type, imgMessage.getPartnerJId(), null);
                }
                // SENDING is reported before the upload starts. uploadPicture then sends the
                // message or reports ERROR.
                callBack.onSent(imgMessage, MessageSendStatus.SENDING, "sending...");
                uploadPicture(facade, useMessageManager, thumbUrl, uploadUrl, imgMessage, callBack);

            } else {
                imgMessage.setSendStatus(MessageSendStatus.ERROR);
                callBack.onSent(imgMessage, MessageSendStatus.ERROR, "insert local db failed");
            }
        }
    }

    /**
     * Stores the message, confirms the insert by local id and moves the conversation's
     * last-message time. It then reports SENDING, sends through the facade or the message manager,
     * tells the observer about the conversation, and finally notifies the client. No conversation
     * row is created here.
     */
    private static void sendMessage(final IXmppFacade facade, final boolean useMessageManager,
                                    final CTChatMessage cMsg,
                                    final CTChatSendMessageCallBack callBack,
                                    final CTChatClient.ConversationObserver conversationObserver) {
        CTChatMessageDbStore.instance().insertMessage(cMsg);
        // If the row cannot be read back, nothing is sent and the failure is reported as ERROR.
        if (CTChatMessageDbStore.instance().messageForLocalId(cMsg.getLocalId()) != null) {
            try {
                CTChatConversationDbStore.instance().updateLastMsgAtForConversationId(cMsg.getPartnerJId(),
                        cMsg.getSentTime() + "");
                callBack.onSent(cMsg, MessageSendStatus.SENDING, "sending...");
                if (!useMessageManager) {
                    facade.sendMessage(cMsg);
                } else {
                    CTChatMessageManager.getInstance(CommonUtil.getContext()).sendMessage(cMsg, callBack);
                }
                // Observer problems are caught separately and only logged, so they never turn a
                // sent message into ERROR.
                try {
                    //通知会话页刷新认为是一种切换
                    if (conversationObserver != null) {
                        // The observer receives the stored conversation row for the partner.
                        conversationObserver.notifyConversation(CTChatConversationDbStore.instance().conversationForId(cMsg.getPartnerJId()));
                    } else {
                        LogUtils.d("sendMessage conversationObserver is null");
                    }
                } catch (Exception e) {
                    LogUtils.d( "send message notify conversation state change error; "+e.getMessage());
                }
            } catch (Exception e) {
                cMsg.setSendStatus(MessageSendStatus.ERROR);
                callBack.onSent(cMsg, MessageSendStatus.ERROR,"sendMessage error:--exception:");
            }
            // Runs whether the send succeeded or failed, so the conversation view reflects either
            // state.
            CTChatClient.notifyConversation(cMsg);
        } else {
            cMsg.setSendStatus(MessageSendStatus.ERROR);
            callBack.onSent(cMsg, MessageSendStatus.ERROR, "insert local db failed");
        }
    }


    /**
     * Uploads the single image at url, using the local thumbnail file at thumbUrl only to read its
     * size and suffix. On success it sets the remote image and thumbnail urls, sends the message,
     * and stores it again with its thumbnail dimensions.
     */
    private static void uploadPicture(final IXmppFacade facade, final boolean useMessageManager,
                                      final String thumbUrl, final String url,
                                      final CTChatMessage cMsg, final CTChatSendMessageCallBack callBack) {
        List<String> fileList = new ArrayList<>();
        fileList.add(url);
        // The expected result count is 1. complete accepts only a list of exactly that size.
        final int infoSize = fileList.size();
        CTChatRequestAPI.uploadImageFileList(fileList, new CtripFileUploader.UploadFileListCallBack() {
            @Override
            public void process(CtripFileUploader.UploadResultInfo uploadResultInfo) {
                LogUtils.d("uploadPicture process--uploadResult-" + uploadResultInfo.uploadResult);
            }

            @Override
            public void complete(ArrayList<CtripFileUploader.UploadResultInfo> infoList) {
                LogUtils.d("uploadPicture complete--infoList-" + (infoList == null ? "null" : infoList.size()));
                if (infoList != null && infoSize == infoList.size()) {
                    try {
                        CtripFileUploader.UploadResultInfo uploadResultInfo = infoList.get(0);
                        if (uploadResultInfo.uploadResult) {

                            // The dimensions and suffix come from the local thumbnail file. The
                            // thumbUrl argument is always a file-system path, either with the
                            // scheme stripped at 151 or as returned by createThumbnail.
                            BitmapFactory.Options opts = ImageUtils.getImageOpts(thumbUrl);
                            String thumbnailTmp = ImageUtils.getThumbnailSizeForServer(thumbUrl);

                            String servicePath = uploadResultInfo.remoteFilePath;
                            LogUtils.d("uploadPicture servicePath---" + servicePath);

                            // thumbnailUrlBody stays null when the remote path is empty or has no
                            // dot, and that null becomes the thumb url.
                            String thumbnailUrlBody = null;
                            if (!TextUtils.isEmpty(servicePath) && !TextUtils.isEmpty(servicePath)
                                    && servicePath.contains(".")) {
                                int index = servicePath.lastIndexOf(".");
                                thumbnailUrlBody = servicePath.substring(0, index) + thumbnailTmp
                                        + servicePath.substring(index, servicePath.length());
                                LogUtils.d("uploadPicture thumbnailUrlBody---" + thumbnailUrlBody);
                            }

                            CTChatImageMessage imageMessage = (CTChatImageMessage) cMsg.getContent();
                            imageMessage.setImageUrl(servicePath);
                            imageMessage.setThumbUrl(thumbnailUrlBody);
                            cMsg.setContent(imageMessage);

                            // The facade path sends without the callback. The message manager
                            // receives the callback and reports through it.
                            if (!useMessageManager) {
                                facade.sendMessage(cMsg);
                            } else {
                                CTChatMessageManager.getInstance(CommonUtil.getContext()).sendMessage(cMsg, callBack);
                            }


                            // The thumbnail dimensions are written to the content before the
                            // message is stored again, so the row holds the remote urls and the
                            // sizes.
                            imageMessage.setThumbWidth(opts.outWidth);
                            imageMessage.setThumbHeight(opts.outHeight);

                            CTChatMessageDbStore.instance().insertMessage(cMsg);
                        } else {
                            // A failed upload marks the object ERROR, reports it, and writes the
                            // ERROR extend status to the stored row.
                            cMsg.setSendStatus(MessageSendStatus.ERROR);
                            callBack.onSent(cMsg, MessageSendStatus.ERROR,
                                    "sendMessage onFailure:--uploadResultInfo.uploadResult: false");

                            doSendMessageFailed(cMsg);
                        }
                    } catch (Exception e) {
                        cMsg.setSendStatus(MessageSendStatus.ERROR);
                        callBack.onSent(cMsg, MessageSendStatus.ERROR, "sendMessage onFailure:--exception:");

                        doSendMessageFailed(cMsg);
                    }
                } else {
                    cMsg.setSendStatus(MessageSendStatus.ERROR);
                    callBack.onSent(cMsg, MessageSendStatus.ERROR, "sendMessage onFailure");

                    // A null list, or one whose size differs from the single expected result, is
                    // treated as a failed upload.
                    doSendMessageFailed(cMsg);
                }
            }
        });
    }

    /**
     * Checks that the clip has a local path and a positive duration. Otherwise it reports ERROR
     * without storing anything. It then follows the same store, conversation and notify steps as a
     * picture before uploading the clip.
     */
    public static void doVoiceMessageUpload(final IXmppFacade facade, final boolean useMessageManager,
                                            final CTChatMessage audioMsg,
                                            final CTChatSendMessageCallBack callBack) {
        final CTChatAudioMessage audioMessage = (CTChatAudioMessage) audioMsg.getContent();
        String url = audioMessage.getPath();
        int length = audioMessage.getDuration();

        if (TextUtils.isEmpty(url)) {
            callBack.onSent(audioMsg, MessageSendStatus.ERROR, "音频地址为空");

        } else if (length <= 0) {
            callBack.onSent(audioMsg, MessageSendStatus.ERROR, "音频时间<=0");

        } else {
            String type;
            if (audioMsg.getConversationType() == ConversationType.group_chat) {
                type = "groupchat";
            } else if (audioMsg.getConversationType() == ConversationType.chat) {
                type = "chat";
            } else {
                type = "normal";
            }

            // The clip is stored before upload and read back by local id. If it is missing,
            // nothing is uploaded.
            CTChatMessageDbStore.instance().insertMessage(audioMsg);
            if (CTChatMessageDbStore.instance().messageForLocalId(audioMsg.getLocalId()) != null) {

                // An existing conversation gets its last-message time moved. Otherwise a new row
                // is built exactly as for pictures, including the partner lookup for one-to-one
                // chats.
                if (CTChatConversationDbStore.instance().conversationForId((audioMsg.getPartnerJId())) != null) {
                    CTChatConversationDbStore.instance().updateLastMsgAtForConversationId(audioMsg.getPartnerJId(),
                            audioMsg.getSentTime() + "");
                } else {
                    CTConversationInfo conversationInfo = new CTConversationInfo();
                    conversationInfo.setPartnerId(audioMsg.getPartnerJId());
                    conversationInfo.setOwnerId(audioMsg.getSenderJId());
                    conversationInfo.setType(type);
                    conversationInfo.setBizType(StringUtils.toInt(audioMsg.getBizType(), 0));
                    conversationInfo.setCreateTime("0");
                    conversationInfo.setLastActivityTime(audioMsg.getSentTime() + "");
                    if ("chat".equalsIgnoreCase(type)) {
                        conversationInfo.setIsBlock(false);
                        CTChatUserInfo partnerInfo = CTChatUserInfoDbStore.instance().userForID(audioMsg.getPartnerJId());
                        if (partnerInfo != null) {
                            String title = partnerInfo.getNick();
                            conversationInfo.setTitle(TextUtils.isEmpty(title) ? CommonUtil.encryptUID(audioMsg.getPartnerJId()) : title);
                            String headUrl = partnerInfo.getPortraitUrl();
                            if (!TextUtils.isEmpty(headUrl)) {
                                conversationInfo.setAvatarUrl(headUrl);
                            }
                        } else {
                            conversationInfo.setAvatarUrl("");
                            conversationInfo.setTitle("");
                        }

                    }
                    CTChatConversationDbStore.instance().insertConversation(conversationInfo);
                    CTChatRequestAPI.requestPartnerInfo(type, audioMsg.getPartnerJId(), null);
                }
                // Observers are notified and SENDING is reported before the upload, so the clip
                // shows as sending while the file transfers.
                CTChatClient.notifyConversation(audioMsg);
                callBack.onSent(audioMsg, MessageSendStatus.SENDING, "sending...");
                uploadVoice(facade, useMessageManager, url, audioMsg, callBack);

            } else {
                audioMsg.setSendStatus(MessageSendStatus.ERROR);
                callBack.onSent(audioMsg, MessageSendStatus.ERROR, "insert local db failed");
            }
        }
    }

    /**
     * Uploads the single clip through the voice upload API. On success it sets the remote url and
     * a file name derived from it, sends the message, and stores it again.
     */
    private static void uploadVoice(final IXmppFacade facade, final boolean useMessageManager,
                                    final String url, final CTChatMessage cMsg,
                                    final CTChatSendMessageCallBack callBack) {
        List<String> fileList = new ArrayList<>();
        fileList.add(url);
        final int infoSize = fileList.size();
        CTChatRequestAPI.uploadVoiceFileList(fileList, new CtripFileUploader.UploadFileListCallBack() {
            @Override
            public void process(CtripFileUploader.UploadResultInfo uploadResultInfo) {
                LogUtils.d( "uploadVoice process--uploadResult-" + uploadResultInfo.uploadResult);
            }

            @Override
            public void complete(ArrayList<CtripFileUploader.UploadResultInfo> infoList) {
                LogUtils.d("uploadVoice complete--infoList-" + (infoList == null ? "null" : infoList.size()));
                if (infoList != null && infoSize == infoList.size()) {
                    try {
                        CtripFileUploader.UploadResultInfo uploadResultInfo = infoList.get(0);
                        if (uploadResultInfo.uploadResult) {
                            String servicePath = uploadResultInfo.remoteFilePath;
                            CTChatAudioMessage audioMessage = (CTChatAudioMessage) cMsg.getContent();
                            audioMessage.setUrl(servicePath);
                            // The file name is the last path segment of the remote path without
                            // its extension; see getFileName.
                            audioMessage.setFileName(getFileName(servicePath));
                            cMsg.setContent(audioMessage);

                            // As with pictures, only the message manager path receives the
                            // callback.
                            if (!useMessageManager) {
                                facade.sendMessage(cMsg);
                            } else {
                                CTChatMessageManager.getInstance(CommonUtil.getContext()).sendMessage(cMsg, callBack);
                            }

                            // Stores the message with the remote url and file name after the send
                            // call.
                            CTChatMessageDbStore.instance().insertMessage(cMsg);
                        } else {
                            cMsg.setSendStatus(MessageSendStatus.ERROR);
                            callBack.onSent(cMsg, MessageSendStatus.ERROR,
                                    "uploadVoice onFailure:--uploadResultInfo.uploadResult: false");

                            doSendMessageFailed(cMsg);
                        }
                    } catch (Exception e) {
                        cMsg.setSendStatus(MessageSendStatus.ERROR);
                        callBack.onSent(cMsg, MessageSendStatus.ERROR, "uploadVoice onFailure:--exception:" + e.getMessage());

                        doSendMessageFailed(cMsg);
                    }
                } else {
                    // A null list, or one whose size differs from the single expected result,
                    // counts as a failed upload.
                    cMsg.setSendStatus(MessageSendStatus.ERROR);
                    callBack.onSent(cMsg, MessageSendStatus.ERROR, "uploadVoice onFailure");

                    doSendMessageFailed(cMsg);
                }
            }
        });
    }

    //===============================================局部辅助方法===============================================
    private static void doSendMessageFailed(CTChatMessage cMsg) {
        // Only the stored row is changed, keyed by partner id and local id. Callers set the
        // in-memory send status themselves before calling this.
        CTChatMessageDbStore.instance().updateLocalMesssageExtendStatusForConversationAndMsgId(cMsg.getPartnerJId(),
                cMsg.getLocalId(), MessageStatus.ERROR.getValue());
    }

    private static void deleteImageFile(String url) {
        // Deletes the folder that contains the file, not just the file itself. For example,
        // ".../imgTmp123/upload_img_123.jpg" removes ".../imgTmp123", which is the per-send folder
        // created at 233. Empty urls and urls without a slash are left alone.
        if (!TextUtils.isEmpty(url) && url.contains("/")) {
            try {
                String folderUrl = url.substring(0, url.lastIndexOf("/"));
                CommonUtil.deleteFolderAndFile(new File(folderUrl));
            } catch (Exception e) {
                LogUtils.d("debug", "throw exception; message = " + "");
            }
        }
    }

    /**
     * Returns the last path segment without its extension, and an empty string for an empty path.
     */
    private static String getFileName(String servicePath){
        String fileName="";
        if (TextUtils.isEmpty(servicePath)){
            return fileName;
        }

        // For "/voice/abc.amr", startIndex is 7 and endIndex is 10, giving "abc". A path without a
        // slash starts at 0.
        int startIndex = servicePath.lastIndexOf("/")+1;
        int endIndex = servicePath.lastIndexOf(".");
        // With no dot, endIndex is -1 and the result is empty. A dot that appears only before the
        // last slash, as in "a.b/c", gives startIndex 4 > endIndex 1, which also yields an empty
        // name.
        if(startIndex<=endIndex && endIndex>=0){
            fileName = servicePath.substring(startIndex,endIndex);
        }

        return fileName;
    }

}
