/*
 * Request and response beans for asking a gateway service to translate a batch of chat messages,
 * picked by message id, from a source to a target language. The request chooses its endpoint from
 * the SDK environment type and sets its JSON header when constructed. The response carries the
 * engine name, a status and the list of translated messages.
 */
package ctrip.android.imkit.manager;

import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.communication.http.IMHttpRequest;
import ctrip.android.imlib.sdk.communication.http.IMHttpResponse;
import ctrip.android.imlib.sdk.constant.EnvType;
import ctrip.android.imlib.sdk.implus.AIChatAPI;

import java.util.ArrayList;
import java.util.List;

public class IMKitTranslateAPI {

	/**
	 * Request Bean
	 */
	public static class ChatTranslateRequest extends IMHttpRequest {
		public String chatType;
		public int bizType;
		public String appId;
		public String groupId;
		public String sessionId;
		public ArrayList<String> messageIdList;
		/** 源语言类型 */
		public String source;
		/** 目标语言类型 */
		public String target;

		public ChatTranslateRequest(String chatType, int bizType, String appId, String groupId, String sessionId, ArrayList<String> messageIdList, String source, String target) {
			this.chatType = chatType;
			this.bizType = bizType;
			this.appId = appId;
			this.groupId = groupId;
			this.sessionId = sessionId;
			this.messageIdList = messageIdList;
			this.source = source;
			this.target = target;
			// The header is set here, so each request object carries it without any further call.
			this.setHead(IMHttpClientManager.instance().getFastJsonHead(null));
		}

		@Override
		public String url() {
			// FAT and UAT each map to their own gateway; every other environment type, production
			// included, uses the https endpoint.
			if (IMSDK.getSDKOptions().envType == EnvType.FAT) {
				return "http://gateway.fat.example/restapi/soa2/11679/json/batchTranslateByMsgIds";
			} else if (IMSDK.getSDKOptions().envType == EnvType.UAT) {
				return "http://gateway.uat.example/restapi/soa2/11679/json/batchTranslateByMsgIds";
			} else {
				return "https://api.example/restapi/soa2/11679/json/batchTranslateByMsgIds";
			}
		}

		@Override
		public String path() {
			// Relative form of the same service path used in each url.
			return "11679/batchTranslateByMsgIds.json";
		}
	}

	public static class ChatTranslateResponse extends IMHttpResponse {
		/**
		 * 翻译引擎
		 */
		public String supplier;
		/**
		 * Service status for the batch, read alongside translateMessageList.
		 */
		public AIChatAPI.Status status;
		/**
		 * 翻译结果列表
		 */
		public List<ChatTranslateManager.TranslatedMessageBean> translateMessageList;
	}
}
