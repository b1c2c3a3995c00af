/*
 * Binds a list of MusicInfo entries to rows inflated from item_epg_music_list. Each row gets the
 * song name, its singers joined with slashes and a cover loaded through Glide, and a click passes
 * the item and its position to the listener. A row's background follows its focus: every focus
 * change and every bind call updateItemBackground, which picks an image URL, a cached gradient or
 * a stroke outline from listParams. While focused, a row carries the "focus" tag, and the shared
 * focusCount decides when the parent EpgMusicListView hears that focus arrived. The rounded-corner
 * RequestOptions are static and are built in onCreateViewHolder, before any bind loads an image.
 */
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.calnovo.karaoke.box.callback.music.MusicItemListener;
import cn.calnovo.karaoke.box.model.response.MusicListInfoBean;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.utils.ListUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.calnovo.epg.glide.GlideImageUtils;
import com.calnovo.epg.model.BackColorStyle;
import com.calnovo.epg.model.EpgMusicListStyle;
import com.calnovo.epg.view.recyclerview.EpgMusicListView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

import me.jessyan.autosize.utils.AutoSizeUtils;

public class EpgMusicListAdapter extends RecyclerView.Adapter<EpgMusicListAdapter.EpgListHolder> {

    /**
     * Shared by every instance of the adapter and null until getRequestOptions first runs;
     * onCreateViewHolder calls that, so image loads in later binds find it set.
     */
    private static RequestOptions requestOptions;
    /**
     * Taken from the parent in each onCreateViewHolder; all Glide calls and mm2px conversions use
     * it.
     */
    private Context context;
    /**
     * Style for row height and backgrounds; createItemView stores the default params here when it
     * is still null.
     */
    private EpgMusicListStyle.EpgMusicListParams listParams;
    private List<MusicListInfoBean.MusicInfo> musicList;
    /**
     * Focus gains minus focus losses over all rows; a gain that finds it at zero is the one
     * reported to the parent grid.
     */
    private int focusCount;
    private MusicItemListener.OnItemClickListener itemClickListener;

    /**
     * Keyed by style name, such as "ItemFocusBgColor", so a gradient built from listParams is
     * reused by later rows instead of being rebuilt.
     */
    private Map<String, Drawable> drawableCache = new HashMap<>();

    public EpgMusicListAdapter(List<MusicListInfoBean.MusicInfo> musicList, MusicItemListener.OnItemClickListener itemClickListener) {
        this.musicList = musicList;
        this.itemClickListener = itemClickListener;
    }

    /**
     * Returns a rectangular outline 2mm wide (scaled by mm2px) in the given color, or null if
     * Color.parseColor rejects the string; a null result leaves the row with no background.
     */
    private Drawable createStrokeDrawable(String itemFocusColor) {
        ShapeDrawable shapeDrawable;
        try {
            shapeDrawable = new ShapeDrawable(new RectShape());
            shapeDrawable.getPaint().setColor(Color.parseColor(itemFocusColor));
            shapeDrawable.getPaint().setStyle(Paint.Style.STROKE);
            shapeDrawable.getPaint().setStrokeWidth(AutoSizeUtils.mm2px(context, 2));
        } catch (Exception e1) {
            e1.printStackTrace();
            shapeDrawable = null;
        }
        return shapeDrawable;
    }

    /**
     * Returns null when the style has no gradual colors; otherwise builds a gradient from the
     * style's orientation and colors and uses its style as the gradient type.
     */
    private Drawable createGradientDrawable(BackColorStyle itemFocusBgColor) {
        GradientDrawable gradientDrawable;
        if (itemFocusBgColor.getGradualColor() == null) {
            gradientDrawable = null;
        } else {
            gradientDrawable = new GradientDrawable(itemFocusBgColor.getGradientOrientation(), itemFocusBgColor.getGradualColor());
            gradientDrawable.setGradientType(itemFocusBgColor.getStyle());
        }
        return gradientDrawable;
    }

