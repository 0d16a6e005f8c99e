package ctrip.android.imkit.viewmodel;

/**
 * Plain data holder; every field is public and set directly.
 */
public class IMLocationParams {

	public double lat; // 	纬度
	public double lng;//		经度
	public String address;// 具体地址
	public String city;//		城市
	public String country;// 国家
	public String thumburl; //地图图片url
	public String poiname;//位置名称
}
