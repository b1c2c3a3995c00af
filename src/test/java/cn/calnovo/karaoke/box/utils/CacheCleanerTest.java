/*
 * Runs CacheCleaner.scheduleCleanup through three cases by setting the stored last-clean time and
 * the free space Robolectric reports for the storage root. A leftover update file is the marker:
 * if it still exists after a run, nothing was cleaned. The checks wait in real time, by sleeping
 * and polling, rather than by idling the main looper.
 */
package cn.calnovo.karaoke.box.utils;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.function.BooleanSupplier;

import cn.calnovo.karaoke.box.consts.Preference;
import cn.calnovo.karaoke.box.storage.PreferenceStore;

import com.calnovo.sdk.util.StorageUtil2;

import static org.junit.Assert.assertTrue;

/** The caches are cleaned ten days after the last cleaning, or sooner when less than 512 MB is free. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class CacheCleanerTest {
    /**
     * One day in milliseconds: 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void cleansAfterTenDaysOrWhenSpaceRunsLow() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String root = StorageUtil2.getStorageDir(context);
        File update = new File(root + "/CalnovoBox/update/old.apk");

        // Cleaned two days ago, 4 GB free: kept.
        free(root, 4096);
        File kept = leave(update, System.currentTimeMillis() - 2 * DAY);
        CacheCleaner.scheduleCleanup(context);
        // Nothing happens in this case, so there is no change to wait for; a fixed half second is
        // allowed before looking.
        Thread.sleep(500);
        assertTrue(kept.exists());

        // Eleven days ago: cleaned, and the time of this cleaning stored.
        leave(update, System.currentTimeMillis() - 11 * DAY);
        CacheCleaner.scheduleCleanup(context);
        assertTrue(within(() -> !update.exists()));
        // The stored time must now be within the last day, whereas the value written just before
        // was eleven days old.
        assertTrue(within(() -> lastClean() >= System.currentTimeMillis() - DAY));

        // Cleaned just now, but only 100 MB free: cleaned again.
        free(root, 100);
        // With the last cleaning set to now, the ten-day rule alone would keep the file, so only
        // the low free space can make it go.
        leave(update, System.currentTimeMillis());
        CacheCleaner.scheduleCleanup(context);
        assertTrue(within(() -> !update.exists()));
    }

    private static File leave(File file, long lastClean) throws Exception {
        file.getParentFile().mkdirs();
        file.createNewFile();
        PreferenceStore.getInstance().putString(Preference.CLEAN_LAST_TIME, String.valueOf(lastClean));
        return file;
    }

    private static void free(String path, long megabytes) {
        // ShadowStatFs uses 4096-byte blocks, so 2,097,152 blocks make 8 GB in total, and
        // megabytes times 256 blocks give that many MB free and available. For example, 100 MB is
        // 25,600 blocks.
        ShadowStatFs.registerStats(path, (int) (8 * 1024 * 1024 / 4), (int) (megabytes * 256), (int) (megabytes * 256));
    }

    private static long lastClean() {
        // A missing preference parses as "0", which reads as never cleaned.
        return Long.parseLong(PreferenceStore.getInstance().getString(Preference.CLEAN_LAST_TIME, "0"));
    }

    private static boolean within(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times at 20 ms, about two seconds, then checks once more so that the
        // result is the final state.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(20);
        return condition.getAsBoolean();
    }
}
