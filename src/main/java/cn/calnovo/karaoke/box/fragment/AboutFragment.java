/*
 * Fills one text view with a device summary built from the app name and DeviceInfo values; that
 * same text view is what getContentView returns.
 */
package cn.calnovo.karaoke.box.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.calnovo.karaoke.box.databinding.FragmentAboutBinding;
import cn.calnovo.karaoke.box.fragment.base.BaseFragment;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.utils.DeviceInfo;

/**
 * "About this device": app name and version, device id, model, MAC, system version and channel.
 */
public class AboutFragment extends BaseFragment<FragmentAboutBinding> {

    @Override
    protected FragmentAboutBinding inflateBinding(@NonNull LayoutInflater inflater, @Nullable ViewGroup container) {
        return FragmentAboutBinding.inflate(inflater, container, false);
    }

    @Override
    protected View getContentView() {
        return getViewBinding().aboutInfo;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        DeviceInfo info = DeviceInfo.getInstance();
        // The format string takes seven values in this order: app name, version, device id, model,
        // MAC, ROM version, channel. Reordering the getters here changes which value lands in
        // which slot of about_device_info.
        getViewBinding().aboutInfo.setText(getString(R.string.about_device_info, getString(R.string.app_name),
                info.getAppVersion(), info.getDeviceId(), info.getModel(), info.getMac(), info.getRomVersion(), info.getChannel()));
    }
}
