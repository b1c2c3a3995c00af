/*
 * A frame layout that shows two kinds of danmu. Text items go straight to an inner
 * DanmuViewAction. Image items wait in a queue and are shown one at a time. The view is its own
 * Runnable on a Handler: each tick either shows the pending bean and waits five seconds, or takes
 * the next queued bean, or, with nothing queued, checks again after one second. A bean without
 * text uses the picture container with a scale-in animation; a bean with text uses the second
 * container with rounded corners on a translucent background. Detaching stops the loop and
 * attaching again restarts it.
 */
package com.calnovo.sdk.view.danmu;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.calnovo.sdk.ui.R;

import java.util.ArrayList;
import java.util.Iterator;

import me.jessyan.autosize.utils.AutoSizeUtils;

public class DanmuView extends FrameLayout implements Runnable {

    /**
     * This is looked up only after setDanmuViewType has inflated one of two layouts, so its
     * concrete class follows the danmu_type attribute.
     */
    private DanmuViewAction danmuViewAction;
    private ImageView mImgWeChat;
    private ImageView mImgPicture;
    private ImageView mImgWeChatNew;
    private ImageView mImgPictureNew;
    private LinearLayout danmuViewContainerNew;
    private View danmuViewContainer;
    private Handler mHandler;
    private volatile ArrayList<DanmuBean> mImgList;
    private RequestOptions requestOptions;
    private ScaleAnimation mScaleAnimation;
    /**
     * Non-null means the next tick displays this bean; null means the next tick takes one from the
     * queue.
     */
    private DanmuBean danmuBean;
    private TextView mText;
    private RequestListener<Drawable> mContentListener;
    private RequestListener<Drawable> mWeChatListener;

    /**
     * Stays 0 until setCustomScale runs, and is passed to every text item created afterwards.
     */
    private float customScale = 0;

    public enum DanmuType {VIEW, SURFACE_VIEW}

    public DanmuView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        //加载布局
        int typeId = R.layout.view_danmu;
        // Inflating with attachToRoot false and then calling addView lets the layout's root params
        // be resolved against this FrameLayout.
        View view = LayoutInflater.from(context).inflate(typeId, this, false);
        this.addView(view);

