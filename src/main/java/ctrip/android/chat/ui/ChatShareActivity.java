/*
 * Shows a list of chats and groups fetched from the share-list endpoint. When the user picks one,
 * it opens the one-to-one or group chat screen with a card message built from the share extras in
 * the launching Intent. onCreate reads the extras and starts the request. The response fills
 * contactIds and contactTypes, stores each entry through UserContactsRecord, and attaches a
 * ShareListAdapter on the UI thread. A click maps the row to contactIds, and openChatScreen reads
 * back the stored contact type to choose the target activity. Cancel finishes the screen and
 * reports a failed share to the share listener.
 */
package ctrip.android.chat.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ctrip.android.asyncimageloader.core.DisplayImageOptions;
import com.ctrip.android.asyncimageloader.core.ImageLoader;
import com.ctrip.im.chatenum.ConversationType;
import com.ctrip.im.group.GroupInfo;
import com.ctrip.im.group.UserContacts;
import com.ctrip.im.message.CTChatMessageBuilder;
import com.ctrip.im.model.CTChatUserInfo;
import com.ctrip.im.orm.GroupRecord;
import com.ctrip.im.orm.UserContactsRecord;
import com.ctrip.im.service.CTChatMessage;
import com.ctrip.im.utils.CTChatLogWriteUtil;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import ctrip.android.activity.CtripBaseActivityV2;
import ctrip.android.activity.manager.CtripDialogManager;
import ctrip.android.activity.model.CtripDialogType;
import ctrip.android.chat.ChatBusObject;
import ctrip.android.chat.R;
import ctrip.android.chat.adapter.ShareListAdapter;
import ctrip.android.chat.bus.CTChatClientProxy;
import ctrip.android.chat.ui.pull2refresh.XListView;
import ctrip.android.chat.utils.ChatHelper;
import ctrip.android.chat.utils.ChatSession;
import ctrip.android.chat.utils.ChatUrls;
import ctrip.android.fragment.dialog.CtripDialogHandleEvent;
import ctrip.android.fragment.dialog.CtripProcessDialogFragmentV2;
import ctrip.base.core.util.CheckDoubleClick;
import ctrip.base.logical.model.exchangeModel.CtripDialogExchangeModel;
import ctrip.business.commhttpclient.CtripHTTPCallback;
import ctrip.business.commhttpclient.CtripHTTPClient;
import ctrip.business.controller.CtripConfig;
import ctrip.business.share.CTShare;
import ctrip.foundation.util.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatShareActivity extends CtripBaseActivityV2{

	/**
	 * Set from Intent extras in initViews and copied into the card message. An empty shareImageUrl
	 * selects the local-bitmap path instead of an image URL.
	 */
	private String shareTitle, shareContent, shareImageUrl, shareWebpageUrl;
	
	private TextView titleText;
	private XListView listView;
	private ShareListAdapter shareAdapter;
	private CtripProcessDialogFragmentV2 progressDialog;
	
	HashMap<String,Integer>    typeCache = new  HashMap<String,Integer>();
	HashMap<String,Long>       maxTimeCache = new  HashMap<String,Long>();
	
	// 从服务端返回的分享列表
		private List<String> contactIds = new ArrayList<String>();
		// contactID TO Type
		private Map<String, String> contactTypes = new HashMap<String, String>();
	/**
	 * Set in onCreate and passed to the page-performance log when the list request fails or its
	 * response has been parsed.
	 */
	private long startTimeMillis;
	
	
	
	/**
	 * Created with no Looper argument, so it handles messages on the thread that builds the
	 * activity. The adapter sends the ImageView in obj and the URL under the "url" key. what 0
	 * uses the group placeholder and what 1 the user placeholder, both cached in memory and on
	 * disk as RGB_565.
	 */
	private Handler imageHandler = new Handler() {		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
						
			case 0:
				String url = msg.getData().getString("url");
				ImageView iv = (ImageView) msg.obj;
				DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
				builder.showStubImage(R.drawable.chat_group_default)
					   .showImageForEmptyUri(R.drawable.chat_group_default)
					   .showImageOnFail(R.drawable.chat_group_default)
					   .cacheInMemory(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
					   .build();			
				ImageLoader.getInstance().displayImage(url, iv, builder.build());
				break;
				
			case 1:
				String headurl = msg.getData().getString("url");
				ImageView userheadiv = (ImageView) msg.obj;
				DisplayImageOptions.Builder builder2 = new DisplayImageOptions.Builder();
				builder2.showStubImage(R.drawable.chat_user_icon_default)
					   .showImageForEmptyUri(R.drawable.chat_user_icon_default)
					   .showImageOnFail(R.drawable.chat_user_icon_default)
					   .cacheInMemory(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
					   .build();
				ImageLoader.getInstance().displayImage(headurl, userheadiv, builder2.build());
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_share_list);
		// Taken before initViews, so the logged duration includes the share-list request.
		this.startTimeMillis = System.currentTimeMillis();
		initViews();
		
	}
	
	private void initViews() {
		
		Intent intent = getIntent();
		shareTitle = intent.getStringExtra("im_share_title");
		shareContent = intent.getStringExtra("im_share_content");
		shareImageUrl = intent.getStringExtra("im_share_image_url");
		shareWebpageUrl = intent.getStringExtra("im_share_webpage_url");
		
		findViewById(R.id.chat_share_list_member_cancel).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
				// Reports the share as failed with code "2001" after the screen is told to finish.
				ChatBusObject.getShareListener().onIMShareResultBlock(CTShare.CTShareResult.CTShareResultFail, "2001");
				
			}
		});
		titleText = (TextView) findViewById(R.id.chat_share_list_title_text);
		listView = (XListView) findViewById(R.id.chat_share_list_listview);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// Drops a rapid second tap so one tap does not open two chat screens.
				if (CheckDoubleClick.isFastDoubleClick()) {
					return;
				}
				try {
					
					//手动去掉headViewCount
					int index = position - listView.getHeaderViewsCount();
					// Header rows shift positions: with one header, position 1 maps to index 0.
					// Tapping the header gives -1, get throws, and the catch below swallows it.
					String contactID = contactIds.get(index);
					shareToTarget(contactID);
					
				}
				catch (Exception e) {

					if (CtripConfig.isTestEnv())
						LogUtil.e("chat_test",
								"onItemClick = " + e.getMessage());
				}
			
			}
		});
		// The list is loaded once, so pull-to-refresh and load-more are turned off.
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(false);
		
		loadShareList();
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		// The adapter is null until the first response builds it; after that, returning to the
		// screen pushes the same lists to it again.
		if(shareAdapter != null)
		{
			shareAdapter.setData(contactIds, contactTypes);
		}
	}
	
	
	
    private void shareToTarget(String contactid){
    	


		// A null or empty URL is replaced by the marker "local_image_share", which openChatScreen
		// turns into isLocalImage so that the bitmap held by ChatBusObject is sent.
		if (TextUtils.isEmpty(shareImageUrl)) {
			//本地图片
			openChatScreen(contactid,"local_image_share");
		}
		else {
			//网络图片
			openChatScreen(contactid,shareImageUrl);			
		}

    }
    

	/**
	 * Shows the progress dialog, then posts a body holding only the request head. On failure it
	 * only logs and closes the dialog, so the list stays empty.
	 */
	private void loadShareList() {
		this.showProgressDialog();
		HashMap<String,Object> datas = new HashMap<String,Object>();
	    datas.put("head", CtripHTTPClient.buildRequestHead(null));		
		ChatHelper.postRequest(
				this,
				ChatUrls.getShareListUrl(),
				datas, new CtripHTTPCallback() {

					@Override
					public void onFailure(Request arg0, IOException arg1) {
						CTChatLogWriteUtil.logPagePerformance("ChatShareActivity",
								startTimeMillis);
				    	if(progressDialog != null && progressDialog.isVisible()) {
				    		progressDialog.dismiss();
				    	}
					}

					@Override
					public void onResponse(Response response) {
						try {
							// The body is decoded as UTF-8. The "list" field is read with
							// getString, which returns the array's text, and that text is parsed
							// again below.
							byte[] bt = response.body().bytes();
							String resultStr = new String(bt,"utf-8");

							try {
								JSONObject jsonobj = new JSONObject(resultStr);
								String listStr = jsonobj.getString("list");
								
								if(!TextUtils.isEmpty(listStr)) {
									JSONArray jsonarr = new JSONArray(listStr);
									for(int i=0; i<jsonarr.length(); i++) {
										// Each element is turned back into text and reparsed as
										// its own object.
										JSONObject json = new JSONObject(jsonarr.get(i).toString());
										String type = json.getString("type");
										String contactID = null;
										
										if(!TextUtils.isEmpty(type)) {
											
											// Type "1" takes the id from "uid" and type "2" from
											// "gid". Any other non-empty type leaves contactID
											// null, and that null is still added to both
											// collections.
											if(type.equals("1")){
												//单聊
												contactID = json.getString("uid");
											}else if(type.equals("2")){
												//群聊
												contactID = json.getString("gid");
											}
											
											// Entries are appended, so a repeated id shows up
											// twice in the list, while contactTypes keeps only the
											// last type given for it.
											contactIds.add(contactID);
											contactTypes.put(contactID, type);
											
											String maxMtime = json.getString("maxmtime");
											UserContacts userContacts = new UserContacts();
											userContacts.setUID(ChatSession.getUserId());
											userContacts.setcontactID(contactID);
											userContacts.set_type(type);
											userContacts.set_maxmtime(maxMtime);
											// Storing the contact with its type is what lets
											// openChatScreen find the type again later by user id
											// and contact id.
											UserContactsRecord.insertUserContactsList(ChatShareActivity.this, "", userContacts);
										}
									}
								}
								CTChatLogWriteUtil.logPagePerformance("ChatShareActivity",
										startTimeMillis);
						    	// The dialog, adapter and list view are only touched inside this
						    	// Runnable on the UI thread.
						    	runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										if(progressDialog != null && progressDialog.isVisible()) {
							    			progressDialog.dismiss();
							    		}
										
										// With no entries, the list is left without an adapter;
										// the dialog has already been closed.
										if(contactIds.size() == 0 || contactTypes.size() == 0) {
											return;
										}
							    		shareAdapter = new ShareListAdapter(ChatShareActivity.this, contactIds, contactTypes, imageHandler);
							    		listView.setAdapter(shareAdapter);				    		
									}
								});
							} catch (JSONException e) {
						    	if(progressDialog != null && progressDialog.isVisible()) {
						    		progressDialog.dismiss();
						    	}
								
								if (CtripConfig.isTestEnv())
									LogUtil.e("chat_test",
											"parseShareMember = " + e.getMessage());
							}							
						} catch (Throwable e) {
							// Errors reading the body, including IOException, are rethrown
							// unchecked. JSON errors are caught above and only close the dialog.
							throw rethrow(e);
						}
					}

					// 将受检异常原样抛出
					@SuppressWarnings("unchecked")
					private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
						// Type erasure makes this cast a no-op, so a checked exception propagates
						// without wrapping; the declared return is never reached.
						throw (T) thrown;
					}
				});
	}
	
	private void openChatScreen(String contactid,String imageUrl) {
		
        
        boolean isLocalImage = "local_image_share".equals(imageUrl);
		// Reads back the type stored by the list response. If there is no record or its type is
		// empty, nothing happens and the share screen stays open.
		UserContacts ucrecord = UserContactsRecord.getUserContact(this, "", ChatSession.getUserId().toLowerCase(), contactid);
        if(ucrecord != null && !TextUtils.isEmpty(ucrecord.get_type())) {
	        // A non-numeric type makes Integer.valueOf throw; since this runs from onItemClick,
	        // the catch there absorbs it.
	        if(Integer.valueOf(ucrecord.get_type()).intValue() == 1) {
	        	// 单聊界面
				CTChatUserInfo userInfo = CTChatClientProxy.getInstance(
						"ct_chat").getUserInfo(contactid);
				// Stays 0 when the chat client has no user info for this id.
				int bizType = 0;
				if (userInfo != null) {
					bizType = userInfo.getBizType();
				}
	            Intent intent = new Intent(this, ChatActivity.class);
	            intent.putExtra("uid", contactid);
	            intent.putExtra("bizType", bizType);
	            intent.putExtra("chat_message_share", buildShareMessage(ConversationType.chat, contactid, imageUrl, isLocalImage));
	            startActivity(intent);
	    		// Finishing after the start removes the share list from the back stack.
	    		finish();
	            
	        }else if(Integer.valueOf(ucrecord.get_type()).intValue() == 2) {
	        	//群聊界面

	    		GroupInfo groupinfo = GroupRecord.getGroupInfo(this, "", contactid);
				// Defaults to 1000 when GroupRecord holds no info for this group.
				int groupType = 1000;
				if (groupinfo != null) {
					groupType = groupinfo.getGType();
				}
				Intent intent = new Intent(this, GroupChatActivity.class);
				intent.putExtra("gid", contactid);
				intent.putExtra("gtype", groupType);
				intent.putExtra("chat_message_share", buildShareMessage(ConversationType.group_chat, contactid, imageUrl, isLocalImage));
				startActivity(intent);
				finish();
	        }
	        
			
        }
        
		
    }
	
	@Override
	protected void onDestroy() {

		super.onDestroy();
	}
	
