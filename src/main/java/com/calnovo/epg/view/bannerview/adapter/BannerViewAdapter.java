/*
 * Builds each page on demand in instantiateItem as a FrameLayout holding one centred ImageView
 * loaded through Glide, and removes that page in destroyItem. The page view itself is the key
 * object, which isViewFromObject compares by identity. The click listener is read when OK is
 * pressed, so setting it after pages exist still takes effect.
 */
package com.calnovo.epg.view.bannerview.adapter;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.calnovo.epg.model.EpgBannerImage;
import com.calnovo.epg.view.bannerview.Banner;

import java.util.List;

/**
 * Pages of a banner tile: one image per entry (item size and corner radius in px), focusable so
 * OK reaches the click listener with the entry's position.
 */
public class BannerViewAdapter extends PagerAdapter {
    private final List<EpgBannerImage.ImageGroupBean> images;
    private final int itemWidth;
    private final int itemHeight;
    private final int radius;
    private Banner.OnBannerClickListener listener;

    public BannerViewAdapter(List<EpgBannerImage.ImageGroupBean> images, int itemWidth, int itemHeight, int radius) {
        this.images = images;
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
        this.radius = radius;
    }

    public void setOnBannerClickListener(Banner.OnBannerClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the pager shows no pages instead of failing.
        return images == null ? 0 : images.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        FrameLayout page = new FrameLayout(container.getContext());
        ImageView image = new ImageView(container.getContext());
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        image.setFocusable(true);
        // The lambda captures this page's position, which is the index into images passed to the
        // listener.
        image.setOnClickListener(v -> {
            if (listener != null) {
                listener.onBannerClick(position);
            }
        });
        // A width or height of 0 or less makes the image fill the page in that direction.
        page.addView(image, new FrameLayout.LayoutParams(itemWidth > 0 ? itemWidth : ViewGroup.LayoutParams.MATCH_PARENT,
                itemHeight > 0 ? itemHeight : ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // Corners are rounded only for a positive radius, which Glide's RoundedCorners takes in
        // px.
        if (radius > 0) {
            Glide.with(image).load(images.get(position).getImage()).transform(new RoundedCorners(radius)).into(image);
        } else {
            Glide.with(image).load(images.get(position).getImage()).into(image);
        }
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
