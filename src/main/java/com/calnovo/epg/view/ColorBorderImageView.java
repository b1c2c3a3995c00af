/*
 * Shows an image chosen by the view's selection and focus state, loading it with Glide from a URL
 * or a drawable, and exposes border, corner, gradient, margin and radius values through the
 * ColorBorder interface. A loaded flag makes loadImage act once until clearImage, setSelected or
 * setFocusChange resets it, so repeated onLayout and visibility callbacks don't restart requests.
 * Visibility hints drive the lifecycle: a visible hint loads, an invisible hint clears the request
 * and the image. setUrls or setDrawables must be called first, because every load checks for their
 * RequestOptions and does nothing without them.
 */
package com.calnovo.epg.view;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.AbsoluteLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.calnovo.sdk.util.glide.GlideOptions;
import com.calnovo.sdk.view.bomb.BoundaryLessLayout;

public class ColorBorderImageView extends androidx.appcompat.widget.AppCompatImageView implements BoundaryLessLayout.ColorBorder {

    /** 最近一次 onDisplayHint 的值，0=VISIBLE, 4=INVISIBLE */
    private int displayHint=0;
    private boolean block;
    private String borderColor;
    private int borderWidth;
    private String cornerType;
    public int stateFlag=0;
    private int margin;
    private int radius;
    private  String[] gradientColor;
    private String urlDefault;
    private String urlSelected; // 焦点

    private String urlFocusedFull;
    private String urlNormal;
    private Drawable drawableNormal;
    private Drawable drawableDefault; // 默认图片
    private Drawable drawableSelected;
    private RequestOptions requestOptions;
    /**
     * Resource ids taken from the options given to setUrls or setDrawables; loadImage puts them
     * back on the options before each load.
     */
    private int placeholderId, errorId;
    /**
     * True once a load has been started; loadImage returns early while it is set.
     */
    private boolean loaded;

    public ColorBorderImageView(Context context) {
        super(context);
    }

    public ColorBorderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // 以当前显示的图片作为占位图和错误图
    private RequestOptions applyPlaceholder(RequestOptions requestOptions) {
        // A null options object is returned as is, and the callers then skip their Glide call.
        if (requestOptions != null) {
            Drawable placeHolder = this.getDrawable();
            //占位图不为null 并且未跳过内存缓存时，设置占位图
            if (placeHolder != null && !GlideOptions.getInstance().isSkipMemoryCache()) {
                // Cloning leaves the stored options untouched, so the drawable placeholder applies
                // to this one request; using the current image keeps it on screen instead of a
                // blank while the new one loads.
                requestOptions = requestOptions.clone().placeholder(placeHolder).error(placeHolder);
            }
        }
        return requestOptions;
    }

