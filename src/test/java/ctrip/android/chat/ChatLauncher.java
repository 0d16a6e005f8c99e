package ctrip.android.chat;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import ctrip.android.bus.Bus;
import ctrip.android.imkit.ChatActivity;
import ctrip.android.imkit.LoadingDialogActivity;
import ctrip.android.imkit.manager.IMPlusManager;
import ctrip.android.imlib.sdk.constant.ConversationType;
import imserver.AiApi;
import imserver.IMServer;
import imserver.ImStore;

/**
 * The README's start command: {@code mvn -q test -Dtest=ChatLauncher [-Dpage=...] [-Duser=user01]}.
 * It does the host's part: starts the IM server stand-in (users user01 and user02, group group01, a few messages),
 * signs the user in through the sign-in stand-in, runs the app under Robolectric (the Application from the manifest
 * starts the module), opens a page and prints the texts the screen shows.
 * Pages: {@code chatlist} (default, through "imkit/chatlist"), {@code share} ("imkit/goShareListPage"),
 * {@code chat:<uid>[:<bizType>]} and {@code group:<gid>[:<bizType>]} (a chat, through ChatActivity.startChatDetail),
 * {@code ai:<bizType>} (an AI / customer-service chat, through IMPlusManager.startChatFromBusinessJob).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ChatLauncher {

    @Test
    public void launch() throws Exception {
        String page = System.getProperty("page", "chatlist");
        String user = System.getProperty("user", ChatTestSupport.USER);

        IMServer server = ChatTestSupport.server();
        String partner = ChatTestSupport.USER.equals(user) ? ChatTestSupport.PARTNER : ChatTestSupport.USER;
        server.sendMessage(partner, user, false, ImStore.TEXT, "Hi, are we still meeting tomorrow?");
        server.sendMessage(user, partner, false, ImStore.TEXT, "Yes, at ten.");
        server.sendMessage(partner, ChatTestSupport.GROUP, true, ImStore.TEXT, "Welcome to the group!");
        System.out.println("IM server " + server.url() + ", XMPP " + server.xmppHost() + ":" + server.xmppPort());

        Application app = ChatTestSupport.startSignedIn(user);
        System.out.println("signed in as " + user + "; opening " + page);

        String[] parts = page.split(":");
        if ("chatlist".equals(parts[0])) {
            Bus.callData(app, "imkit/chatlist");
        } else if ("share".equals(parts[0])) {
            Bus.callData(app, "imkit/goShareListPage");
        } else if ("chat".equals(parts[0]) || "group".equals(parts[0])) {
            int bizType = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
            ChatActivity.startChatDetail(app, parts[1], bizType,
                    "chat".equals(parts[0]) ? ConversationType.CHAT : ConversationType.GROUP_CHAT);
        } else if ("ai".equals(parts[0])) {
            // a customer-service chat of a business type, started as a business page starts it; the robot knows two questions
            AiApi.Ai ai = AiApi.of(server);
            ai.addQuestion(Integer.parseInt(parts[1]), "How do I change my booking?", "Open the order and tap Change.");
            ai.addQuestion(Integer.parseInt(parts[1]), "How do I get a refund?", "Refunds reach your card within 7 days.");
            JSONObject params = new JSONObject();
            params.put("bizType", parts[1]);
            params.put("pageId", "launcher");
            IMPlusManager.startChatFromBusinessJob(app, params, null);
        } else {
            throw new IllegalArgumentException("unknown page " + page + " (chatlist, share, chat:<uid>, group:<gid>, ai:<bizType>)");
        }

        // the page opened (a loading screen that comes first is passed over)
        final Intent[] opened = new Intent[1];
        ChatTestSupport.waitFor("the page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent next = shadowOf(app).getNextStartedActivity();
                if (next != null && !LoadingDialogActivity.class.getName().equals(next.getComponent().getClassName())) {
                    opened[0] = next;
                }
                return opened[0] != null;
            }
        });
        Intent intent = opened[0];
        assertNotNull("the page was not opened", intent);
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }

        System.out.println("=== " + activity.getClass().getSimpleName() + " ===");
        print(activity.getWindow().getDecorView(), 0);
    }

    /** Prints the text of every shown TextView (buttons and edit fields included), indented by depth. */
    private static void print(View view, int depth) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text == null || text.length() == 0) {
                text = ((TextView) view).getHint();
            }
            if (text != null && text.toString().trim().length() > 0) {
                System.out.println(indent(depth) + text.toString().trim().replace("\n", " / "));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), depth + 1);
            }
        }
    }

    private static String indent(int depth) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < depth; i++) {
            s.append(' ');
        }
        return s.toString();
    }
}
