/*
 * Shows the mic effect sliders (music volume, monitor, reverb) and, in dongle mode, the output
 * mode radio buttons, and sends each user change straight to the active device and to
 * PreferenceStore. onActivityCreated picks BLE or dongle from RecorderManager. It then calls
 * updateUI to set slider ranges, which in turn calls updatePari to load stored values, and only
 * after that attaches the listeners. EventBus events reload the UI when a recorder connects and
 * move the music slider when the volume changes elsewhere. Changes go to SWDeviceManager in BLE
 * mode or MicDongleManager in dongle mode and are saved as strings under that mode's keys.
 */
package cn.calnovo.karaoke.box.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.calnovo.karaoke.box.databinding.FragmentEffectBinding;
import cn.calnovo.karaoke.box.device.RecorderManager;
import cn.calnovo.karaoke.box.dialog.recorder.RecorderType;
import cn.calnovo.karaoke.box.fragment.base.BaseFragment;
import cn.calnovo.karaoke.box.model.event.EventRecorderType;
import cn.calnovo.karaoke.box.model.event.EventVolumeChanged;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.storage.PreferenceStore;
import cn.calnovo.karaoke.box.utils.dongle.MicDongleManager;
import cn.calnovo.karaoke.box.utils.VolumeManager;

import com.sabinetek.swiss.provide.SWDeviceManager;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Effect settings for the mic in BLE or dongle mode. Values persist per mode in PreferenceStore under
 * the keys the player's effect dialog (EffectContenter) uses, so each sees the other's values; dongle
 * keys end with the dongle's protocol version.
 */
public class EffectFragment extends BaseFragment<FragmentEffectBinding> implements SeekBar.OnSeekBarChangeListener, RadioGroup.OnCheckedChangeListener {


    private void updateUI(RecorderType type) {
        // BLE sliders span 0 to 100, while dongle sliders use the device's smaller scales: monitor
        // 0 to 15 and reverb 0 to 4.
        if (type.equals(RecorderType.BLE)) {
            ((FragmentEffectBinding) getViewBinding()).outputModelLayout.setVisibility(View.GONE);
            ((FragmentEffectBinding) getViewBinding()).monitorValueSeekBar.setMax(100);
            ((FragmentEffectBinding) getViewBinding()).reverbRatioSeekBar.setMax(100);
        } else if (type.equals(RecorderType.DONGLE)) {
            ((FragmentEffectBinding) getViewBinding()).outputModelLayout.setVisibility(View.VISIBLE);
            ((FragmentEffectBinding) getViewBinding()).monitorValueSeekBar.setMax(15);
            ((FragmentEffectBinding) getViewBinding()).reverbRatioSeekBar.setMax(4);
        }
        // Runs after setMax because setProgress clamps to the current max; a stored BLE monitor of
        // 90 loaded while the max was still 15 from dongle mode would show as 15.
        updatePari(type);
    }

    /**
     * Sets volumeManager, which eventVolume and the music slider use; onActivityCreated also sets
     * it. A non-numeric stored value makes parseInt throw.
     */
    private void updatePari(RecorderType type) {
        // In the three loads that follow, the ternary picks the whole key, so dongle keys carry
        // the version suffix (a version of 3 gives MONITOR_DONGLE3). Defaults differ by mode: BLE
        // music 100, monitor 90, reverb 60; dongle music 100, monitor 8, reverb 2.
        volumeManager = VolumeManager.getInstance();
        ((FragmentEffectBinding) getViewBinding()).musicValueSeekBar.setProgress(Integer.parseInt(PreferenceStore.getInstance().getString(type.equals(RecorderType.BLE) ? "MUSIC_BLE" : "MUSIC_DONGLE" + MicDongleManager.getInstance().getProtocolVersion(),"100")));
        ((FragmentEffectBinding) getViewBinding()).monitorValueSeekBar.setProgress(Integer.parseInt(PreferenceStore.getInstance().getString(type.equals(RecorderType.BLE) ? "MONITOR_BLE" : "MONITOR_DONGLE" + MicDongleManager.getInstance().getProtocolVersion(),type.equals(RecorderType.BLE) ? "90" : "8")));
        ((FragmentEffectBinding) getViewBinding()).reverbRatioSeekBar.setProgress(Integer.parseInt(PreferenceStore.getInstance().getString(type.equals(RecorderType.BLE) ? "REVB_BLE" : "REVB_DONGLE" + MicDongleManager.getInstance().getProtocolVersion(),type.equals(RecorderType.BLE) ? "60" : "2")));
        if (type.equals(RecorderType.DONGLE)){
            String output_val = PreferenceStore.getInstance().getString("OUTPUT_MODEL_DONGLE" + MicDongleManager.getInstance().getProtocolVersion(),"1");// 1内本，2外放

            // Only the exact string "1" selects the local button; a stored 2, or a stored 0 from
            // onCheckedChanged, selects outside.
            if (output_val.equals("1")){
                ((FragmentEffectBinding) getViewBinding()).radioGroup.check(R.id.fragment_effect_rb_local);
            }else {
                ((FragmentEffectBinding) getViewBinding()).radioGroup.check(R.id.fragment_effect_rb_outside);
            }
        }
    }