        // 获取属性值
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.danmu_group, 0, 0);
        // The default of 1 selects VIEW, and any other value selects SURFACE_VIEW. This has to
        // come after addView, since setDanmuViewType looks for danmu_group inside the inflated
        // layout and returns early when it is absent.
        int type = typedArray.getInt(R.styleable.danmu_group_danmu_type, 1);
        this.setDanmuViewType(type == 1 ? DanmuType.VIEW : DanmuType.SURFACE_VIEW);
        typedArray.recycle();

        danmuViewAction = findViewById(R.id.danmu_view_txt);
        danmuViewContainer = findViewById(R.id.danmu_view_container);
        mImgWeChat = findViewById(R.id.danmu_view_wx);
        mImgPicture = findViewById(R.id.danmu_view_img);
        mText = findViewById(R.id.danmu_view_txt_new);
        mImgWeChatNew = findViewById(R.id.danmu_view_wx_new);
        mImgPictureNew = findViewById(R.id.danmu_view_img_new);
        danmuViewContainerNew = findViewById(R.id.danmu_view_container_new);

        mHandler = new Handler();
        // The first tick comes one second after construction. Handler() binds to the looper of the
        // thread running this constructor.
        mHandler.postDelayed(this, 1000);

        mImgList = new ArrayList<>();

        requestOptions = RequestOptions.circleCropTransform()
                .placeholder(R.drawable.def_danmu_circle)
                .error(R.drawable.def_danmu_circle);

        // Grows the picture from 10% to full size about its centre.
        mScaleAnimation = new ScaleAnimation(0.1f, 1f, 0.1f, 1f
                , Animation.RELATIVE_TO_SELF, 0.5f
                , Animation.RELATIVE_TO_SELF, 0.5f);
        mScaleAnimation.setDuration(2000);
        mImgPicture.setAnimation(mScaleAnimation);

        // Shows the picture and avatar only after the content image has loaded, and restarts the
        // scale animation each time. Returning false lets Glide still finish its normal handling
        // of the target.
        mContentListener = new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                try {
                    mImgPicture.setVisibility(VISIBLE);
                    mImgPicture.setImageDrawable(resource);
                    mScaleAnimation.reset();
                    mImgPicture.clearAnimation();
                    mImgPicture.startAnimation(mScaleAnimation);
                    mImgWeChat.setVisibility(VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        };
        mWeChatListener = new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                try {
                    mImgWeChat.setImageDrawable(resource);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        };
    }

    /**
     * A two-phase tick. With queue [A, B] and no pending bean, a tick hides everything, takes A
     * and calls itself. That second call shows A and schedules the next tick five seconds later.
     * The next tick takes B the same way. Once the queue is empty, it clears the background and
     * polls again every second.
     */
    private void playImg() {
        if (danmuBean != null) {
            // A null or empty text selects the picture-only layout.
            if (danmuBean.getData().getTxt() == null || danmuBean.getData().getTxt().length() == 0) {
                setBackgroundColor(Color.parseColor("#00000000"));
                danmuViewContainerNew.setVisibility(INVISIBLE);
                danmuViewContainer.setVisibility(VISIBLE);
                // Clearing cancels any earlier load into these views, so a slow earlier request
                // cannot overwrite the new images.
                Glide.with(getContext())
                        .clear(mImgPicture);
                Glide.with(getContext())
                        .clear(mImgWeChat);
                Glide.with(getContext())
                        .load(danmuBean.getData().getContent())
                        .listener(mContentListener)
                        .into(mImgPicture);
                Glide.with(getContext())
                        .load(danmuBean.getData().getAvatar())
                        .listener(mWeChatListener)
                        .apply(requestOptions)
                        .into(mImgWeChat);
            } else {
                // Alpha 0x7F gives roughly half-opaque black behind the text variant.
                setBackgroundColor(Color.parseColor("#7F000000"));
                danmuViewContainerNew.setVisibility(VISIBLE);
                danmuViewContainer.setVisibility(INVISIBLE);
                mText.setText(danmuBean.getData().getTxt());
                mText.requestFocus();
                Glide.with(getContext())
                        .clear(mImgPictureNew);
                Glide.with(getContext())
                        .clear(mImgWeChatNew);
                Glide.with(getContext())
                        .load(danmuBean.getData().getContent())
                        .listener(mContentListener)
                        .transform(new RoundedCorners(AutoSizeUtils.mm2px(getContext(), 50)))
                        .into(mImgPictureNew);
                Glide.with(getContext())
                        .load(danmuBean.getData().getAvatar())
                        .listener(mWeChatListener)
                        .apply(requestOptions)
                        .into(mImgWeChatNew);
            }
            // Clearing the bean makes the tick after the five-second display dequeue the next one.
            danmuBean = null;
            mHandler.postDelayed(this, 5000);
        } else {
            // Takes the oldest queued bean and removes it, so each image is shown once.
            Iterator<DanmuBean> it = mImgList.iterator();
            if (it.hasNext()) {
                danmuBean = it.next();
                it.remove();
            }
            // Everything is hidden before the next bean is shown, and also when the queue turns
            // out empty.
            mImgPicture.setVisibility(INVISIBLE);
            mImgWeChat.setVisibility(INVISIBLE);
            danmuViewContainer.setVisibility(INVISIBLE);
            danmuViewContainerNew.setVisibility(INVISIBLE);
            if (danmuBean != null) {
                playImg();
            } else {
                setBackgroundColor(Color.parseColor("#00000000"));
                mHandler.postDelayed(this, 1000);
            }
        }

    }

    /**
     * Beans with an empty type, or a type other than img or txt, are ignored. Image beans beyond
     * ten waiting are dropped. Text beans bypass the queue and are added to the head of the inner
     * view immediately.
     */
    public void addDanmu(DanmuBean danmuBean) {

        if (TextUtils.isEmpty(danmuBean.getType()))
            return;

        switch (danmuBean.getType()) {
            case "img":
                if (mImgList.size() < 10) {
                    mImgList.add(danmuBean);
                }
                break;
            case "txt":
                danmuViewAction.addItemToHead(new DanmuItemText(
                        getContext(),
                        danmuBean.getData().getAvatar(),
                        danmuBean.getData().getContent(),
                        customScale));
                break;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The handler is null only after a detach, so reattaching restarts the loop with a
        // one-second delay. A first attach keeps the handler and tick set up by the constructor.
        if (mHandler == null) {
            mHandler = new Handler();
            mHandler.postDelayed(this, 1000);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing pending ticks stops the loop. Nulling the handler is the signal
        // onAttachedToWindow checks to restart it.
        super.onDetachedFromWindow();
        mHandler.removeCallbacks(this);
        mHandler = null;
    }

    @Override
    public void run() {
        playImg();
    }

    /**
     * Sizes come from base values of 700, 480 and 100 multiplied by the scale. A scale of 0.5
     * gives a 350 container, a 240 picture, and a 50 avatar with a 50 top margin and 1 padding.
     * The avatar's params are cast to FrameLayout.LayoutParams, so its parent must be a
     * FrameLayout.
     */
    public void setCustomScale(float scale) {
        customScale = scale;

        ViewGroup.LayoutParams layoutParams = danmuViewContainer.getLayoutParams();
        layoutParams.width = layoutParams.height = (int) (700 * scale);

        ViewGroup.LayoutParams layoutParams2 = mImgPicture.getLayoutParams();
        layoutParams2.width = layoutParams2.height = (int) (480 * scale);

        LayoutParams layoutParams3 = (LayoutParams) mImgWeChat.getLayoutParams();
        layoutParams3.width = layoutParams3.height = (int) (100 * scale);
        layoutParams3.topMargin = layoutParams3.height;

        int padd = (int) (2 * scale);
        mImgWeChat.setPadding(padd, padd, padd, padd);


        // Only these two inner view types receive the scale; any other DanmuViewAction ignores it.
        if (danmuViewAction instanceof DanmuSurfaceViewText) {
            ((DanmuSurfaceViewText) danmuViewAction).setCustomScale(customScale);
        } else if (danmuViewAction instanceof DanmuViewText) {
            ((DanmuViewText) danmuViewAction).setCustomScale(customScale);
        }
    }

    /**
     * Does nothing when danmu_group is missing; otherwise replaces its children with the chosen
     * layout.
     */
    public void setDanmuViewType(DanmuType type) {
        FrameLayout layout = findViewById(R.id.danmu_group);
        if (layout == null) return;

        layout.removeAllViews();

        int rId = R.layout.view_danmu_view;
        if (type == DanmuType.VIEW) {
            rId = R.layout.view_danmu_view;
            LayoutInflater.from(getContext()).inflate(rId, layout);
        } else {
            rId = R.layout.view_danmu_surfaceview;
            LayoutInflater.from(getContext()).inflate(rId, layout);
        }
    }
}
