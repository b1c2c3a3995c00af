package cn.calnovo.karaoke.box.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.calnovo.karaoke.box.model.response.MusicListInfoBean;
import cn.calnovo.karaoke.box.open.R;

import com.bumptech.glide.Glide;
import com.calnovo.epg.model.BackColorStyle;
import com.calnovo.epg.model.EpgMusicListStyle;

import java.util.List;

import me.jessyan.autosize.utils.AutoSizeUtils;

/**
 * Rows of the home song-list tile (an EpgRecyclerView, which is a ListView): picture, name and
 * singers of each song, in the tile's style. The list itself keeps focus; the row that shows the
 * focused look is chosen with focusItem and cleared with setItemFocused(false).
 */
public class ImageOptions extends BaseAdapter {
    private final List<MusicListInfoBean.MusicInfo> musicList;
    private final EpgMusicListStyle.EpgMusicListParams params;
    private final Context context;
    private View focusedItem;

    public ImageOptions(List<MusicListInfoBean.MusicInfo> musicList, EpgMusicListStyle.EpgMusicListParams params, Context context) {
        this.musicList = musicList;
        this.params = params != null ? params : EpgMusicListStyle.getDefaultParams();
        this.context = context;
    }

    @Override
    public int getCount() {
        return musicList.size();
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
        View itemView = convertView;
        if (itemView == null) {
            itemView = LayoutInflater.from(context).inflate(R.layout.item_epg_music_list, parent, false);
            itemView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    AutoSizeUtils.mm2px(context, params.getItemHeight())));
        }
        MusicListInfoBean.MusicInfo musicInfo = musicList.get(position);
        ((TextView) itemView.findViewById(R.id.music_name)).setText(musicInfo.getNameNorm());
        StringBuilder singers = new StringBuilder();
        if (musicInfo.getActor() != null) {
            for (MusicListInfoBean.MusicInfo.ActorInfo actor : musicInfo.getActor()) {
                singers.append(singers.length() > 0 ? "/" : "").append(actor.getNameNorm());
            }
        }
        ((TextView) itemView.findViewById(R.id.music_singer_name)).setText(singers);
        String pic = TextUtils.isEmpty(musicInfo.getOttPic()) ? musicInfo.getImage() : musicInfo.getOttPic();
        if (!TextUtils.isEmpty(pic)) {
            Glide.with(context).load(pic).apply(EpgMusicListAdapter.getRequestOptions(context))
                    .into((ImageView) itemView.findViewById(R.id.music_pic));
        }
        // A recycled view may have been the focused row of another position.
        if (itemView == focusedItem) {
            focusedItem = null;
        }
        updateBackground(itemView, false);
        return itemView;
    }

    public boolean hasFocusedItem() {
        return focusedItem != null;
    }

    /** Moves the focused look to this row. */
    public void focusItem(View itemView) {
        if (focusedItem != null && focusedItem != itemView) {
            updateBackground(focusedItem, false);
        }
        focusedItem = itemView;
        if (itemView != null) {
            updateBackground(itemView, true);
        }
    }

    public void focusFirstItem(View itemView) {
        focusItem(itemView);
    }

    /** false clears the focused look; true shows it again on the last focused row. */
    public void setItemFocused(boolean focused) {
        if (focusedItem == null) return;
        updateBackground(focusedItem, focused);
        if (!focused) {
            focusedItem = null;
        }
    }

    /**
     * Focused: the focus image, else the focus gradient, else an outline in the focus colour.
     * Not focused: the default image, else the default gradient, else nothing.
     */
    private void updateBackground(View itemView, boolean focused) {
        ImageView bgView = itemView.findViewById(R.id.music_bg);
        itemView.setBackground(null);
        String image = focused ? params.getItemFocusImage() : params.getItemDefaultBgImage();
        BackColorStyle colors = focused ? params.getItemFocusBgColor() : params.getItemDefaultBgColor();
        if (!TextUtils.isEmpty(image)) {
            Glide.with(context).load(image).apply(EpgMusicListAdapter.getRequestOptions(context)).into(bgView);
        } else if (colors != null && colors.getGradualColor() != null) {
            GradientDrawable gradient = new GradientDrawable(colors.getGradientOrientation(), colors.getGradualColor());
            gradient.setGradientType(colors.getStyle());
            bgView.setImageDrawable(gradient);
        } else {
            bgView.setImageDrawable(null);
            if (focused && !TextUtils.isEmpty(params.getItemFocusColor())) {
                itemView.setBackground(outline(params.getItemFocusColor()));
            }
        }
    }

    private Drawable outline(String color) {
        try {
            ShapeDrawable shape = new ShapeDrawable(new RectShape());
            shape.getPaint().setColor(Color.parseColor(color));
            shape.getPaint().setStyle(Paint.Style.STROKE);
            shape.getPaint().setStrokeWidth(AutoSizeUtils.mm2px(context, 2));
            return shape;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
