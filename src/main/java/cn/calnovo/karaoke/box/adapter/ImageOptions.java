/*
 * Builds the rows of a music-list tile from a list of MusicInfo and a style's params. getView
 * sizes each row to the style's item height, fills in the name and a slash-joined singer line,
 * loads the cover and draws the row background through drawBackground. focusItem and
 * setItemFocused set the focus state (focusedItem, itemFocused), and getView reads it, so a row
 * that is rebound while it is the focused view, and while the list holds focus, keeps its focus
 * image.
 */
package cn.calnovo.karaoke.box.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calnovo.epg.model.EpgMusicListStyle;

import java.util.List;

import cn.calnovo.karaoke.box.model.response.MusicListInfoBean;
import cn.calnovo.karaoke.box.open.R;
import me.jessyan.autosize.utils.AutoSizeUtils;

/**
 * Rows of the home screen's music-list tile (a ListView): cover, song name and singers on the
 * tile's item background. The list keeps DPAD focus itself, so the row that counts as focused is
 * tracked here and drawn with the focus image.
 */
public class ImageOptions extends BaseAdapter {
    private final List<MusicListInfoBean.MusicInfo> musicList;
    private final EpgMusicListStyle.EpgMusicListParams params;
    private final Context context;
    /**
     * The row view last passed to focusItem; getView compares it by identity, so it matches only
     * while that same view object is being bound.
     */
    private View focusedItem;
    /**
     * Whether the list itself holds focus; false keeps focusedItem but draws it with the default
     * background.
     */
    private boolean itemFocused;

    public ImageOptions(List<MusicListInfoBean.MusicInfo> musicList, EpgMusicListStyle.EpgMusicListParams params, Context context) {
        this.musicList = musicList;
        // A null style falls back to the default params, so getView and drawBackground read params
        // without null checks.
        this.params = params != null ? params : EpgMusicListStyle.getDefaultParams();
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so getItem and getView are not reached for it.
        return musicList == null ? 0 : musicList.size();
    }

    @Override
    public Object getItem(int position) {
        return musicList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_epg_music_list, parent, false);
        // The item height is in the design's mm unit, converted to pixels for this screen, and the
        // width fills the list; it is set on every bind, so a recycled row takes the current
        // style's height.
        view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                AutoSizeUtils.mm2px(context, params.getItemHeight())));
        MusicListInfoBean.MusicInfo info = musicList.get(position);
        ((TextView) view.findViewById(R.id.music_name)).setText(info.getNameNorm());
        // Singers are joined with '/': actors A and B give "A/B", and no actor list gives an empty
        // singer line.
        StringBuilder singers = new StringBuilder();
        if (info.getActor() != null) {
            for (MusicListInfoBean.MusicInfo.ActorInfo actor : info.getActor()) {
                if (singers.length() > 0) singers.append('/');
                singers.append(actor.getNameNorm());
            }
        }
        ((TextView) view.findViewById(R.id.music_singer_name)).setText(singers);
        // The OTT picture wins; image is used when the OTT picture is null or empty.
        String pic = TextUtils.isEmpty(info.getOttPic()) ? info.getImage() : info.getOttPic();
        if (!TextUtils.isEmpty(pic)) {
            Glide.with(view).load(pic).into((ImageView) view.findViewById(R.id.music_pic));
        }
        drawBackground(view, itemFocused && view == focusedItem);
        return view;
    }

    public boolean hasFocusedItem() {
        // True only while the list holds focus and some row has been focused.
        return itemFocused && focusedItem != null;
    }

    /** view is the row that now has the list's focus. */
    public void focusItem(View view) {
        // The previous row goes back to normal before focus moves; passing the same view again
        // skips that step and just redraws it focused.
        if (focusedItem != null && focusedItem != view) {
            drawBackground(focusedItem, false);
        }
        focusedItem = view;
        itemFocused = true;
        drawBackground(view, true);
    }

    public void focusFirstItem(View view) {
        focusItem(view);
    }

    /** false when focus leaves the list: the focused row goes back to the normal background. */
    public void setItemFocused(boolean focused) {
        itemFocused = focused;
        if (focusedItem != null) {
            drawBackground(focusedItem, focused);
        }
    }

    private void drawBackground(View row, boolean focused) {
        ImageView background = row.findViewById(R.id.music_bg);
        String image = focused ? params.getItemFocusImage() : params.getItemDefaultBgImage();
        // With no image for this state, any pending Glide load and the current drawable are both
        // cleared, so the row shows no background instead of the other state's picture.
        if (TextUtils.isEmpty(image)) {
            Glide.with(background).clear(background);
            background.setImageDrawable(null);
        } else {
            Glide.with(background).load(image).into(background);
        }
        // The selected state follows focus, so selector drawables and text colours in the row
        // switch with the background.
        row.setSelected(focused);
    }
}
