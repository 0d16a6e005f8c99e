/*
 * Holds a tip line, its detail text and a sequence number, and sorts tips by ascending sequence.
 */
package ctrip.android.imkit.viewmodel;

/**
 * 用车消息中的温馨提示数据
 */
public class CarTipModel implements Comparable {

	/**
	 * 用车消息中的温馨提示内容
	 */
	public String tip;
	/**
	 * 温馨提示描述内容
	 */
	public String detail;
	/**
	 * 规则在整体列表中的排序，默认-1
	 */
	public int sequence = -1;

	public CarTipModel() {
	
	}
	
	public CarTipModel(String tip, String detail) {
		this.tip = tip;
		this.detail = detail;
	}
	
	public CarTipModel(String tip, String detail, int sequence) {
		this.tip = tip;
		this.detail = detail;
		this.sequence = sequence;
	}
	
	/**
	 * Orders by sequence only: the lower value sorts first, so the default -1 precedes 0. Null,
	 * itself, other types and equal sequences give 0; for example, 2 against 5 gives -1.
	 */
	@Override
	public int compareTo(Object another) {
		int result = 0;
		if (this == another)
			return result;

		if (another == null)
			return result;

		if (another instanceof CarTipModel) {
			CarTipModel compareModel = (CarTipModel)another;
			if (compareModel.sequence < this.sequence)
				result = 1;
			else if (compareModel.sequence > this.sequence)
				result = -1;
		}
		return result;
	}
}
