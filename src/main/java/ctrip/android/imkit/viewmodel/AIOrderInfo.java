/*
 * Plain data holder for an order summary: descriptions, price, status, extra info and order ID.
 */
package ctrip.android.imkit.viewmodel;

public class AIOrderInfo {
  public String title;
  public String desp1;
  public String desp2;
  public String price;
  public String status;
  public String msgInfo;
  public String extInfo;
  public String orderID;
}
