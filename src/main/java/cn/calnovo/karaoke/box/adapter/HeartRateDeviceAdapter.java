/*
 * Shows heart-rate devices as rows with a brand icon, a display name, a signal-strength label and
 * a state icon. Callers mark devices by address as connecting, selected, last connected or paired.
 * Each address is normalized before it is stored, and onBind compares it with the row's normalized
 * address. Every effective change redraws all rows through refreshItems. Row ids are hashed from
 * the device's identity, so a device keeps its id when the list is replaced.
 */
package cn.calnovo.karaoke.box.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.singdancerap.HeartRateDevice;

import java.util.List;
import java.util.Locale;

import org.byteam.superadapter.SuperAdapter;
import org.byteam.superadapter.SuperViewHolder;

public class HeartRateDeviceAdapter extends SuperAdapter<HeartRateDevice> {

    /**
     * Same list handed to SuperAdapter; updateDevices edits it in place rather than swapping it.
     */
    private final List<HeartRateDevice> mDevices;
    private OnDeviceClickListener mListener;
    /**
     * These four addresses are held trimmed and upper-cased, or null, so every comparison ignores
     * case and surrounding spaces.
     */
    private String mConnectingAddress;
    private String mSelectedAddress;
    private String mLastConnectedAddress;
    private String mPairedAddress;
    /**
     * Rises once per refreshItems call; callers can compare getDataVersion results to notice
     * changes.
     */
    private long mDataVersion;

    public HeartRateDeviceAdapter(Context context, List<HeartRateDevice> devices) {
        super(context, devices, R.layout.item_heart_rate_device);
        this.mDevices = devices;
        setHasStableIds(true);
    }

    /**
     * One full turn about the view centre every 900 ms, repeating forever at constant speed; this
     * is the connecting spinner.
     */
    private Animation createRotateAnimation() {
        RotateAnimation rotateAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(900);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        return rotateAnimation;
    }

    private void onItemClick(HeartRateDevice device, View view) {
        if (mListener != null) {
            mListener.onItemClick(device);
        }
    }

    /**
     * Null, empty or blank input gives null; otherwise the input is trimmed and upper-cased with a
     * fixed locale, e.g. " aa:bb " becomes "AA:BB".
     */
    private String normalizeAddress(String address) {
        if (TextUtils.isEmpty(address)) {
            return null;
        }
        address = address.trim();
        return address.isEmpty() ? null : address.toUpperCase(Locale.US);
    }

    /**
     * The address setters, clearSelection and updateDevices all end here, so the version and the
     * redraw stay in step.
     */
    private void refreshItems() {
        mDataVersion++;
        notifyDataSetHasChanged();
    }

    /**
     * Same trimming and upper-casing as normalizeAddress, plus a prefix; e.g. ("ID:", " ab1 ")
     * gives "ID:AB1", and blank gives null.
     */
    private String buildKey(String prefix, String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        value = value.trim();
        return value.isEmpty() ? null : prefix + value.toUpperCase(Locale.US);
    }

    /**
     * Drops both the selected and the connecting marks, redrawing only if either was set.
     */
    public void clearSelection() {
        if (mConnectingAddress != null || mSelectedAddress != null) {
            mConnectingAddress = null;
            mSelectedAddress = null;
            refreshItems();
        }
    }

    public long getDataVersion() {
        return mDataVersion;
    }

    /**
     * Identity order is address, then id, then name, each under its own prefix. For example,
     * address "aa:bb" gives key "ADDRESS:AA:BB" whatever the id is. With no item or no usable key,
     * the base class id is used.
     */
    @Override
    public long getItemId(int position) {
        HeartRateDevice device = getItem(position);
        if (device == null) {
            return super.getItemId(position);
        }
        String key = normalizeAddress(device.getAddress());
        if (!TextUtils.isEmpty(key)) {
            key = "ADDRESS:" + key;
        }
        if (TextUtils.isEmpty(key)) {
            key = buildKey("ID:", device.getId());
        }
        if (TextUtils.isEmpty(key)) {
            key = buildKey("NAME:", device.getName());
        }
        if (TextUtils.isEmpty(key)) {
            return super.getItemId(position);
        }
        return hashKey(key);
    }

    /**
     * Uses substring checks on the lower-cased name, and the Xiaomi group is tested first. A name
     * matching both groups gets the Xiaomi icon; null gets the default.
     */
    private int getDeviceIconRes(String name) {
        String lowerCaseName = name == null ? "" : name.toLowerCase(Locale.US);
        if (lowerCaseName.contains("小米") || lowerCaseName.contains("xiaomi") || lowerCaseName.contains("mi")) {
            return R.drawable.heart_rate_device_xiaomi;
        }
        if (lowerCaseName.contains("华为") || lowerCaseName.contains("huawei") || lowerCaseName.contains("watch gt") || lowerCaseName.contains("gt")) {
            return R.drawable.heart_rate_device_huawei;
        }
        return R.drawable.heart_rate_device_default;
    }

    /**
     * Falls back to the address when the name is null, blank or "Unknown Device" in any case;
     * otherwise returns the name untrimmed.
     */
    private String getDeviceName(HeartRateDevice device) {
        String name = device.getName();
        String trimmedName = name == null ? "" : name.trim();
        if (trimmedName.isEmpty() || "Unknown Device".equalsIgnoreCase(trimmedName)) {
            return device.getAddress();
        }
        return name;
    }

