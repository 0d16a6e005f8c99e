package ctrip.android.imkit.fragment;

import ctrip.android.imkit.listv2.ChatListFragmentV2;

// 聊天列表
public class ChatListFragment extends ChatListFragmentV2 {
}
