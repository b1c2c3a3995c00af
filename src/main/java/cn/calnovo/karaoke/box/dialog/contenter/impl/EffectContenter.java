/*
 * Shows and applies microphone effect settings for whichever recorder is connected, Bluetooth
 * (BLE) or a dongle. createView binds the views, restores the mix and AGC check boxes, and calls
 * refreshByConnection. That method picks the layout and passes the mode to configureSeekBarRange,
 * which sets the slider ranges and then has applyRecorderSettings load the stored values and
 * attach the listeners. When the user changes a slider or radio button, the value goes to the
 * device for the current mode and is saved in PreferenceStore under a per-mode key, with dongle
 * keys suffixed by the dongle protocol version. EventBus events reapply settings on reconnect,
 * dismiss the dialog on disconnect and copy volume changes into the music slider.
 */
package cn.calnovo.karaoke.box.dialog.contenter.impl;

import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import cn.calnovo.karaoke.box.databinding.DialogContenterEffectBinding;
import cn.calnovo.karaoke.box.device.RecorderManager;
import cn.calnovo.karaoke.box.dialog.recorder.RecorderType;
import cn.calnovo.karaoke.box.model.event.EventRecorderType;
import cn.calnovo.karaoke.box.model.event.EventVolumeChanged;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.storage.PreferenceStore;
import cn.calnovo.karaoke.box.utils.VolumeManager;
import cn.calnovo.karaoke.box.utils.dongle.MicDongleManager;