    /**
     * -60 and above is strong, -75 to -61 is medium, and below -75 is weak; e.g. -70 gives medium.
     */
    private int getSignalStringRes(int signalStrength) {
        if (signalStrength >= -60) {
            return R.string.heart_rate_device_signal_strong;
        }
        if (signalStrength >= -75) {
            return R.string.heart_rate_device_signal_medium;
        }
        return R.string.heart_rate_device_signal_weak;
    }

    /**
     * Multiply-by-31 string hash over a long seed that wraps on overflow; e.g. key "A" gives
     * 1125899906842597 * 31 + 65 = 34902897112120572.
     */
    private long hashKey(String key) {
        long result = 1125899906842597L;
        for (int i = 0; i < key.length(); i++) {
            result = result * 31 + key.charAt(i);
        }
        // -1 is reserved as "no id"
        return result == -1L ? Long.MIN_VALUE : result;
    }

    @Override
    public void onBind(SuperViewHolder holder, int viewType, int layoutPosition, HeartRateDevice device) {
        ImageView ivDevice = holder.findViewById(R.id.iv_device);
        ImageView ivState = holder.findViewById(R.id.iv_state);
        TextView tvDeviceName = holder.findViewById(R.id.tv_device_name);
        TextView tvDeviceState = holder.findViewById(R.id.tv_device_state);
        TextView tvLastConnected = holder.findViewById(R.id.tv_last_connected);

        ivDevice.setImageResource(getDeviceIconRes(device.getName()));
        tvDeviceName.setText(getDeviceName(device));
        String address = normalizeAddress(device.getAddress());
        boolean isSelected = !TextUtils.isEmpty(mSelectedAddress) && mSelectedAddress.equals(address);
        // Selected takes precedence, so a device that is both selected and connecting shows only
        // as selected.
        boolean isConnecting = isSelected == false && !TextUtils.isEmpty(mConnectingAddress) && mConnectingAddress.equals(address);
        boolean isLastConnected = !TextUtils.isEmpty(mLastConnectedAddress) && mLastConnectedAddress.equals(address);
        boolean isPaired = !TextUtils.isEmpty(mPairedAddress) && mPairedAddress.equals(address);
        holder.itemView.setActivated(isSelected);
        tvLastConnected.setVisibility(isLastConnected && !isSelected ? View.VISIBLE : View.GONE);
        if (isSelected) {
            ivState.clearAnimation();
            ivState.setImageResource(R.drawable.heart_rate_device_selected);
        } else {
            if (isConnecting) {
                ivState.setImageResource(R.drawable.heart_rate_device_loading);
                // Rows are rebound on every refresh; starting only when no animation is attached
                // keeps the spin from restarting.
                if (ivState.getAnimation() == null) {
                    ivState.startAnimation(createRotateAnimation());
                }
            } else {
                ivState.clearAnimation();
                ivState.setImageResource(R.drawable.heart_rate_device_arrow);
            }
        }
        // INVISIBLE rather than GONE keeps the label's space, so the row layout does not shift.
        boolean hideDeviceState = isPaired && !isSelected;
        tvDeviceState.setVisibility(hideDeviceState ? View.INVISIBLE : View.VISIBLE);
        if (!hideDeviceState) {
            int strengthRes = getSignalStringRes(device.getRssi());
            tvDeviceState.setText(strengthRes);
        }

        holder.itemView.setOnClickListener(v -> onItemClick(device, v));
    }

    /**
     * Null counts as an empty list, and otherwise List.equals compares the lists element by
     * element. When nothing would change, the method returns false and leaves everything
     * untouched.
     */
    public boolean updateDevices(List<HeartRateDevice> devices) {
        if (devices == null ? mDevices.isEmpty() : mDevices.equals(devices)) {
            return false;
        }

        mDevices.clear();
        if (devices != null) {
            mDevices.addAll(devices);
        }
        refreshItems();
        return true;
    }

    /**
     * Selecting always clears the connecting mark; e.g. selecting the address that was connecting
     * replaces its spinner with the selected icon.
     */
    public void setSelectedAddress(String address) {
        String normalizedAddress = normalizeAddress(address);
        // Skips only when the selection is unchanged and nothing is connecting; a pending
        // connecting mark still forces the clear.
        if (TextUtils.equals(mSelectedAddress, normalizedAddress) && mConnectingAddress == null) {
            return;
        }
        mSelectedAddress = normalizedAddress;
        mConnectingAddress = null;
        refreshItems();
    }

    public void setLastConnectedAddress(String address) {
        String normalizedAddress = normalizeAddress(address);
        if (TextUtils.equals(mLastConnectedAddress, normalizedAddress)) {
            return;
        }
        mLastConnectedAddress = normalizedAddress;
        refreshItems();
    }

    /**
     * A paired row that is not selected hides its signal label.
     */
    public void setPairedAddress(String address) {
        String normalizedAddress = normalizeAddress(address);
        if (TextUtils.equals(mPairedAddress, normalizedAddress)) {
            return;
        }
        mPairedAddress = normalizedAddress;
        refreshItems();
    }

    public void setOnDeviceClickListener(OnDeviceClickListener listener) {
        this.mListener = listener;
    }

    /**
     * Leaves the selection untouched, and onBind shows the spinner only on a row that is not
     * selected. Null or blank clears the mark.
     */
    public void setConnectingAddress(String address) {
        String normalizedAddress = normalizeAddress(address);
        if (TextUtils.equals(mConnectingAddress, normalizedAddress)) {
            return;
        }
        mConnectingAddress = normalizedAddress;
        refreshItems();
    }

    public interface OnDeviceClickListener {
        void onItemClick(HeartRateDevice device);
    }
}
