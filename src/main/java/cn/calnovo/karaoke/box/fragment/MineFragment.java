package cn.calnovo.karaoke.box.fragment;

import cn.calnovo.karaoke.box.fragment.base.BaseMineFragment;

/**
 * The "mine" page: login state, VIP status and the entry tiles of the base.
 */
public class MineFragment extends BaseMineFragment {
}
