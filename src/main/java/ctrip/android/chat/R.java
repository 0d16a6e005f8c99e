package ctrip.android.chat;

public final class R {
}