    @Override
    public boolean isEventBusEnabled() {
        return true;
    }

    @Override
    protected View getContentView() {
        return ((FragmentEffectBinding) getViewBinding()).musicValueSeekBar;
    }



    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        volumeManager = VolumeManager.getInstance();

        // If neither mode is active, no ranges or stored values are loaded, but the listeners are
        // still attached. Values are loaded before the listeners are set, so radioGroup.check
        // during this first load does not call onCheckedChanged and resend the output model to the
        // dongle.
        if (RecorderManager.getInstance().isBleMode()) {
            updateUI(RecorderType.BLE);
        } else if (RecorderManager.getInstance().isDongleMode()) {
            updateUI(RecorderType.DONGLE);
        }

        ((FragmentEffectBinding) getViewBinding()).monitorValueSeekBar.setOnSeekBarChangeListener(this);
        ((FragmentEffectBinding) getViewBinding()).musicValueSeekBar.setOnSeekBarChangeListener(this);
        ((FragmentEffectBinding) getViewBinding()).reverbRatioSeekBar.setOnSeekBarChangeListener(this);
        ((FragmentEffectBinding) getViewBinding()).radioGroup.setOnCheckedChangeListener(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void eventRecorderType(EventRecorderType connect) {
        // On connect, ranges and stored values are reloaded for the connected type. The radio
        // listener is attached by now, so a dongle reload also sends the same output model back to
        // the device. On disconnect, control passes to showActivityControls from the base class.
        if (connect.isConnect) {
            updateUI(connect.type);
        } else {
            showActivityControls();
        }
    }

    private VolumeManager volumeManager;

    /**
     * Keeps the music slider in step with volume changes made outside this fragment; setProgress
     * here is not fromUser, so nothing is written back.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void eventVolume(EventVolumeChanged ev) {
        ((FragmentEffectBinding) getViewBinding()).musicValueSeekBar.setProgress(volumeManager.getVolumePercent());
    }

    @Override
    protected FragmentEffectBinding inflateBinding(@NonNull LayoutInflater inflater, @Nullable ViewGroup container) {
        return FragmentEffectBinding.inflate(inflater, container, false);
    }


    /**
     * The fromUser guard keeps setProgress calls from updatePari and eventVolume from writing back
     * to the device or PreferenceStore.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!fromUser) {
            return;
        }
        // Every drag step is applied at once rather than on release. Values are saved as strings
        // because updatePari reads them back with parseInt.
        switch (seekBar.getId()) {
            case R.id.music_value_sb:
                // The volume is set in any mode, but it is saved only when BLE or dongle mode is
                // active.
                volumeManager.setVolumePercent(seekBar.getProgress());
                if (RecorderManager.getInstance().isBleMode()) {
                    PreferenceStore.getInstance().putString("MUSIC_BLE", seekBar.getProgress() + "");
                } else if (RecorderManager.getInstance().isDongleMode()) {
                    PreferenceStore.getInstance().putString("MUSIC_DONGLE" + MicDongleManager.getInstance().getProtocolVersion(), seekBar.getProgress() + "");
                }
                break;
            case R.id.monitor_value_sb:
                if (RecorderManager.getInstance().isBleMode()) {
                    // The monitor level goes to setMonitor for BLE and setVoice for the dongle,
                    // each in the device's own range set in updateUI.
                    SWDeviceManager.getInstance().setMonitor(seekBar.getProgress());
                    PreferenceStore.getInstance().putString("MONITOR_BLE", seekBar.getProgress() + "");
                } else if (RecorderManager.getInstance().isDongleMode()) {
                    MicDongleManager.getInstance().setVoice(seekBar.getProgress());
                    PreferenceStore.getInstance().putString("MONITOR_DONGLE" + MicDongleManager.getInstance().getProtocolVersion(), seekBar.getProgress() + "");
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

    /**
     * Changes are applied per step in onProgressChanged, so touch start and stop need no work.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (((FragmentEffectBinding) getViewBinding()).radioGroup.getVisibility() != View.VISIBLE) {
            return;
        }
        int model;
        // Maps the local button to 1 and outside to 2. Any other id, such as -1 when the group's
        // check is cleared, sends and stores 0.
        switch (checkedId) {
            case R.id.fragment_effect_rb_local:
                model = 1;
                break;
            case R.id.fragment_effect_rb_outside:
                model = 2;
                break;
            default:
                model = 0;
                break;
        }
        MicDongleManager.getInstance().setOutputModel(model);
        PreferenceStore.getInstance().putString("OUTPUT_MODEL_DONGLE" + MicDongleManager.getInstance().getProtocolVersion(), model + "");

    }
}
