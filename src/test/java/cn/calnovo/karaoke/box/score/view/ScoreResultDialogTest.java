/*
 * Shows ScoreResultDialog on a bare Activity with a hand-made EventScoreResult, then checks the
 * three text lines it fills and that the replay button both calls the listener's onReplay and
 * dismisses the dialog. The main looper is idled after showing and after clicking, because the
 * test runs in paused looper mode and posted work would otherwise not run.
 */
package cn.calnovo.karaoke.box.score.view;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import cn.calnovo.karaoke.box.model.event.EventScoreResult;
import cn.calnovo.karaoke.box.open.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ScoreResultDialogTest {
    /**
     * The result dialog shows grade, total and combo, and replay closes it and asks for the song again.
     * No class in the tree makes a score (nothing posts EventScore/EventScoreResult), so it is shown here directly.
     */
    @Test
    public void showsGradeTotalAndComboAndReplays() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScoreResultDialog dialog = new ScoreResultDialog(activity);
        // A one-element array lets the anonymous listener record the call, since a captured local
        // must be effectively final.
        boolean[] replay = new boolean[1];
        dialog.setListener(new ScoreResultDialog.ScoreResultListener() {
            @Override
            public void onReplay() {
                replay[0] = true;
            }

            @Override
            public void onClose() {
            }
        });
        dialog.showResult(new EventScoreResult(1850.6, 12, 20, "SS", "100001"));
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals("SS - Excellent", ((TextView) dialog.findViewById(R.id.tv_grade_comment)).getText().toString());
        // The total 1850.6 shows as 1850, so it is cut to a whole number rather than rounded,
        // which would give 1851.
        assertEquals("Score: 1850", ((TextView) dialog.findViewById(R.id.tv_total_score)).getText().toString());
        assertEquals("Max combo: 12", ((TextView) dialog.findViewById(R.id.tv_max_combo)).getText().toString());
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_replay).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(replay[0]);
        assertFalse(dialog.isShowing());
    }
}
