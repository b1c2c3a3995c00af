package cn.calnovo.karaoke.box.utils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.calnovo.karaoke.box.LocalBackend;
import cn.calnovo.karaoke.box.model.net.ConfigBean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The free-song quota that gates ordering for non-members. */
@RunWith(RobolectricTestRunner.class)
public class NumberLimitManagerTest {
    @BeforeClass
    public static void server() throws Exception {
        LocalBackend.start(); // each counted song is reported to the server
    }

    private static ConfigBean.NumberLimit limit(int type, int total, int current, String served) {
        ConfigBean.NumberLimit limit = new ConfigBean.NumberLimit();
        limit.isOpen = true;
        limit.type = type;
        limit.total = total;
        limit.current = current;
        limit.currentSerialNo = served;
        return limit;
    }

    @Test
    public void quotaCountsDistinctSongsOrPlaysAndClosesAtTheTotal() throws Exception {
        java.lang.reflect.Field instance = NumberLimitManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null); // the sandbox keeps singletons across test classes: start from a new quota
        NumberLimitManager quota = NumberLimitManager.getInstance();

        // type 2: distinct songs; those the server already counted stay free to order again
        quota.setNumberLimit(limit(2, 2, 1, "S1"));
        assertTrue(quota.canOrder("S2"));
        quota.addOrdered("S2");
        assertEquals(0, quota.getRemaining());
        assertFalse(quota.canOrder("S3"));
        assertTrue(quota.canOrder("S1"));
        assertTrue(quota.isFree("S2"));

        // type 1: every order counts, on top of what the server says was used
        quota.setNumberLimit(limit(1, 3, 1, null));
        assertEquals(2, quota.getRemaining());
        quota.addOrdered("S4");
        quota.addOrdered("S4");
        assertEquals(0, quota.getRemaining());
        assertFalse(quota.canOrder("S4"));

        // a closed limit gates nothing
        ConfigBean.NumberLimit closed = limit(1, 0, 0, null);
        closed.isOpen = false;
        quota.setNumberLimit(closed);
        assertFalse(quota.isEnabled());
        assertEquals(Integer.MAX_VALUE, quota.getRemaining());
    }
}
