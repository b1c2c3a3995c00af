/*
 * Builds the empty-playlist placeholder: a layout with a notice text and a button. Pressing the
 * button opens the music search page, provided the view's context is a BaseActivity.
 */
package cn.calnovo.karaoke.box.view.filllayer.empty;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.calnovo.karaoke.box.activity.base.BaseActivity;
import cn.calnovo.karaoke.box.fragment.MusicSearchFragment;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.view.filllayer.LayerContent;

/**
 * 空歌单界面
 */
public class EmptyMusicListContent implements LayerContent {
    private String notice;
    private View goChannelButton;

    @Override
    public View getFocusView() {
        // Null until createView has run, because the button is only looked up there.
        return goChannelButton;
    }

    @Override
    public View createView(Context context, ViewGroup parent) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.filllayer_empty_music_list, parent, false);
        goChannelButton = rootView.findViewById(R.id.view_emptymusic_gochannel);
        // A null or empty notice keeps the layout's own text.
        if (!TextUtils.isEmpty(notice)) {
            ((TextView) rootView.findViewById(R.id.tv_filllayer_notice)).setText(notice);
        }
        goChannelButton.setOnClickListener(v -> {
            if (v.getContext() instanceof BaseActivity) {
                ((BaseActivity) v.getContext()).openPage(MusicSearchFragment.class);
            }
        });
        return rootView;
    }

    @Override
    public void recycle() {

    }
}
