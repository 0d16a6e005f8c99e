/*
 * Abstract binder callback: subclasses supply the success, failure and status-change handlers, and
 * extending ICallBack.Stub lets an instance cross processes.
 */
package com.ctrip.im.callback;

import com.ctrip.im.service.aidl.ICallBack;

public abstract class LoginCallBack extends ICallBack.Stub {

    /**
     * 登录成功回调函数
     */
    @Override
    public abstract void onSuccess();

    /**
     * 登录失败回调函数
     * @param errorMsg 描述错误的字符串
     */
    @Override
    public abstract void onFailure(String errorMsg);

    /**
     * 状态变更回调
     */
    @Override
    public abstract void onStatusChanged();

}
