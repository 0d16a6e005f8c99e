/*
 * Base for the IM managers: it holds a context that defaults to the application context and
 * declares doOnStart and reset, which the login manager calls at login and logout.
 */
package ctrip.android.imlib.sdk.manager;

import android.content.Context;

import ctrip.android.imlib.sdk.utils.BaseContextUtil;

public abstract class IMManager {

    //默认使用config里面的上下文。
    protected Context ctx = BaseContextUtil.getApplicationContext();


    public void setContext(Context context) {
        if (context == null) {
            throw new RuntimeException("context is null");
        }
        this.ctx = context;
    }

    public void onStartIMManager(Context context) {
        setContext(context);
    }

    /**
     * 各个manager的初始化
     */
    public abstract void doOnStart();

    public abstract void reset();
}
