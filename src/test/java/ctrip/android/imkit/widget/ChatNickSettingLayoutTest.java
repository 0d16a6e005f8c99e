package ctrip.android.imkit.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.Arrays;

import ctrip.android.chat.ChatTestSupport;
import ctrip.android.imkit.R;

/**
 * The nickname guide over the chat list: it offers the recommended nicknames one after the other,
 * and once the user closes it, it is not offered to that user again.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ChatNickSettingLayoutTest {

    @Test
    public void guideOffersTheRecommendedNicksAndStaysClosedOnceClosed() throws Exception {
        Application app = ChatTestSupport.startSignedIn(ChatTestSupport.USER);
        assertTrue(ChatNickSettingLayout.needShow());

        ChatNickSettingLayout guide = (ChatNickSettingLayout) LayoutInflater.from(app)
                .inflate(R.layout.imkit_chat_list_nick_guide, null);
        assertEquals(View.GONE, guide.getVisibility());
        assertFalse(guide.back());

        guide.showNickGuideUI(Arrays.asList("Blue Whale", "Red Fox"));
        EditText edit = guide.findViewById(R.id.nick_guide_edit);
        assertEquals(View.VISIBLE, guide.getVisibility());
        assertEquals("Blue Whale", edit.getText().toString());

        guide.findViewById(R.id.nick_guide_change).performClick();
        assertEquals("Red Fox", edit.getText().toString());
        guide.findViewById(R.id.nick_guide_change).performClick();
        assertEquals("Blue Whale", edit.getText().toString());

        // back closes the guide first, and it is not offered again
        assertTrue(guide.back());
        assertEquals(View.GONE, guide.getVisibility());
        assertFalse(ChatNickSettingLayout.needShow());
    }
}
