/*
 * Login credentials and profile, passed between components as a Parcelable or Serializable value.
 * The account is lowercased when it is stored and again when it is read, while uidForDB keeps the
 * uid as given. For example, uid "UserA" gives account "usera" and uidForDB "UserA". valid()
 * accepts the object only when both the account and the token are non-empty.
 */
package ctrip.android.imlib.sdk.login;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import ctrip.android.imlib.sdk.db.util.CTChatLogger;
import ctrip.android.imlib.sdk.utils.StringUtil;

import java.io.Serializable;

/**
 * 登录信息
 */
public class IMLoginInfo implements Parcelable,Serializable{

  private String account;
  
  private String uidForDB;
  
  private String token;
  
  private String appKey;
  
  private String avatar;
  
  private String nickName;
  
  private CTChatLogger logger=CTChatLogger.getLogger(IMLoginInfo.class);
  
  public String getUidForDB() {
    return uidForDB;
  }

  public String getAccount() {
    // The value is lowercased again on read, which also covers an account restored from a Parcel.
    return StringUtil.toLowerCase(account);
  }
  
  public String getToken(){
    return token;
  }
  
  public String getAppKey(){
    return appKey;
  }
  
  public void setAvatar(String avatar){
    this.avatar=avatar;
  }
  
  public String getAvatar(){
    return avatar;
  }
  
  public void setNickName(String nickName){
    this.nickName=nickName;
  }
  
  public String getNickName(){
    return nickName;
  }
  
  public boolean valid(){
    logger.d("account = "+account +" \uff0ctoken = "+(TextUtils.isEmpty(token)?token:"***") );
    // Both values must be non-null and non-empty. An appKey, avatar or nickName is not required.
    boolean result= !TextUtils.isEmpty(account) && !TextUtils.isEmpty(token);
    logger.d("valid logininfo and result = "+result);
    return result;
  }
  
  public IMLoginInfo(String uid,String token){
    // A null uid stays null here, so valid() rejects it. Any other uid is stored lowercased, while
    // the next line keeps its original case for the database key.
    this.account=uid==null?null:StringUtil.toLowerCase(uid);
    this.uidForDB=uid;
    this.token=token;
  }
  
  public IMLoginInfo(String uid,String token,String appKey){
    this(uid, token);
    this.appKey=appKey;
  }
  
  /**
   * The read order must match writeToParcel exactly: account, token, appKey, avatar, nickName,
   * uidForDB.
   */
  protected IMLoginInfo(Parcel in) {
    account = in.readString();
    token = in.readString();
    appKey = in.readString();
    avatar = in.readString();
    nickName = in.readString();
    uidForDB = in.readString();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(account);
    dest.writeString(token);
    dest.writeString(appKey);
    dest.writeString(avatar);
    dest.writeString(nickName);
    dest.writeString(uidForDB);
  }

  @Override
  public int describeContents() {
    // No file descriptors are written, so there are no special contents to flag.
    return 0;
  }

  public static final Creator<IMLoginInfo> CREATOR = new Creator<IMLoginInfo>() {
    @Override
    public IMLoginInfo createFromParcel(Parcel source) {
      return new IMLoginInfo(source);
    }

    @Override
    public IMLoginInfo[] newArray(int size) {
      return new IMLoginInfo[size];
    }
  };
}
