/*
 * Builds a vertical layout in code with a title and a SeekBar. The bar's maximum is STEPS.length -
 * 1, so each progress value indexes STEPS directly. The starting step is the one whose value
 * equals the stored "PITCH" string; when none matches, the bar starts at the middle. Only moves by
 * the user apply the pitch to PlayerManager and store it. onShow and onKey do nothing.
 */
package cn.calnovo.karaoke.box.dialog.contenter.impl;

import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.player.core.PlayerManager;
import cn.calnovo.karaoke.box.storage.PreferenceStore;

import com.calnovo.ui.dialog.DialogHolder;

import me.jessyan.autosize.utils.AutoSizeUtils;

/**
 * The player bar's pitch dialog: the pitch slider alone, steps 0..10 with the pitch factors of
 * ModulationSeekBarListener, starting at the stored pitch.
 */
public class PitchContenter extends DialogHolder<Object> {
    /**
     * Eleven factors, with index 5 (1f) as the unchanged pitch that the bar falls back to.
     */
    private static final float[] STEPS = {0.7f, 0.74f, 0.79f, 0.85f, 0.92f, 1f, 1.1f, 1.19f, 1.27f, 1.34f, 1.4f};

    @Override
    public View createView(Context context, ViewGroup parent) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setMinimumWidth(AutoSizeUtils.mm2px(context, 500f));
        TextView title = new TextView(context);
        title.setText(R.string.effect_modulation);
        layout.addView(title);
        SeekBar seekBar = new SeekBar(context);
        seekBar.setMax(STEPS.length - 1);
        // The default "1.0" parses to 1f, which matches index 5.
        float stored = Float.parseFloat(PreferenceStore.getInstance().getString("PITCH", "1.0"));
        int progress = 5;
        // An exact float match works because values are stored with Float.toString from this same
        // array. For example, "1.19" parses back to STEPS[7]; any value not in the array leaves
        // progress at 5.
        for (int i = 0; i < STEPS.length; i++) {
            if (STEPS[i] == stored) progress = i;
        }
        seekBar.setProgress(progress);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int step, boolean fromUser) {
                // The setProgress call above reports fromUser false, so it neither reapplies nor
                // stores the pitch.
                if (!fromUser) return;
                // Stored as ModulationSeekBarListener does.
                PlayerManager.getInstance().setPitch(STEPS[step]);
                PreferenceStore.getInstance().putString("PITCH", Float.toString(STEPS[step]));
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        layout.addView(seekBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        seekBar.requestFocus();
        return layout;
    }

    @Override
    public void onShow() {
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return false;
    }
}
