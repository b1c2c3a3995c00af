/*
 * Hides the decoder and surface mode entries of the hardware settings list for five channel codes,
 * unless the build is a disabled build. All other titles, and all other channels, defer to
 * SettingsFragmentEdition.
 */
package cn.calnovo.karaoke.box.fragment;

import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.utils.APPUtils;
import cn.calnovo.karaoke.box.utils.DeviceInfo;

public class HardwareSettingsFragment extends SettingsFragmentEdition {

    /**
     * For these product (channel) codes outside disabled builds, the decoder and surface mode items are
     * hidden.
     */
    @Override
    protected boolean isHiddenItem(String title) {
        if (!APPUtils.isDisabledBuild()){
            // A null channel becomes the string "null" here, matches no case, and falls through to
            // the base check.
            switch (String.valueOf(DeviceInfo.getInstance().getChannel())){
                case "online_zxst_common":
                case "online_tianpu_mk50":
                case "online_huiwei_official":
                case "online_tpa40i_jhz":
                case "online_tianpu_bdk70":
                    if(getString(R.string.activity_set_text_decoder).equals(title)){
                        return true;
                    }else if(getString(R.string.activity_set_text_surface_mode).equals(title)){
                        return true;
                    }
                    break;
            }
        }
        return super.isHiddenItem(title);
    }
}
