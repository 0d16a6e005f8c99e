/*
 * Defines integer codes for chat input status, read receipts and file transfer state, with
 * source-only IntDef annotations that let lint check which group an int parameter belongs to.
 */
package ctrip.android.imlib;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CTChatGlobalDefs {

	public static final int INACTIVE = 0;// 用户刚成功登陆一个聊天室，默认状态
	public static final int JOININ = 1;// 发言状态
	public static final int TYPING = 2;// 正在输入状态
	public static final int PAUSED = 3;
	public static final int GONE = 4;
	/**
	 * Same value as TYPING; the two belong to different IntDef groups, so the number alone doesn't
	 * tell them apart.
	 */
	public static final int RECEIPT_READED = 2;

	@IntDef(value = { INACTIVE, JOININ, TYPING, PAUSED, GONE })
	@Retention(RetentionPolicy.SOURCE)
	public @interface CTChatInputStatus {
	}

	@IntDef(value = { RECEIPT_READED })
	@Retention(RetentionPolicy.SOURCE)
	public @interface CTChatReceiptsStatus {

	}

	/**
	 * 文件传输状态
	 */
	public static final int TRANSFER_START = 5;
	/**
	 * Transfer codes continue from 5, after the input status codes 0 to 4.
	 */
	public static final int TRANSFER_CANCEL = 6;
	public static final int TRANSFER_FINISH = 7;

	@IntDef(value = { TRANSFER_START, TRANSFER_CANCEL, TRANSFER_FINISH })
	@Retention(RetentionPolicy.SOURCE)
	public @interface CTChatTransferStatus {

	}


}
