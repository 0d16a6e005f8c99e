/*
 * Presents the chat conversation list. It keeps one shared list of view models that mixes
 * message-center entries with conversations from the local database and from server sync, and
 * pushes that list to the view after each change. Loads start from loadingAll, refresh or loadMore
 * and run on the conversation worker thread or in SDK callbacks. Each load merges its results
 * through addConversationData, which replaces or appends entries, sorts them and saves a
 * last-activity time while holding a lock on the list itself. The presenter registers itself as a
 * conversation listener when it is built, and clean unregisters it.
 */
package ctrip.android.imkit.presenter;

import android.text.TextUtils;
import android.view.View;

import ctrip.android.imkit.R;
import ctrip.android.imkit.contract.ChatListContact;
import ctrip.android.imkit.dependent.ChatCommonUtil;
import ctrip.android.imkit.manager.MessageCenterManager;
import ctrip.android.imkit.service.IMKitServiceManager;
import ctrip.android.imkit.utils.ChatListUtil;
import ctrip.android.imkit.utils.Constants;
import ctrip.android.imkit.utils.ThreadUtils;
import ctrip.android.imkit.utils.Utils;
import ctrip.android.imkit.viewmodel.ChatListModel;
import ctrip.android.imkit.viewmodel.ChatOPStatusModel;
import ctrip.android.imkit.widget.pulltorefresh.PullToRefreshLayout;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.config.IMSDKConfig;
import ctrip.android.imlib.sdk.conversation.IMConversationService;
import ctrip.android.imlib.sdk.conversation.IMConversationSyncManager;
import ctrip.android.imlib.sdk.db.store.CTChatConversationDbStore;
import ctrip.android.imlib.sdk.db.util.CTChatLogger;
import ctrip.android.imlib.sdk.listener.IMConversationManagerListener;
import ctrip.android.imlib.sdk.model.IMConversation;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.model.IMTextMessage;
import ctrip.android.imlib.sdk.utils.StringUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtil;
import ctrip.business.messagecenter.CtripMessageCenterManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ChatListPresenter
		extends BasePresenter<ChatListContact.IChatListView>
		implements ChatListContact.IChatListPresenter, IMConversationManagerListener {

	// 默认拉取会话的条数
	public static final int DEFAULT_LOAD_LIMIT = 20;

	// 拉取会话时是否需要最新一条消息
	private static final boolean NEED_LATEST_MSG = true;

	// 是否需要同步数据
	private static final boolean NEED_SYNC_DATA = true;

	private CTChatLogger logger = CTChatLogger.getLogger(ChatListPresenter.class);

	// 会话列表数据源
	private List<ChatListModel> mChatListData = new ArrayList<>();

	/**
	 * Number of message-center items from the last successful header fetch. getCount subtracts it
	 * so paging counts only real conversations, and a failed database load compares the list size
	 * against it to tell whether any conversation is present.
	 */
	private int mMessageInfoSize;

	public ChatListPresenter(ChatListContact.IChatListView mView) {
		super(mView);
		// clean removes the listener with this same key, so the two strings must change together.
		IMSDK.getService(IMConversationService.class).addConversationListener(this, "chat_list_key");
	}

	@Override
	public void gotoChatDetail(View view, ChatListModel model) {
		mView.gotoChatDetail(view, model);
	}

	@Override
	public void loadingAll(PullToRefreshLayout pullToRefreshLayout, boolean needLoadConv, boolean needLoadHeader,
			boolean needLoadUnread) {
		// The header is fetched only when the caller asks for it and the view wants a message
		// list; needLoadUnread is passed on as the refresh flag of the message-center fetch.
		if (needLoadHeader && mView.needMessageList()) {
			// 加载消息投中区信息
			getMessageInfo(pullToRefreshLayout, needLoadUnread);
		}

		if (needLoadConv) {
			// 获取聊天列表
			getConversations();
		}
	}

	@Override
	public void refresh(PullToRefreshLayout pullToRefreshLayout) {
		if (mView.needMessageList()) {
			// Pull-to-refresh reloads the header without forcing a refresh (false), then reloads
			// conversations the same way as the first load.
			getMessageInfo(pullToRefreshLayout, false);
		}
		refreshConversations();
	}

	@Override
	public void loadMore(PullToRefreshLayout pullToRefreshLayout) {
		loadMoreConversations();
	}

	@Override
	public void deleteChat(final View view, final ChatListModel model) {
		// The swipe menu is closed and the progress dialog shown before the delete is scheduled.
		mView.closeSwipeItem();
		mView.refreshDialog(true, false);

		// The remote delete is posted through the view with a 200 ms delay. Its result is handled
		// on the UI thread: failure shows a toast, the dialog is hidden either way, and this
		// method does not remove the item from the local list.
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				IMSDK.getService(IMConversationService.class).deleteRemoteConversation(model.getPartnerId(), true, new IMResultCallBack() {
					@Override
					public void onResult(ErrorCode code, Object result, Exception e) {
						ThreadUtils.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (code != ErrorCode.SUCCESS) {
									//删除对话失败
									ChatCommonUtil.showToast(R.string.key_commons_main_tip_message_center_delete_unsuccessful);
								}
								mView.refreshDialog(false, false);
							}
						});
					}
				});
			}
		}, 200);
	}

	@Override
	public void deleteMessageInfo(final View view, final ChatListModel model) {
		mView.closeSwipeItem();
		mView.refreshDialog(true, false);

		// Message-center items carry their business type as the partner id; a non-numeric id
		// prints the stack trace and leaves bizType at 0, which is still sent to the delete call.
		int bizType = 0;
		try {
			bizType = Integer.valueOf(model.getPartnerId());
		}
		catch (NumberFormatException e) {
			e.printStackTrace();
		}

		MessageCenterManager.deleteMessageCenterInfo(bizType, model.getPostTime(), new IMResultCallBack() {
			@Override
			public void onResult(final ErrorCode code, Object result, Exception e) {
				ThreadUtils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Only on success is the model removed from the local list and the view
						// refreshed; the dialog is hidden in both cases.
						if (code == ErrorCode.SUCCESS) {
							delConversationData(new ArrayList<>(Arrays.asList(model)));
							refreshUI();
						}
						else {
							//删除对话失败
							ChatCommonUtil.showToast(R.string.key_commons_main_tip_message_center_delete_unsuccessful);
						}
						mView.refreshDialog(false, false);
					}
				});
			}
		});
	}

	@Override
	public void onConversationChanged(IMConversation conversation) {
		// A null conversation is ignored; otherwise it is wrapped in a one-item list so single and
		// batch changes share one path.
		if (conversation != null) {
			List<IMConversation> conversations = new ArrayList<>();
			conversations.add(conversation);
			onConversationChanged(conversations);
		}
	}

	/**
	 * 获取消息投中列表数据
	 * {@link ChatListPresenter#removeOldMessageCenterItem()}
	 */
	private void getMessageInfo(final PullToRefreshLayout pullToRefreshLayout, boolean needRefresh) {
		// On success with items, the first item's post time and message id are recorded as the
		// user's access state, top message ids are parsed, old message-center entries are removed
		// and the new ones merged. A null or empty result clears those entries and resets the
		// count to 0, while a failure leaves list and count as they were. The list is changed in
		// the callback's thread; only refreshUI is posted to the UI thread.
		MessageCenterManager.getMessageCenterInfo(mView.getContext(), needRefresh, new IMResultCallBack()
		{
			@Override
			public void onResult(ErrorCode code, Object result, Exception e) {
				if (code == ErrorCode.SUCCESS) {
					List<ChatListModel> messages = (List<ChatListModel>) result;

					if (messages != null && messages.size() > 0) {
						mMessageInfoSize = messages.size();			// 消息移除更新使用
						ChatListModel bizModel = messages.get(0);
						if (bizModel != null && code == ErrorCode.SUCCESS) {
							CtripMessageCenterManager.getInstance().setUserAccessState(bizModel.getPostTime(), String.valueOf(bizModel.getMsgID()), "0");
						}

						// 处理投中置顶数据
						MessageCenterManager.parseTopMessageID(messages);

						// 移除旧投中数据
						removeOldMessageCenterItem();

						// 添加新投中数据
						addConversationData(messages);

						ThreadUtils.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								refreshUI();
							}
						});
						logger.d(ChatListPresenter.class.getSimpleName(), "message back");
					}
					else {
						mMessageInfoSize = 0;
						removeOldMessageCenterItem();
						ThreadUtils.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								refreshUI();
							}
						});
					}
				}
			}
		});
	}

	/**
	 *  投中刷新，移除所有旧的消息投中条目
	 */
	private void removeOldMessageCenterItem() {
		// Entries whose type is exactly "message_center" are collected first and removed in one
		// step after the loop, since removing inside the for-each would throw
		// ConcurrentModificationException.
		if (mChatListData != null && mChatListData.size() > 0) {
			List<ChatListModel> removeModels = new ArrayList<>();
			synchronized (mChatListData) {
				for (ChatListModel model : mChatListData) {
					if (model != null) {
						// 消息投中信息
						if ("message_center".equals(model.getType())) {
							removeModels.add(model);
							logger.d(ChatListPresenter.class.getSimpleName(), "removeOldMessageCenterItem : " + model.getPartnerId());
						}
					}
				}

				if (removeModels != null && removeModels.size() > 0) {
					mChatListData.removeAll(removeModels);
				}
			}
		}
	}

	/**
	 * 获取聊天会话列表
	 * 获取本地会话后 从服务器获取多可能存在的更新数据
	 */
	private void getConversations() {
		// The database page load and the online sync are started in this order and each merges its
		// own results into the same list, refreshing the view and hiding the dialog on its own.
		getDBCov();
		getOnlineCov();
	}

	/**
	 * The footer shows loading until the first page returns; the page asks for DEFAULT_LOAD_LIMIT
	 * conversations with their latest message.
	 */
	private void getDBCov() {
		// 底部显示加载更多
		mView.refreshFooter(true);

		ThreadUtil.getCovWork(new Runnable() {
			@Override
			public void run() {
				// 分页从db加载数据
				IMSDK.getService(IMConversationService.class).fetchConversationList(DEFAULT_LOAD_LIMIT, NEED_LATEST_MSG, new IMResultCallBack() {
					@Override
					public void onResult(ErrorCode code, Object result, Exception e) {
						handleConversations(code, (List<IMConversation>) result, e);
					}

					private void handleConversations(ErrorCode code, List<IMConversation> conversations, Exception e) {
						// 会话列表是否发生改变
						boolean isChanged = false;

						// 是否需要显示加载更多
						boolean needLoadMore = true;

						if (code == ErrorCode.SUCCESS) {
							// A full page means more may exist: 20 results keep the load-more
							// footer, 19 hide it. On failure needLoadMore stays true.
							needLoadMore = conversations != null && conversations.size() >= DEFAULT_LOAD_LIMIT;

							// 部分会话置顶场景置顶本地会话获取
							if (IMSDKConfig.isMainApp()) {
								// In the main app all pinned conversations are merged as well, so
								// they appear even when outside the first page; entries equal to
								// ones already listed are replaced, not added twice.
								List<IMConversation> topList = CTChatConversationDbStore.instance().getAllTopConversations();
								if (topList != null && topList.size() > 0) {
									isChanged = true;
									addConversationData(chatListModelChange(topList));
								}
							}

							// 添加数据
							if (conversations != null && conversations.size() > 0) {
								isChanged = true;
								addConversationData(chatListModelChange(conversations));
								logger.d(ChatListPresenter.class.getSimpleName(), "Database not empty + " + conversations.size());
							}
							// 查询所有有效未读数变化 更新订单入口未读数
							mView.getAllUnReadCount();
						}
						else if (code == ErrorCode.FAILED || code == ErrorCode.EXCEPTION) {
							// If the list holds nothing beyond message-center items (for example
							// size 2 with mMessageInfoSize 2), a failed page load falls back to
							// loadMoreConversations.
							if (mChatListData == null || mChatListData.size() <= mMessageInfoSize) {
								// 会话列表为空时，尝试加载更多
								loadMoreConversations();
							}
						}

						// 更新UI
						if (isChanged) {
							refreshUI();
						}

						////////////关闭刷新弹框////////////
						mView.refreshDialog(false, true);

						////////////关闭刷新动画/////////////
						mView.refreshFooter(needLoadMore);
					}
				});
			}
		});
	}

	/**
	 * Merges a non-empty server sync result the same way as the database load, pinned
	 * conversations included in the main app. Unlike getDBCov it leaves the footer alone, and an
	 * empty or failed result only hides the dialog.
	 */
	private void getOnlineCov() {
		IMConversationSyncManager.instance().syncAllConversationsInfoAndMessages(2, new IMResultCallBack() {
			@Override
			public void onResult(ErrorCode code, Object result, Exception e) {
				handleConversations(code, (List<IMConversation>) result, e);
			}

			private void handleConversations(ErrorCode code, List<IMConversation> conversations, Exception e) {
				// 会话列表是否发生改变
				boolean isChanged = false;

				if (code == ErrorCode.SUCCESS) {
					if (conversations != null && conversations.size() > 0) {
						isChanged = true;

						// 部分会话置顶场景置顶本地会话获取
						if (IMSDKConfig.isMainApp()) {
							List<IMConversation> topList = CTChatConversationDbStore.instance().getAllTopConversations();
							if (topList != null && topList.size() > 0) {
								addConversationData(chatListModelChange(topList));
							}
						}
						// 添加数据
						addConversationData(chatListModelChange(conversations));
						logger.d(ChatListPresenter.class.getSimpleName(), "Database not empty + " + conversations.size());
						// 查询所有有效未读数变化 更新订单入口未读数
						mView.getAllUnReadCount();
					}
				}

				// 更新UI
				if (isChanged) {
					refreshUI();
				}

				////////////关闭刷新弹框////////////
				mView.refreshDialog(false, true);
			}
		});
	}

	private void refreshConversations() {
		getConversations();
	}

	/**
	 * 加载更多
	 */
	private void loadMoreConversations() {

		// 目前db同步查询 一次性加载支持分页
		final int limit = getCount() + DEFAULT_LOAD_LIMIT;

		// The limit covers everything already shown plus one more page: 25 entries with 3
		// message-center items give getCount 22 and a limit of 42. The whole range is re-read with
		// the latest-message flag false and merged, so existing entries are replaced rather than
		// duplicated.
		ThreadUtil.getCovWork(new Runnable() {
			@Override
			public void run() {
				// 分页从db加载数据
				IMSDK.getService(IMConversationService.class).fetchConversationList(limit, false, new IMResultCallBack() {
					@Override
					public void onResult(ErrorCode code, Object result, Exception e) {
						handleConversations(code, (List<IMConversation>) result, e);
					}

					private void handleConversations(ErrorCode code, List<IMConversation> conversations, Exception e) {

						// On success the footer stays only when the result filled the whole limit,
						// since fewer rows mean the end was reached; on failure the footer is left
						// as it is.
						if (code == ErrorCode.SUCCESS) {
							if (conversations != null) {

								if (conversations.size() > 0) {
									// 添加数据
									addConversationData(chatListModelChange(conversations));

									// 刷新界面
									refreshUI();

									// 刷新op订单入口状态
									getAllOPSTatus();
								}
								logger.d(ChatListPresenter.class.getSimpleName(), "load more conservations! + " + conversations.size());
								// 查询所有有效未读数变化 更新订单入口未读数
								mView.getAllUnReadCount();
							}

							// 关闭刷新动画
							mView.refreshFooter(conversations != null && conversations.size() == limit);
						}

						logger.d(ChatListPresenter.class.getSimpleName(), "load more call back==========>" + code);
						if (code == ErrorCode.EXCEPTION && e != null) {
							logger.d(ChatListPresenter.class.getSimpleName(), "Exception " + e.getMessage());
						}
					}
				});
			}
		});
	}

	/**
	 * Walks the sorted list skipping null and message-center entries. Pinned entries set the time
	 * only while it is still 0, so the first pinned one counts; the first unpinned entry is
	 * compared and ends the loop. Example: pinned 500, pinned 900, unpinned 700 gives 500, then
	 * 700, returning "700". Unparsable times count as 0, and with no usable entry the result is
	 * "0".
	 */
	private String getLastActivityTime() {
		long lastTime = 0;

		if (null != mChatListData && mChatListData.size() > 0) {

			for (int i = 0, size = mChatListData.size(); i < size; i++) {
				ChatListModel chatListModel = mChatListData.get(i);
				if (chatListModel == null || "message_center".equalsIgnoreCase(chatListModel.getType())) {
					continue;
				}
				long activityTime = 0;
				try {
					activityTime = Long.parseLong(chatListModel.getLastActivityTime());
				}
				catch (NumberFormatException e) {
					e.printStackTrace();
				}
				// 如果顶置，则使用最近和顶置的比较
				if (chatListModel.isTop()) {
					if (lastTime == 0) {
						lastTime = activityTime;
					}
				}
				else {
					// 不顶置，则使用最后一个和这个比较
					if (activityTime > lastTime) {
						lastTime = activityTime;
					}
					break;
				}
			}
		}
		return String.valueOf(lastTime);
	}

	/**
	 * 获取实际会话列表的条目数
	 */
	private int getCount() {
		// Never below 0: 25 entries with mMessageInfoSize 3 give 22, and a list of 2 with 3
		// recorded gives 0.
		return mChatListData != null ? Math.max(mChatListData.size() - mMessageInfoSize, 0) : 0;
	}

	/**
	 * 添加或更新聊天列表记录
	 */
	private void addConversationData(List<ChatListModel> dataList) {
		// A null or empty list, which chatListModelChange returns for empty input, changes
		// nothing. After merging, the list is sorted and the last activity time saved, all while
		// holding the list lock.
		if (dataList != null && dataList.size() > 0) {

			// 添加数据
			synchronized (mChatListData) {
				for (final ChatListModel model : dataList) {
					if (model != null) {
						// 有数据更新
						int index = -1;
						logger.d(ChatListPresenter.class.getSimpleName(),
								"addConversationData in & conversaiotionId = "
										+ model.getPartnerId() + " & conversaiotion title = " + model.getTitle() + " & last message = "
										+ model.getMessage() + " & unReadCount = " + model.getUnReadCount());
						// An equal entry is replaced in place, and the new model takes over its op
						// status and category, because chatListModelChange never sets them and
						// refreshOPStatus fills them separately.
						if ((index = mChatListData.indexOf(model)) > -1) {
							model.setOpStatus(mChatListData.get(index).getOpStatus());
							model.setOpCategory(mChatListData.get(index).getOpCategory());
							mChatListData.set(index, model);
						}
						else {
							mChatListData.add(model);
						}
					}
				}

				// 数据排序
				sortListData();

				// 保存数据
				MessageCenterManager.saveCurrentActivityTime(getLastActivityTime());
				logger.d(ChatListPresenter.class.getSimpleName(), "save time");
			}
		}
	}

	/**
	 * 同步删除会话列表中的数据
	 */
	private void delConversationData(List<ChatListModel> dataList) {
		if (dataList != null && dataList.size() > 0) {

			// 删除数据
			synchronized (mChatListData) {
				for (final ChatListModel model : dataList) {
					// Models not in the list are skipped; each removed one also drops its partner
					// id from the pinned ids kept in Constants.
					if (mChatListData.contains(model)) {
						int index = mChatListData.indexOf(model);
						mChatListData.remove(index);
						Constants.removeTopConversationID(model.getPartnerId());
					}
				}
			}
		}
	}

	/**
	 * Runs only when the view wants op status; a successful non-null result updates matching
	 * entries, then the unread count.
	 */
	private void getAllOPSTatus() {

		if (mView.needOPStatus()) {
			IMKitServiceManager.getAllOPStatus(new IMResultCallBack() {
				@Override
				public void onResult(ErrorCode code, Object result, Exception e) {
					if (code == ErrorCode.SUCCESS) {
						ArrayList<ChatOPStatusModel> list = (ArrayList<ChatOPStatusModel>)result;
						if (null != list) {
							refreshOPStatus(list);
							// 获取订单入口状态 更新所有有效未读数
							mView.getAllUnReadCount();
						}
					}
				}
			});
		}
	}

	private void refreshOPStatus(List<ChatOPStatusModel> list) {

		if (mChatListData != null && mChatListData.size() > 0 && list != null && list.size() > 0) {
			synchronized (mChatListData) {
				for (ChatListModel chatListModel : mChatListData) {
					for (ChatOPStatusModel chatOPStatusModel: list) {
						// Entries are matched by partner id ignoring case, and an empty partner id
						// never matches. The view is refreshed after the lock is released, and
						// only when both lists are non-empty.
						if (null != chatListModel && null != chatOPStatusModel && !TextUtils.isEmpty(chatListModel.getPartnerId()) &&
								chatListModel.getPartnerId().equalsIgnoreCase(chatOPStatusModel.getPartnerID())) {
							chatListModel.setOpStatus(chatOPStatusModel.getStatus());
							chatListModel.setOpCategory(chatOPStatusModel.getCategory());
							logger.d("ChatListPresenter", "Get One OPStatus = " + chatOPStatusModel.getStatus().getStatus()
									+ ", category = " + chatOPStatusModel.getCategory().getName() + ", title = " + chatListModel.getTitle());
						}
					}
				}
			}

			refreshUI();
		}
	}

	/**
	 * 过滤sdk model数据并转化为view model数据
	 */
	protected List<ChatListModel> chatListModelChange(List<IMConversation> conversations) {
		// One view model is built per conversation the view's filter accepts; null or empty input
		// returns null, and an input fully filtered out returns an empty list.
		List<ChatListModel> models = null;

		if (conversations != null && conversations.size() > 0) {
			models = new ArrayList<>();
			for (IMConversation conversation : conversations) {
				if (mView.showAfterFilter(conversation)) {
					logger.d("chatListModelChange in & conversaiotionId = "
									+ conversation.getPartnerId() + " & conversaiotion title = " + conversation.getDisplayTitle()
									+ " & unread count  = " + conversation.getUnReadCount());

					//dataModel -> viewModel
					ChatListModel model = new ChatListModel();
					model.setUnReadCount(conversation.getUnReadCount());
					model.setType(conversation.getType());
					model.setOwnerId(conversation.getOwnerId());
					model.setPartnerId(conversation.getPartnerId());
					// An empty display title falls back to StringUtil.encryptUID of the partner
					// id.
					model.setTitle(TextUtils.isEmpty(conversation.getDisplayTitle()) ?
							StringUtil.encryptUID(conversation.getPartnerId()) : conversation.getDisplayTitle());
					model.setAvatarUrl(conversation.getAvatarUrl());
					model.setBlock(conversation.getIsBlock());
					model.setCreateTime(conversation.getCreateTime());
					// An empty or "0" last activity time falls back to the create time, so sorting
					// and getLastActivityTime still get a value.
					model.setLastActivityTime((!TextUtils.isEmpty(conversation.getLastActivityTime()) && !conversation.getLastActivityTime().equals("0")) ?
							conversation.getLastActivityTime() : conversation.getCreateTime());
					model.setConversationBizType(conversation.getBizType());

					// 只有主app需要置顶
					if (IMSDKConfig.isMainApp()) {
						// 是否置顶
						boolean isTop = false;
						// Pinning is read only in the main app: a non-empty top time marks the
						// model pinned and records its id in Constants.
						if (!TextUtils.isEmpty(conversation.getTopAtTime())) {
							isTop = true;
						}
						model.setTop(isTop);

						// 临时会话置顶数据
						if (isTop) {
							Constants.addTopConversationID(model.getPartnerId());
						}
					}

					// An unread count of 0 is replaced by the locally stored count for that
					// conversation.
					if (model.getUnReadCount() == 0) {
						// 对方没有给未读数，则从本地获取
						int unReadCount = IMSDK.getService(IMConversationService.class).unReadMessageCountInConversation(conversation.getPartnerId());
						model.setUnReadCount(unReadCount);

						logger.d("unreadcount in db = " + unReadCount);
					}

					// 会话列表消息内容处理
					IMMessage lastMessage = conversation.getChatMessage();
					logger.d("chatListModelChange in & lastmessage = " + lastMessage);
					// Without a message on the conversation, the newest stored message (one row)
					// is used; with none at all, message text and thread id stay unset.
					if (lastMessage == null) {
						List<IMMessage> dbMessags = IMSDK.getService(IMConversationService.class).messagesInConversation(conversation.getPartnerId(), null, 1);
						if (dbMessags != null && dbMessags.size() > 0) {
							lastMessage = dbMessags.get(0);
						}
						logger.d("chatListModelChange in read db and & lastmessage = " + lastMessage);
					}
					if (lastMessage != null) {
						IMTextMessage imTextMessage = ChatListUtil.appendMessage(model, lastMessage);
						if (imTextMessage != null) {
							logger.d("chatListModelChange in & lastmessage body = " + imTextMessage.getText());
							model.setMessage(imTextMessage.getText());
						}
						else {
							// When appendMessage yields no text message, the shown text is set to
							// empty.
							model.setMessage("");
							logger.d("chatListModelChange in & lastmessage body = null");
						}
						model.setThreadId(lastMessage.getThreadId() == null ? "" : lastMessage.getThreadId());
					}

					// nickname
					if (model.isNeedSender()) {
						String nickName = ChatListUtil.getNickName(conversation);
						model.setNickName(nickName);
					}

					// feed topic 话题名称
					String topicTitle = "";
					if (null != conversation.getMessageThreadInfo()) {
						topicTitle = conversation.getMessageThreadInfo().getSubject();
					}
					model.setThreadSubTitle(topicTitle);

					// feed guide url
					model.setThreadLinkUrl(Utils.getThreadUrl(conversation.getMessageThreadInfo()));

					logger.d("chatListModelChange out & conversaiotionId = "
									+ model.getPartnerId() + " & conversaiotion title = " + model.getTitle()
									+ " & last message = "
									+ model.getMessage());
					models.add(model);
				}
			}
		}

		return models;
	}

	@Override
	public void back(View view) {
		mView.back();
	}

	@Override
	public void topConversationChange(String partnerId, boolean isTop) {
		// 本地会话置顶数据操作
		String topAtTime = null;
		// Pinning stores the current time in milliseconds as the top time and records the id;
		// unpinning stores null and drops the id. The database is updated even when the list holds
		// no matching entry.
		if (isTop) {
			topAtTime = String.valueOf(System.currentTimeMillis());
			Constants.addTopConversationID(partnerId);
		}
		else {
			Constants.removeTopConversationID(partnerId);
		}
		CTChatConversationDbStore.instance().updateTopTimeForConversationId(partnerId, topAtTime);

		// 更新列表
		ChatListModel model = new ChatListModel();
		model.setPartnerId(partnerId);
		synchronized (mChatListData) {
			int index = mChatListData.indexOf(model);
			if (index > -1) {
				mChatListData.get(index).setTop(isTop);
				// 数据排序
				sortListData();

				// 刷新界面
				refreshUI();
			}
		}
	}

	private void sortListData() {
		if (mChatListData != null && mChatListData.size() > 1) {
			try {
				// Nulls are removed first because Collections.sort calls compareTo on the
				// elements; any exception from sorting is printed and not rethrown.
				while (mChatListData.contains(null)) {
					mChatListData.remove(null);
				}
				Collections.sort(mChatListData);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void refreshUI() {
		// Hands the shared list itself to the view, and is called from worker threads and
		// callbacks as well as the UI thread.
		mView.refreshChatList(mChatListData, true);
	}

	@Override
	public void onConversationChanged(final List<IMConversation> conversations) {
		// Conversion and merge run on the conversation worker; unread counts update only when the
		// sync status is 1, and the dialog is hidden after every change.
		ThreadUtil.getCovWork(new Runnable() {
			@Override
			public void run() {
				addConversationData(chatListModelChange(conversations));
				refreshUI();

				if (IMSDK.getService(IMConversationService.class).getSyncStatus() == 1) {
					// 查询所有有效未读数变化 更新订单入口未读数, 数据同步结束后再更新
					mView.getAllUnReadCount();
				}
				mView.refreshDialog(false, true);
			}
		});
	}

	@Override
	public void onConversationRemove(String conversationId, IMResultCallBack.ErrorCode errorCode) {
		// 更新列表
		if (errorCode == IMResultCallBack.ErrorCode.SUCCESS) {
			// Only a successful removal is forwarded to the view, by conversation id; the
			// presenter's own list is not changed here.
			mView.onDeleteConversation(conversationId);
		}
	}

	@Override
	public void onConversationSyncStatusChange(int status, boolean hasMore) {
		logger.d("status = " + status);

		// 更新title同步状态
		mView.refreshTitleSyncStatus(status);

		// 刷新op订单入口状态
		if (status == 1) {
			// A status of 1, the same value onConversationChanged checks before updating unread
			// counts, triggers a fetch of all op statuses.
			getAllOPSTatus();
		}
	}

	@Override
	public void clean () {
		// Unregisters with the key used in the constructor and clears every pinned conversation id
		// kept in Constants.
		IMSDK.getService(IMConversationService.class).removeConversationListener(this, "chat_list_key");
		Constants.clearAllTops();
	}
}
