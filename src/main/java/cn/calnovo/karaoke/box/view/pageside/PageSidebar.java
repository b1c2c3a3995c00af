package cn.calnovo.karaoke.box.view.pageside;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import cn.calnovo.karaoke.box.activity.base.BaseActivity;
import cn.calnovo.karaoke.box.open.R;

/**
 * Column beside a song list: now-playing cover and title, the ordered-songs button (opens the
 * ordered-songs page) and the "add all" button, shown only on the pages that ask for it to handle it
 * (getBtnAddAll); the "order" button (btn_point) is not shown.
 * LEFT from its buttons goes back to the list (setChildFocusRoute).
 */
public class PageSidebar extends LinearLayout {
    private final ImageView coverView;
    private final TextView nowPlayingView;
    private final TextView btnPlayList;
    private final TextView btnAddAll;
    private final TextView btnPoint;
    private String nowPlayingTitle;
    private String nowPlayingImage;

    public PageSidebar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        inflate(context, R.layout.view_page_sidebar, this);
        coverView = findViewById(R.id.iv_sidebar_cover);
        nowPlayingView = findViewById(R.id.tv_sidebar_now_playing);
        btnPlayList = findViewById(R.id.btn_play_list);
        btnAddAll = findViewById(R.id.btn_add_all);
        btnPoint = findViewById(R.id.btn_point);
        btnPlayList.setOnClickListener(v -> {
            if (v.getContext() instanceof BaseActivity) {
                ((BaseActivity) v.getContext()).openPlayList();
            }
        });
    }

    /** The pages that order their songs take the button to handle it: it shows from then on. */
    public View getBtnAddAll() {
        btnAddAll.setVisibility(VISIBLE);
        return btnAddAll;
    }

    /** The first visible button: where focus lands when it enters the sidebar. */
    public View getDefaultFocusView() {
        for (View button : new View[]{btnPlayList, btnAddAll, btnPoint}) {
            if (button.getVisibility() == VISIBLE) {
                return button;
            }
        }
        return btnAddAll;
    }

    public void setChildOnFocusChangeListener(OnFocusChangeListener listener) {
        btnPlayList.setOnFocusChangeListener(listener);
        btnAddAll.setOnFocusChangeListener(listener);
        btnPoint.setOnFocusChangeListener(listener);
    }

    /** LEFT from every button goes to the view with this id (the list). */
    public void setChildFocusRoute(int id) {
        btnPlayList.setNextFocusLeftId(id);
        btnAddAll.setNextFocusLeftId(id);
        btnPoint.setNextFocusLeftId(id);
    }

    public void setBtnPlayListFocusRoute(int id) {
        btnPlayList.setNextFocusLeftId(id);
    }

    public void setCoverBitmap(Bitmap bitmap) {
        coverView.setImageBitmap(bitmap);
        coverView.setVisibility(bitmap == null ? GONE : VISIBLE);
    }

    /** Inside another page (the Mine page): no now-playing part, only the list buttons. */
    public void setNestedStyle() {
        coverView.setVisibility(GONE);
        nowPlayingView.setVisibility(GONE);
        btnPlayList.setVisibility(GONE);
    }

    public void setNowPlaying(String title, String imagePath, boolean force) {
        if (!force && TextUtils.equals(title, nowPlayingTitle) && TextUtils.equals(imagePath, nowPlayingImage)) {
            return;
        }
        nowPlayingTitle = title;
        nowPlayingImage = imagePath;
        nowPlayingView.setText(title);
        nowPlayingView.setSelected(true);
        if (!TextUtils.isEmpty(imagePath)) {
            Glide.with(this).load(imagePath).placeholder(R.drawable.placeholder).into(coverView);
        } else {
            coverView.setImageResource(R.drawable.placeholder);
        }
    }

    public void setPlayListTitle(String title) {
        btnPlayList.setText(title);
    }

    public void setSidebarVisible(boolean visible) {
        setVisibility(visible ? VISIBLE : GONE);
    }
}
