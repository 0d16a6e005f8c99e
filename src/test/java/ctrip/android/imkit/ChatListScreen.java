package ctrip.android.imkit;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import ctrip.android.bus.Bus;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;

/**
 * The chat list screen as the tests see it: opened from the start ("imkit/chatlist" through the Bus), its rows read
 * back from the views the item binders fill.
 */
public final class ChatListScreen {

    /** One shown row: title, last message, time text, and the unread badge ("" when it is hidden). */
    public static final class Row {
        public final View view;
        public final String title, message, time, unread;

        Row(View view) {
            this.view = view;
            this.title = text(view, R.id.contact_name);
            this.message = text(view, R.id.contact_last_msg);
            this.time = text(view, R.id.chat_contact_timestamp);
            this.unread = text(view, R.id.contact_unread_cnt);
        }

        @Override
        public String toString() {
            return title + "|" + message + "|" + time + "|" + unread;
        }
    }

    private ChatListScreen() {
    }

    /**
     * Opens the list through the bus, as the app does; {@code newList} is the host's switch between the first
     * (BizChatListFragmentV2) and the second (BizChatListFragmentV3) list.
     */
    public static Activity open(Application app, boolean newList) throws Exception {
        app.getSharedPreferences("ctrip_message_center", Context.MODE_PRIVATE).edit().putBoolean("im_new_list", newList).commit();
        Bus.callData(app, "imkit/chatlist");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("imkit/chatlist opened no page", intent);
        return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    }

    /**
     * Runs the main looper, its clock going on with the real time (views post delayed work), until {@code condition}
     * holds, failing after 20 seconds.
     */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper for {@code millis} of real time, its clock going on with it. */
    public static void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }

    /** Waits until the list shows a row for each of {@code titles}. */
    public static void waitForRows(final Activity activity, final String... titles) throws Exception {
        waitFor("the rows " + java.util.Arrays.toString(titles), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (String title : titles) {
                    if (row(activity, title) == null) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    /** The shown rows of the conversation list, top to bottom. */
    public static List<Row> rows(Activity activity) {
        List<Row> rows = new ArrayList<>();
        ViewGroup list = (ViewGroup) activity.findViewById(R.id.tv_msg_list);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child.findViewById(R.id.contact_name) != null) {
                rows.add(new Row(child));
            }
        }
        return rows;
    }

    public static Row row(Activity activity, String title) {
        for (Row row : rows(activity)) {
            if (row.title.equals(title)) {
                return row;
            }
        }
        return null;
    }

    public static List<String> titles(Activity activity) {
        List<String> titles = new ArrayList<>();
        for (Row row : rows(activity)) {
            titles.add(row.title);
        }
        return titles;
    }

    /** The page title, which carries the unread count, e.g. "消息(3)". */
    public static String pageTitle(Activity activity) {
        return text(activity.findViewById(R.id.page_title), R.id.title_text);
    }

    /** The unread count that the chat module reports to the host through the bus ("chat/get_all_unread_message_count"). */
    public static int busUnreadCount(Context context) {
        final int[] count = {-1};
        Bus.callData(context, "chat/get_all_unread_message_count", "", new IMResultCallBack() {
            @Override
            public void onResult(ErrorCode errorCode, Object result, Exception e) {
                count[0] = errorCode == ErrorCode.SUCCESS ? (Integer) result : -1;
            }
        });
        return count[0];
    }

    /** How the list shows a time of today. */
    public static String clock(long time) {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(time));
    }

    /** The first shown TextView under {@code root} with this text, or null. */
    public static TextView findText(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String text(View parent, int id) {
        View view = parent == null ? null : parent.findViewById(id);
        return view instanceof TextView && view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }
}
