/*
 * Pairs a list of chat list models with one service message group.
 */
package ctrip.android.imkit.messagecenter.v3.model;

import ctrip.android.imkit.viewmodel.ChatListModel;

import java.util.List;

public class NotifyInfo {

    public List<ChatListModel> nonServiceList;

    public ServiceMessage serviceMessage;

}
