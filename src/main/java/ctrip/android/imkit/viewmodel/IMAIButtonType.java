/*
 * Enum of two button kinds, each carrying a fixed string code that getCode returns.
 */
package ctrip.android.imkit.viewmodel;

public enum IMAIButtonType {
	VAC_QUESTION("vacationCustomizer"), // 提问
	ORDER_CHOOSE("orderCard"); // 订单列表

	private String code;

	private IMAIButtonType(String c) {
		this.code = c;
	}

	public String getCode() {
		return code;
	}
}
