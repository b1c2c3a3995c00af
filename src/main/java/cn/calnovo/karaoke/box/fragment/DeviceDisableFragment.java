/*
 * Shows the device id and an error text from the "errorMessage" argument, with a button that opens
 * the system wireless settings in a new task. onViewCreated sets the text from the first
 * arguments. Arguments delivered later through onNewArguments replace it, but only once the view
 * binding exists.
 */
package cn.calnovo.karaoke.box.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.calnovo.karaoke.box.databinding.FragmentDeviceDisableBinding;
import cn.calnovo.karaoke.box.fragment.base.BaseFragment;
import cn.calnovo.karaoke.box.utils.DeviceInfo;

/**
 * Tells the user this device may not be used, with the reason handed in as "errorMessage" and the
 * device id to quote; "go set" opens the system network settings.
 */
public class DeviceDisableFragment extends BaseFragment<FragmentDeviceDisableBinding> {

    @Override
    protected FragmentDeviceDisableBinding inflateBinding(@NonNull LayoutInflater inflater, @Nullable ViewGroup container) {
        return FragmentDeviceDisableBinding.inflate(inflater, container, false);
    }

    @Override
    protected View getContentView() {
        // goSetLayout gets focus, since it is the page's one clickable action.
        return getViewBinding() == null ? null : getViewBinding().goSetLayout;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getViewBinding().deviceIdText.setText(DeviceInfo.getInstance().getDeviceId());
        getViewBinding().goSetLayout.setOnClickListener(v -> openNetworkSettings());
        showMessage(getArguments());
    }

    /**
     * Shows the message of a new error while the page is already open.
     */
    public void updateArguments(Bundle args) {
        // Before the view exists there is nothing to write to. This method does not store the
        // arguments; onViewCreated reads getArguments instead.
        if (getViewBinding() != null) {
            showMessage(args);
        }
    }

    @Override
    public void onNewArguments(Bundle args) {
        super.onNewArguments(args);
        updateArguments(args);
    }

    private void showMessage(Bundle args) {
        if (args == null) return;
        // The value is read as a Serializable and turned into text with String.valueOf, so any
        // type is accepted. A missing key leaves the previous notice in place.
        Object message = args.getSerializable("errorMessage");
        if (message != null) {
            getViewBinding().noticeText.setText(String.valueOf(message));
        }
    }

    private void openNetworkSettings() {
        // startActivity throws ActivityNotFoundException when no app handles the action. The error
        // is only printed, and the page stays open.
        try {
            Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
