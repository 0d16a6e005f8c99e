/*
 * Holds only the integer request code, so receivers branch on its value.
 */
package ctrip.android.imkit.viewmodel.events;

/**
 * 相册，相机，文件权限请求回调
 */
public class ActionPermissionRequestEvent {
    public int requestCode;

    public ActionPermissionRequestEvent(int requestCode) {
        this.requestCode = requestCode;
    }
}
