/*
 * Declares a generic chat callback interface whose only shown member is an enum of result codes,
 * each pairing a number with a message.
 */
package ctrip.android.chat.callback;

/**
 * 回调标准接口
 * 
 * @param <T>
 *            回调结果范型
 */
public interface CTChatCallBack<T> {
	public static enum ErrorCode {
		/**
		 * EXCEPTION is the only negative code (-1), which sets it apart from FAILED (1) and
		 * SUCCESS (0).
		 */
		SUCCESS(0, "Success."), FAILED(1, "Failed."), EXCEPTION(-1, "Exception");
		private int value;
		private String message;

		ErrorCode(int value, String message) {
			this.value = value;
			this.message = message;
		}

		public int getValue() {
			return this.value;
		}

		public String getMessage() {
			return this.message;
		}
	}
}
