/*
 * Where the chat list is hosted; TAB changes status-bar handling.
 */
package ctrip.android.imkit.listv3;

public enum ListSource {
    COMMON,
    TAB// 标签页模式下单独处理状态栏
}