    @NonNull
    @Override
    public EpgListHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The context is refreshed from the parent so later Glide and size calls use the list's
        // own context.
        context = parent.getContext();
        getRequestOptions(context);
        View view = createItemView(parent);
        return new EpgListHolder(view);
    }

    private View createItemView(ViewGroup parent) {
        // Defaults are filled in here, so once any row exists updateItemBackground can read
        // listParams without a null check.
        if (listParams == null) listParams = EpgMusicListStyle.getDefaultParams();

        final View itemView = LayoutInflater.from(context).inflate(R.layout.item_epg_music_list, parent, false);


        // Plain layout params, which the grid turns into its own (it can't take a RecyclerView's).
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AutoSizeUtils.mm2px(context, listParams.getItemHeight()));
        itemView.setLayoutParams(layoutParams);
        // Focusable so that D-pad navigation lands on rows; the listener below keeps both the tag
        // and the background in step with focus.
        itemView.setFocusable(true);
        itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // The tag is set before the parent is notified, because
                    // EpgMusicListView.isLastItemFocused reads this tag when deciding whether to
                    // forward the change.
                    itemView.setTag("focus");
                    if (focusCount == 0) {
                        if (itemView.getParent() instanceof EpgMusicListView)
                            ((EpgMusicListView) itemView.getParent()).notifyFocusChange(hasFocus);
                    }
                    focusCount++;
                } else {
                    focusCount--;
                    itemView.setTag(null);
                }

                //改变颜色
                updateItemBackground(itemView, hasFocus);
            }
        });
        return itemView;
    }

    /**
     * Builds the shared options lazily on the first call; later calls return that same object
     * whatever context they pass.
     */
    public static RequestOptions getRequestOptions(Context context) {
        if (requestOptions == null) {
            initRequestOptions(context);
        }
        return requestOptions;
    }

    /**
     * Rounds all corners by 5mm and keeps both the source and the transformed images in the disk
     * cache.
     */
    private static void initRequestOptions(Context context) {
        requestOptions = GlideImageUtils.withRoundedCorners(context, AutoSizeUtils.mm2px(context, 5), RoundedCornersTransformation.CornerType.ALL)
                .diskCacheStrategy(DiskCacheStrategy.ALL);
    }

    /**
     * Besides text and image, each bind reapplies the focus background, because a recycled row may
     * still show another item's state, and it rebinds the click.
     */
    @Override
    public void onBindViewHolder(@NonNull EpgListHolder holder, int position) {
        // musicList comes with the adapter; getItemCount reads it too.
        MusicListInfoBean.MusicInfo musicInfo = musicList.get(position);
        //设置名称
        holder.setName(musicInfo.getNameNorm());
        //设置歌手
        List<MusicListInfoBean.MusicInfo.ActorInfo> actor = musicInfo.getActor();
        String s = joinActorNames(actor);
        holder.setSinger(s);
        //图片
        String ottPic = musicInfo.getOttPic();
        // Falls back to the generic image. If both are empty, loadPic skips the load and sets
        // picView back to the layout's placeholder.
        if (TextUtils.isEmpty(ottPic)) ottPic = musicInfo.getImage();
        holder.loadPic(ottPic);

        //设置焦点样式
        holder.refreshFocusState();

        //设置点击监听
        holder.bindClick(musicInfo, holder.getLayoutPosition());
    }

    /**
     * Joins names with "/": actors A and B build "A/B/", and the trailing slash is then removed to
     * give "A/B". A null or empty list returns "" before the loop, so the delete never runs on an
     * empty builder.
     */
    private String joinActorNames(List<MusicListInfoBean.MusicInfo.ActorInfo> actor) {
        StringBuilder builder = new StringBuilder();
        if (ListUtils.Companion.isEmpty(actor)) return "";
        for (MusicListInfoBean.MusicInfo.ActorInfo actorInfo : actor) {
            builder.append(actorInfo.getNameNorm()).append("/");
        }
        builder.deleteCharAt(builder.length() - 1);
        return builder.toString();
    }

    @Override
    public int getItemCount() {
        return musicList.size();
    }

    /**
     * 设置焦点背景
     */
    private void updateItemBackground(View itemView, boolean hasFocus) {
        // Backgrounds use two layers: images and gradients go into the music_bg ImageView, while
        // the stroke outline is set as the row's own background.
        ImageView bgView = itemView.findViewById(R.id.music_bg);
        // Cleared first so that a stroke set while the row was focused does not stay once focus
        // leaves.
        if (itemView.getBackground() != null) {
            itemView.setBackground(null);
        }

        String imgUrl = null;
        Drawable drawable = null;

        // When focused, a focus image URL wins, then the gradient focus color, then the stroke
        // color; when unfocused, the default image wins, then the default gradient, and otherwise
        // nothing is shown.
        if (hasFocus) {
            if (TextUtils.isEmpty(listParams.getItemFocusImage())) {
                if (listParams.getItemFocusBgColor() != null) {
                    //focus 渐变色
                    String key = "ItemFocusBgColor";
                    drawable = drawableCache.get(key);
                    if (drawable == null) {
                        drawable = createGradientDrawable(listParams.getItemFocusBgColor());
                        drawableCache.put(key, drawable);
                    }
                } else if (!TextUtils.isEmpty(listParams.getItemFocusColor())) {
                    //stroke颜色
                    String key = "ItemFocusColor";
                    Drawable focusDrawable = drawableCache.get(key);
                    // The stroke goes straight onto the row background and leaves drawable null,
                    // so bgView is cleared below.
                    itemView.setBackground(focusDrawable == null ? createStrokeDrawable(listParams.getItemFocusColor()) : focusDrawable);
                }
            } else imgUrl = listParams.getItemFocusImage();
        } else {
            if (TextUtils.isEmpty(listParams.getItemDefaultBgImage())) {
                if (listParams.getItemDefaultBgColor() != null) {
                    //渐变色
                    String key = "ItemDefaultBgColor";
                    drawable = drawableCache.get(key);
                    if (drawable == null) {
                        drawable = createGradientDrawable(listParams.getItemDefaultBgColor());
                        drawableCache.put(key, drawable);
                    }
                }
            } else imgUrl = listParams.getItemDefaultBgImage();
        }


        // Image URLs load with the shared rounded options. A gradient is sized to bgView's current
        // size, which is 0x0 before the first layout, and is then handed to Glide.
        if (imgUrl != null) {
            Glide.with(context).load(imgUrl).apply(requestOptions).into(bgView);
        } else if (drawable != null) {
            drawable.setBounds(0, 0, bgView.getWidth(), bgView.getHeight());
            Glide.with(context).load(drawable).into(bgView);
        } else {
            bgView.setImageDrawable(null);
        }
    }

    /**
     * Looks up the row's child views once per inflated row so that binds do not search for them
     * again.
     */
    protected class EpgListHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        TextView singerView;
        ImageView picView;
        ImageView bgView;

        public EpgListHolder(@NonNull View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.music_name);
            singerView = itemView.findViewById(R.id.music_singer_name);
            picView = itemView.findViewById(R.id.music_pic);
            bgView = itemView.findViewById(R.id.music_bg);
        }

        public void refreshFocusState() {
            // Uses the row's real focus, so a recycled row that holds focus keeps the focus
            // background after rebinding.
            updateItemBackground(itemView, itemView.hasFocus());
        }

        /**
         * The position is captured at bind time and reported unchanged on every click until the
         * row is bound again.
         */
        public void bindClick(final MusicListInfoBean.MusicInfo info, final int position) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemClickListener != null)
                        itemClickListener.onItemClick(info, position, view);
                }
            });
        }

        public void setName(String name) {
            nameView.setText(name);
        }

        /**
         * With a URL, the image loads using the rounded options. Otherwise clear cancels any
         * pending load on picView first, so a late result from an earlier bind cannot replace the
         * placeholder.
         */
        public void loadPic(String url) {
            if (!TextUtils.isEmpty(url))
                Glide.with(context).load(url).apply(requestOptions).into(picView);
            else {
                Glide.with(context).clear(picView);
                picView.setImageResource(R.drawable.placeholder);
            }
        }

        public void setSinger(String singer) {
            singerView.setText(singer);
        }
    }
}
