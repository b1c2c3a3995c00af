package cn.calnovo.karaoke.box.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.calnovo.karaoke.box.config.ConfigStore;
import cn.calnovo.karaoke.box.databinding.FragmentEffectBinding;
import cn.calnovo.karaoke.box.device.RecorderManager;
import cn.calnovo.karaoke.box.dialog.recorder.RecorderType;
import cn.calnovo.karaoke.box.fragment.base.BaseFragment;
import cn.calnovo.karaoke.box.model.event.EventRecorderType;
import cn.calnovo.karaoke.box.model.event.EventVolumeChanged;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.utils.dongle.MicDongleManager;
import cn.calnovo.karaoke.box.utils.VolumeManager;

import com.sabinetek.swiss.provide.SWDeviceManager;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Effect settings for the mic in BLE or dongle mode. Values persist per mode in ConfigStore, and
 * dongle keys end with the device key so each dongle keeps its own settings.
 */
public class EffectFragment extends BaseFragment<FragmentEffectBinding> implements SeekBar.OnSeekBarChangeListener, RadioGroup.OnCheckedChangeListener {


    /**
     * BLE uses 0-100 for monitor and reverb, while the dongle uses 0-15 and 0-4.
     */
    private void updateUI(RecorderType type) {
        if (type.equals(RecorderType.BLE)) {
            ((FragmentEffectBinding) getViewBinding()).outputModeLayout.setVisibility(View.GONE);
            ((FragmentEffectBinding) getViewBinding()).monitorValueSb.setMax(100);
            ((FragmentEffectBinding) getViewBinding()).revbRatioSb.setMax(100);
        } else if (type.equals(RecorderType.DONGLE)) {
            ((FragmentEffectBinding) getViewBinding()).outputModeLayout.setVisibility(View.VISIBLE);
            ((FragmentEffectBinding) getViewBinding()).monitorValueSb.setMax(15);
            ((FragmentEffectBinding) getViewBinding()).revbRatioSb.setMax(4);
        }
        // Must come after the setMax calls because setProgress clamps to the current max. A stored
        // BLE monitor of 90 would read as 15 if the dongle range were still set.
        updatePari(type);
    }

    /**
     * Sets volumeManager, which eventVolume and the music slider use, so one of them needs
     * updateUI to have run first. A non-numeric stored value makes parseInt throw.
     */
    private void updatePari(RecorderType type) {
        volumeManager = VolumeManager.getInstance();
        ((FragmentEffectBinding) getViewBinding()).musicValueSb.setProgress(Integer.parseInt(ConfigStore.getInstance().get(type.equals(RecorderType.BLE) ? "MUSIC_BLE" : "MUSIC_DONGLE" + MicDongleManager.getInstance().getDeviceKey(),"100")));
        ((FragmentEffectBinding) getViewBinding()).monitorValueSb.setProgress(Integer.parseInt(ConfigStore.getInstance().get(type.equals(RecorderType.BLE) ? "MONITOR_BLE" : "MONITOR_DONGLE" + MicDongleManager.getInstance().getDeviceKey(),type.equals(RecorderType.BLE) ? "90" : "8")));
        ((FragmentEffectBinding) getViewBinding()).revbRatioSb.setProgress(Integer.parseInt(ConfigStore.getInstance().get(type.equals(RecorderType.BLE) ? "REVB_BLE" : "REVB_DONGLE" + MicDongleManager.getInstance().getDeviceKey(),type.equals(RecorderType.BLE) ? "60" : "2")));
        if (type.equals(RecorderType.DONGLE)){
            String output_val = ConfigStore.getInstance().get("OUTPUT_MODEL_DONGLE" + MicDongleManager.getInstance().getDeviceKey(),"1");// 1内本，2外放

            // Any value other than "1", including "0", selects the outside button.
            if (output_val.equals("1")){
                ((FragmentEffectBinding) getViewBinding()).outputModeGroup.check(R.id.fragment_effect_rb_local);
            }else {
                ((FragmentEffectBinding) getViewBinding()).outputModeGroup.check(R.id.fragment_effect_rb_outside);
            }
        }
    }

    @Override
    public boolean isEventBusEnabled() {
        return true;
    }

    @Override
    protected View getContentView() {
        return ((FragmentEffectBinding) getViewBinding()).musicValueSb;
    }



