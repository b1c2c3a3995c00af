package cn.calnovo.karaoke.box.fragment;

/**
 * The settings page: the top of the settings chain (hardware filter, split screen, base grid).
 */
public class SettingsFragment extends HardwareSettingsFragment {
}