    /**
     * @param defaultDrawable 默认图片
     * @param selectedDrawable 选中时的图片
     * @param requestOptions 加载选项
     */
    public void  setDrawables(Drawable defaultDrawable,Drawable selectedDrawable,RequestOptions requestOptions){
        drawableDefault = defaultDrawable;
        drawableSelected = selectedDrawable;
        this.requestOptions = requestOptions;
        // requestOptions must be non-null here; the ids are kept so loadImage can reapply them
        // before each load.
        this.placeholderId = requestOptions.getPlaceholderId();
        this.errorId = requestOptions.getErrorId();
    }
    public void  setUrls(String urlDefault,String urlSelected,String urlNormal,String uriFocusedFull,RequestOptions requestOptions){
        this.urlDefault = urlDefault;
        this.urlSelected = urlSelected;
        this.urlNormal = urlNormal;
        this.urlFocusedFull =  uriFocusedFull;
        this.requestOptions = requestOptions;
        this.placeholderId = requestOptions.getPlaceholderId();
        this.errorId = requestOptions.getErrorId();
    }
    private void clearImage()
    {
        // Nothing to clear unless a load was started; resetting the flag lets the next visible
        // hint load again.
        if(!loaded){
            return;
        }
        loaded = false;
        Glide.with(this).clear(this);
        // Resource 0 removes the drawable, so getDrawable returns null and the next
        // applyPlaceholder call adds no placeholder.
        setImageResource(0);
    }
    private void loadImage(boolean isScroll,boolean homeFocused){
        // Only the first call after a reset starts requests; later calls from onLayout and
        // onDisplayHint stop here.
        if(loaded){
            return;
        }
        loaded = true;
        if(requestOptions!=null){
            requestOptions = requestOptions.placeholder(placeholderId).error(errorId);
        }
        RequestOptions requestOptions1;
        // When selected, the selected URL wins over the selected drawable; with neither set,
        // control falls through to the default image.
        if(isSelected()) {// 获得了焦点
            requestOptions1 = applyPlaceholder(requestOptions);
            if (!TextUtils.isEmpty(urlSelected) && requestOptions1 != null) {
                Glide.with(this).load(urlSelected).apply(requestOptions1).into(this);
                return;
            }
            if (drawableSelected != null && requestOptions1!= null) {
                Glide.with(this).load(drawableSelected).apply(requestOptions1).into(this);
                return;
            }
        }else if(!isScroll){
            if(homeFocused){
                // 加载未选中的图片
                requestOptions1 = applyPlaceholder(requestOptions);
                if (!TextUtils.isEmpty(urlNormal) &&requestOptions1!=null) {
                    Glide.with(this).load(urlNormal).apply(requestOptions1).into(this);
                    return;
                }
                if (drawableNormal != null && requestOptions1!=null) {
                    Glide.with(this).load(drawableNormal).apply(requestOptions1).into(this);
                    return;
                }
            }else if(!TextUtils.isEmpty(urlNormal)){
                if (!TextUtils.isEmpty(urlDefault)&&requestOptions!=null) {
                    Glide.with(this).load(urlDefault).apply(requestOptions).into(this);
                    return;
                }
                if (drawableDefault!=null&&requestOptions!=null) {
                    Glide.with(this).load(drawableDefault).apply(requestOptions).into(this);
                    return;
                }
            }
        }

        // 加载默认图片
        if(!TextUtils.isEmpty(urlDefault)&&requestOptions!=null){
            // Fallback for every case that returned nothing above, including each unselected
            // scroll-path call: the default URL first, else the default drawable.
            Glide.with(this).load(urlDefault).apply(requestOptions).into(this);
        }else if(drawableDefault!=null&&requestOptions!=null){
            Glide.with(this).load(drawableDefault).apply(requestOptions).into(this);
        }

        // Reached only on the fallback path; preloading puts the selected and normal URLs in
        // Glide's cache so a later state change can show them sooner.
        if (!TextUtils.isEmpty(urlSelected) &&requestOptions!=null){
            Glide.with(this).load(urlSelected).apply(requestOptions).preload() ;
        }
        if (!TextUtils.isEmpty(urlNormal) &&requestOptions!=null){
            Glide.with(this).load(urlNormal).apply(requestOptions).preload() ;
        }


    }
    @Override
    public Animator getBorderViewSmallAnim() {
        return null;
    }

    @Override
    public Animator getBorderViewLargeAnim() {
        return null;
    }

    @Override
    public boolean isBlock() {
        return block;
    }

    public void setBlock(boolean bool) {
        this.block = bool;
    }

    @Override
    public String getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(String borderColor) {
        this.borderColor = borderColor;
    }

    @Override
    public String getCornerType() {
        return cornerType;
    }

    public void setCornerType(String cornerType) {
        this.cornerType = cornerType;
    }
    public String getUrlFocusedFull() {
        return urlFocusedFull;
    }

    public void setUrlFocusedFull(String urlFocusedFull) {
        this.urlFocusedFull = urlFocusedFull;
    }
    @Override
    public String[] getGradientColor() {
        return gradientColor;
    }

    public void setGradientColor(String[] gradientColor) {
        this.gradientColor = gradientColor;
    }

    @Override
    public int getMargin() {
        return margin;
    }

    public void setMargin(int margin) {
        this.margin = margin;
    }

    @Override
    public int getBorderWidth() {
        return borderWidth;
    }

    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
    }

    @Override
    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }



    @Override
    protected void onDisplayHint(int hint) {
        super.onDisplayHint(hint);
        displayHint = hint;
        // 0 and 4 are View.VISIBLE and View.INVISIBLE; other hints such as GONE neither load nor
        // clear, though displayHint still records them.
        if(hint ==0 ){
            loadImage(true,false);
        }else if(hint==4){
            clearImage();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // 位于父布局可见高度之外时不加载图片
        if(getParent() instanceof EpgItemView&&getParent().getParent() instanceof BoundaryLessLayout ){
            // Inside an EpgItemView within a BoundaryLessLayout, a hidden hint skips loading; the
            // load then waits for onDisplayHint(0).
            if(displayHint!=0){
                return;
            }
            int parentheight = ((BoundaryLessLayout)getParent().getParent()).getMeasuredHeight();
            int y = ((AbsoluteLayout.LayoutParams) ((EpgItemView) getParent()).getLayoutParams()).y;
            // An item whose top y is at or below the container's measured height is off screen;
            // with height 720, an item at y 720 or 800 is skipped until a later layout finds it
            // inside.
            if(y>=parentheight){
                return;
            }
        }
        loadImage(true,false);
    }
    public void setFocusChange(boolean hasFucus){
        loaded = false; // 必须的，否则不会重新加载了
        // isScroll false lets the focus branch choose between the normal and default images.
        loadImage(false,hasFucus);
    }
    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Clearing the flag forces a reload on every selection change, so the selected and
        // unselected images swap.
        loaded = false;
        loadImage(true,false);
    }
}
