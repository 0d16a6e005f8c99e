package ctrip.android.imkit.manager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ctrip.android.imlib.sdk.utils.BaseContextUtil;

/**
 * When the group chat shows its notice bar: for a notice not seen before, and again until the
 * user closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatGroupManagerTest {

    @Before
    public void setUp() {
        BaseContextUtil.setAppContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void noticeShowsUntilClosedAndAgainWhenItChanges() {
        ChatGroupManager manager = ChatGroupManager.instance();

        assertTrue(manager.needShowGroupNotice("group01", "Meet at 9"));
        assertTrue(manager.needShowGroupNotice("group01", "Meet at 9"));

        // the bar's close button stores the notice as closed
        manager.saveGroupNotice("group01", "Meet at 9", true);
        assertFalse(manager.needShowGroupNotice("group01", "Meet at 9"));
        // another group keeps its own state
        assertTrue(manager.needShowGroupNotice("group02", "Meet at 9"));

        // a changed notice shows, and keeps showing until it is closed in turn
        assertTrue(manager.needShowGroupNotice("group01", "Meet at 10"));
        assertTrue(manager.needShowGroupNotice("group01", "Meet at 10"));
    }
}