private CTChatMessage buildShareMessage(ConversationType sessiontype, String contactid, String imageUrl, boolean isLocalImage) {
        
        if(isLocalImage) {
			// The local image is the bitmap held by ChatBusObject, converted to bytes for the
			// card.
			Bitmap imageUrlbitmap = ChatBusObject.getBitmap();
			CTChatMessage message = null;
			try {
				byte[] img = ChatHelper.bitmapToBytes(imageUrlbitmap);
				message = CTChatMessageBuilder
				.creatCardMessageWithLocalImage(sessiontype, contactid, shareTitle,
						shareContent, shareWebpageUrl, img);
			
		} catch (Exception e) {
			LogUtil.d("sendShareMessage:"+ e.getMessage());
		}finally{
			// Runs whether or not the card was built, so the bitmap held by ChatBusObject is
			// recycled after every local-image attempt.
			if (ChatBusObject.getBitmap() != null && !ChatBusObject.getBitmap().isRecycled()) {
				ChatBusObject.getBitmap().recycle();
			}
			
		}
		// Null when building failed; the caller still puts it in the Intent as the share extra.
		return message;
        } else {

            try {
                return CTChatMessageBuilder.creatCardMessageWithImageUrl(sessiontype, contactid
                    , shareTitle, shareContent, imageUrl, shareWebpageUrl);
            } catch (Exception e) {
                LogUtil.d("sendShareMessage:"+ e.getMessage());
            }
        }
        return null;
    }
	
	/**
	 * Shows a progress dialog tagged "RECOMMEND" that cannot be closed with Back or by tapping
	 * outside. It stores the fragment in progressDialog so the response paths can dismiss it; the
	 * click callback does nothing.
	 */
	public void showProgressDialog() {
		String fragID = "RECOMMEND";
		String content = "获取分享列表...";
		boolean isBussinessCancleable = true;
		CtripDialogExchangeModel.CtripDialogExchangeModelBuilder builder;
		CtripDialogExchangeModel model;

		builder = new CtripDialogExchangeModel.CtripDialogExchangeModelBuilder(
				CtripDialogType.PROGRESS, fragID);
		builder.setBussinessCancleable(isBussinessCancleable).setDialogContext(
				content);
		builder.setBackable(false).setSpaceable(false);
		model = builder.setBussinessCancleable(isBussinessCancleable).creat();

		progressDialog = (CtripProcessDialogFragmentV2) CtripDialogManager
				.showDialogFragment(getSupportFragmentManager(), model, null,null);
		progressDialog.singleClickCallBack = new CtripDialogHandleEvent() {

			@Override
			public void callBack() {
				
			}
		};
	}

}
