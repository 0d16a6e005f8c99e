package ctrip.android.imkit.fragment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import ctrip.android.imkit.ChatActivity;

/**
 * Drives the pages of the settings and share tests: opens a ChatActivity intent, lets the main looper and its clock run
 * while the SDK works against the IM server stand-in, and reads what the screen shows.
 */
final class Pages {

    private static final List<ActivityController<ChatActivity>> opened = new ArrayList<>();

    private Pages() {
    }

    /** Builds the activity the app asked to start and lets its first page load. */
    static ChatActivity open(Intent intent) throws Exception {
        assertNotNull("no page was started", intent);
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        opened.add(controller);
        idle(2000);
        return controller.get();
    }

    /** Destroys the pages a test opened, so that their fragments leave the event bus before the next test. */
    static void closeAll() {
        for (ActivityController<ChatActivity> controller : opened) {
            if (!controller.get().isDestroyed()) {
                try {
                    controller.pause().stop().destroy();
                } catch (IllegalStateException finishedAlready) {
                    // a page that finished itself (the share page) has left its lifecycle already
                }
            }
        }
        opened.clear();
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper, its clock moving on with the real time, for {@code ms} milliseconds. */
    static void idle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }

    /** Runs the main looper until {@code condition} holds, failing after ten seconds. */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle(100);
        }
    }

    /** A view of the page on top (the activity's current fragment). */
    @SuppressWarnings("unchecked")
    static <T extends View> T view(ChatActivity activity, int id) {
        View view = activity.getCurrentFragment().getView().findViewById(id);
        assertNotNull("no view " + id + " on " + activity.getCurrentFragment(), view);
        return (T) view;
    }

    /** The texts the shown views of {@code root} hold, in screen order. */
    static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
            out.add(((TextView) view).getText().toString().trim());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The shown text view of {@code root} that reads {@code text}. */
    static TextView withText(View root, String text) {
        TextView found = find(root, text);
        assertNotNull("\"" + text + "\" is not shown in " + texts(root), found);
        return found;
    }

    private static TextView find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