    @Override
    public void onActivityCreated2(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated2(savedInstanceState);

        // If neither mode is active, ranges and progress stay at the layout defaults.
        if (RecorderManager.getInstance().isBleMode()) {
            updateUI(RecorderType.BLE);
        } else if (RecorderManager.getInstance().isDongleMode()) {
            updateUI(RecorderType.DONGLE);
        }

        ((FragmentEffectBinding) getViewBinding()).monitorValueSb.setOnSeekBarChangeListener(this);
        ((FragmentEffectBinding) getViewBinding()).musicValueSb.setOnSeekBarChangeListener(this);
        ((FragmentEffectBinding) getViewBinding()).revbRatioSb.setOnSeekBarChangeListener(this);
        ((FragmentEffectBinding) getViewBinding()).outputModeGroup.setOnCheckedChangeListener(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void eventRecorderType(EventRecorderType connect) {
        // A connect event re-applies ranges and stored values for the new type.
        if (connect.isConnect) {
            updateUI(connect.type);
        } else {
            showActivityControls();
        }
    }

    private VolumeManager volumeManager;

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void eventVolume(EventVolumeChanged ev) {
        ((FragmentEffectBinding) getViewBinding()).musicValueSb.setProgress(volumeManager.getVolumePercent());
    }

    @Override
    protected FragmentEffectBinding inflateBinding(@NonNull LayoutInflater inflater, @Nullable ViewGroup container) {
        return FragmentEffectBinding.inflate(inflater, container, false);
    }


    /**
     * The fromUser guard keeps setProgress calls from updatePari and eventVolume from writing back
     * to the device or ConfigStore.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!fromUser) {
            return;
        }
        switch (seekBar.getId()) {
            case R.id.music_value_sb:
                volumeManager.setVolumePercent(seekBar.getProgress());
                // When neither mode is active, the volume is still applied but not saved.
                if (RecorderManager.getInstance().isBleMode()) {
                    ConfigStore.getInstance().put("MUSIC_BLE", seekBar.getProgress() + "");
                } else if (RecorderManager.getInstance().isDongleMode()) {
                    ConfigStore.getInstance().put("MUSIC_DONGLE" + MicDongleManager.getInstance().getDeviceKey(), seekBar.getProgress() + "");
                }
                break;
            case R.id.monitor_value_sb:
                if (RecorderManager.getInstance().isBleMode()) {
                    SWDeviceManager.getInstance().setMonitor(seekBar.getProgress());
                    ConfigStore.getInstance().put("MONITOR_BLE", seekBar.getProgress() + "");
                } else if (RecorderManager.getInstance().isDongleMode()) {
                    MicDongleManager.getInstance().setMonitor(seekBar.getProgress());
                    ConfigStore.getInstance().put("MONITOR_DONGLE" + MicDongleManager.getInstance().getDeviceKey(), seekBar.getProgress() + "");
                }
                break;
            case R.id.revb_ratio_sb:
                if (RecorderManager.getInstance().isBleMode()) {
                    SWDeviceManager.getInstance().setReverber(seekBar.getProgress());
                    ConfigStore.getInstance().put("REVB_BLE", seekBar.getProgress() + "");
                } else if (RecorderManager.getInstance().isDongleMode()) {
                    MicDongleManager.getInstance().setReverb(seekBar.getProgress());
                    ConfigStore.getInstance().put("REVB_DONGLE" + MicDongleManager.getInstance().getDeviceKey(), seekBar.getProgress() + "");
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

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Only the group's own visibility is checked, not that of outputModeLayout.
        if (((FragmentEffectBinding) getViewBinding()).outputModeGroup.getVisibility() != View.VISIBLE) {
            return;
        }
        int model;
        switch (checkedId) {
            case R.id.fragment_effect_rb_local:
                model = 1;
                break;
            case R.id.fragment_effect_rb_outside:
                model = 2;
                break;
            // Any other id, such as -1 when the check is cleared, sends and stores 0. On reload, 0
            // selects the outside button.
            default:
                model = 0;
                break;
        }
        MicDongleManager.getInstance().setOutputMode(model);
        ConfigStore.getInstance().put("OUTPUT_MODEL_DONGLE" + MicDongleManager.getInstance().getDeviceKey(), model + "");

    }
}