import com.calnovo.ui.dialog.DialogHolder;
import com.sabinetek.swiss.provide.SWDeviceManager;
import com.sabinetek.swiss.provide.enums.State;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EffectContenter extends DialogHolder<Object> implements SeekBar.OnSeekBarChangeListener, RadioGroup.OnCheckedChangeListener {
    /**
     * These fields point at views in binding and are assigned in createView; they keep their
     * values after binding is set to null.
     */
    SeekBar monitorSeekBar;
    SeekBar musicSeekBar;
    SeekBar reverbSeekBar;
    CheckBox mixCheckBox;
    CheckBox agcCheckBox;
    View bleLayout;
    RadioGroup outputModeGroup;
    LinearLayout dongleLayout;
    private DialogContenterEffectBinding binding;
    private VolumeManager volumeController;
    /**
     * Stores the inverted flag "0" when a box is checked and "1" when it is not, which matches the
     * "0" test in createView, and switches music mix or AGC on SWDeviceManager to match.
     */
    private CompoundButton.OnCheckedChangeListener checkedListener = (buttonView, isChecked) -> {
        if (buttonView.getId() == R.id.mix_cb) {
            PreferenceStore.getInstance().putString("MIX", isChecked ? "0" : "1");
            SWDeviceManager.getInstance().setMusicMix(isChecked ? State.OPEN : State.CLOSE);
        } else if (buttonView.getId() == R.id.agc_cb) {
            PreferenceStore.getInstance().putString("AGC", isChecked ? "0" : "1");
            SWDeviceManager.getInstance().setAgc(isChecked ? State.OPEN : State.CLOSE);
        }
    };

    /**
     * Reads each slider's stored value and falls back to per-mode defaults: music 100, monitor 90
     * for BLE or 8 for a dongle, reverb 60 for BLE or 2 for a dongle. Listeners are attached last,
     * so the first restore is not written back. It also captures volumeController, which
     * onProgressChanged and eventVolume use.
     */
    private void applyRecorderSettings(RecorderType recorderType) {
        volumeController = VolumeManager.getInstance();
        // Concatenation binds tighter than the ternary, so the key is MUSIC_BLE or MUSIC_DONGLE
        // followed by the protocol version. These are the same keys onProgressChanged writes.
        // parseInt throws if the stored text is not a number.
        musicSeekBar.setProgress(Integer.parseInt(PreferenceStore.getInstance().getString(recorderType.equals(RecorderType.BLE) ? "MUSIC_BLE" : "MUSIC_DONGLE" + MicDongleManager.getInstance().getProtocolVersion(), "100")));
        monitorSeekBar.setProgress(Integer.parseInt(PreferenceStore.getInstance().getString(recorderType.equals(RecorderType.BLE) ? "MONITOR_BLE" : "MONITOR_DONGLE" + MicDongleManager.getInstance().getProtocolVersion(), recorderType.equals(RecorderType.BLE) ? "90" : "8")));
        reverbSeekBar.setProgress(Integer.parseInt(PreferenceStore.getInstance().getString(recorderType.equals(RecorderType.BLE) ? "REVB_BLE" : "REVB_DONGLE" + MicDongleManager.getInstance().getProtocolVersion(), recorderType.equals(RecorderType.BLE) ? "60" : "2")));
        if (recorderType.equals(RecorderType.DONGLE)) {
            RadioGroup radioGroup = outputModeGroup;
            // A stored "1" selects local output. Any other stored value, including the "0" that
            // onCheckedChanged writes when nothing is checked, selects outside.
            int checkedRadioButtonId = PreferenceStore.getInstance().getString("OUTPUT_MODEL_DONGLE" + MicDongleManager.getInstance().getProtocolVersion(), "1").equals("1") ? R.id.fragment_effect_rb_local : R.id.fragment_effect_rb_outside;
            radioGroup.check(checkedRadioButtonId);
        }

        monitorSeekBar.setOnSeekBarChangeListener(this);
        musicSeekBar.setOnSeekBarChangeListener(this);
        reverbSeekBar.setOnSeekBarChangeListener(this);
        outputModeGroup.setOnCheckedChangeListener(this);
    }

    /**
     * Chooses the mode from RecorderManager and checks BLE first. If neither mode is active, only
     * bleLayout is hidden and dongleLayout keeps its layout visibility. In that case no ranges,
     * values or listeners are applied and volumeController stays unset.
     */
    private void refreshByConnection() {
        if (RecorderManager.getInstance().isBleMode()) {
            dongleLayout.setVisibility(View.GONE);
            configureSeekBarRange(RecorderType.BLE);
            bleLayout.setVisibility(View.VISIBLE);
        } else {
            if (RecorderManager.getInstance().isDongleMode()) {
                dongleLayout.setVisibility(View.VISIBLE);
                configureSeekBarRange(RecorderType.DONGLE);
            }
            bleLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The max is set before applyRecorderSettings because setProgress clamps to the current max.
     * Dongle sliders run 0–15 for monitor and 0–4 for reverb; BLE sliders run 0–100 for both. The
     * music slider's max is not changed here.
     */
    private void configureSeekBarRange(RecorderType recorderType) {
        if (recorderType.equals(RecorderType.BLE)) {
            monitorSeekBar.setMax(100);
            reverbSeekBar.setMax(100);
        } else if (recorderType.equals(RecorderType.DONGLE)) {
            monitorSeekBar.setMax(15);
            reverbSeekBar.setMax(4);
        }
        applyRecorderSettings(recorderType);
    }

    /**
     * Runs on the main thread in posting order. A connect event reapplies ranges and stored values
     * for the new type but does not change which layout is visible. A disconnect dismisses the
     * dialog, allowing state loss so the dismissal still happens after the host has saved its
     * state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void eventRecorderType(EventRecorderType eventRecorderType) {
        if (eventRecorderType.isConnect) {
            configureSeekBarRange(eventRecorderType.type);
        } else {
            dialog.dismissAllowingStateLoss();
        }
    }

    /**
     * Copies a volume changed elsewhere into the music slider. It needs volumeController, which
     * only applyRecorderSettings sets.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void eventVolume(EventVolumeChanged changed) {
        musicSeekBar.setProgress(volumeController.getVolumePercent());
    }

    @Override
    public View createView(Context context, ViewGroup parent) {
        binding = DialogContenterEffectBinding.inflate(LayoutInflater.from(context), parent, false);
        monitorSeekBar = binding.monitorValueSb;
        musicSeekBar = binding.musicValueSb;
        reverbSeekBar = binding.revbRatioSb;
        mixCheckBox = binding.mixCb;
        agcCheckBox = binding.agcCb;
        bleLayout = binding.bleLayout;
        outputModeGroup = binding.fragmentEffectRb;
        dongleLayout = binding.effectInDongleLayout;
        mixCheckBox.setChecked("0".equals(PreferenceStore.getInstance().getString("MIX", "1")));
        agcCheckBox.setChecked("0".equals(PreferenceStore.getInstance().getString("AGC", "1")));
        mixCheckBox.setOnCheckedChangeListener(checkedListener);
        agcCheckBox.setOnCheckedChangeListener(checkedListener);

        refreshByConnection();
        musicSeekBar.requestFocus();

        // Registration comes last, after every view field is assigned, because both event handlers
        // use those fields.
        EventBus.getDefault().register(EffectContenter.this);
        return binding.getRoot();
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public void onShow() {
        EventBus.getDefault().unregister(EffectContenter.this);
        binding = null;
    }

    /**
     * Only user drags are acted on. Monitor and reverb send their value to SWDeviceManager in BLE
     * mode or MicDongleManager in dongle mode, then save it under that mode's key. Music sets the
     * volume through VolumeManager in every mode, and only its saved key depends on the mode. With
     * neither mode active, monitor and reverb changes are dropped.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!fromUser)
            return;
        switch (seekBar.getId()) {
            case R.id.monitor_value_sb:
                if (RecorderManager.getInstance().isBleMode()) {
                    SWDeviceManager.getInstance().setMonitor(seekBar.getProgress());
                    PreferenceStore.getInstance().putString("MONITOR_BLE", "" + seekBar.getProgress());
                } else if (RecorderManager.getInstance().isDongleMode()) {
                    MicDongleManager.getInstance().setVoice(seekBar.getProgress());
                    PreferenceStore.getInstance().putString("MONITOR_DONGLE" + MicDongleManager.getInstance().getProtocolVersion(), seekBar.getProgress() + "");
                }
                break;
            case R.id.music_value_sb:
                volumeController.setVolumePercent(seekBar.getProgress());
                if (RecorderManager.getInstance().isBleMode()) {
                    PreferenceStore.getInstance().putString("MUSIC_BLE", seekBar.getProgress() + "");
                } else if (RecorderManager.getInstance().isDongleMode()) {
                    PreferenceStore.getInstance().putString("MUSIC_DONGLE" + MicDongleManager.getInstance().getProtocolVersion(), seekBar.getProgress() + "");
                }
                break;
            case R.id.revb_ratio_sb:
                if (RecorderManager.getInstance().isBleMode()) {
                    SWDeviceManager.getInstance().setReverber(seekBar.getProgress());
                    PreferenceStore.getInstance().putString("REVB_BLE", seekBar.getProgress() + "");
                } else if (RecorderManager.getInstance().isDongleMode()) {
                    MicDongleManager.getInstance().setReverb(seekBar.getProgress());
                    PreferenceStore.getInstance().putString("REVB_DONGLE" + MicDongleManager.getInstance().getProtocolVersion(), seekBar.getProgress() + "");
                }
                break;
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }


    /**
     * Acts only while the group itself is visible. The value sent to the dongle is also saved
     * under the versioned key that applyRecorderSettings reads back.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (outputModeGroup.getVisibility() != View.VISIBLE) {
            return;
        }
        // 1 = local output, 2 = outside output, 0 = none selected
        int outputModel = 0;
        switch (checkedId) {
            case R.id.fragment_effect_rb_local:
                outputModel = 1;
                break;
            case R.id.fragment_effect_rb_outside:
                outputModel = 2;
                break;
            default:
                break;
        }
        MicDongleManager.getInstance().setOutputModel(outputModel);
        PreferenceStore.getInstance().putString("OUTPUT_MODEL_DONGLE" + MicDongleManager.getInstance().getProtocolVersion(), "" + outputModel);
    }
}
