/*
 * Draws a rounded bar under a tab strip that follows paging, sliding between the bounds of the
 * current and next tab as the page offset goes from 0 to 1. onPositionDataProvide supplies the tab
 * bounds, onPageScrolled computes the rectangle and its fill and invalidates, and onDraw only
 * paints the stored rectangle. The fill is a linear gradient across the bar when a GradientColor
 * is set, otherwise a blend between entries of a colour list.
 */
package com.calnovo.epg.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.calnovo.epg.model.EpgTabStyle;

import java.util.List;

import net.lucode.hackware.magicindicator.FragmentContainerHelper;
import net.lucode.hackware.magicindicator.buildins.ArgbEvaluatorHolder;
import net.lucode.hackware.magicindicator.buildins.UIUtil;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.model.PositionData;

class GradientIndicatorView extends View implements IPagerIndicator {
    /**
     * Both are linear, so the two edges move at the same rate as the offset.
     */
    private Interpolator startInterpolator = new LinearInterpolator();
    private Interpolator endInterpolator = new LinearInterpolator();
    private float yOffset;
    private float xOffset;
    private float lineHeight;
    private float roundRadius;
    private float padding;
    /**
     * 0 uses the whole tab bounds and 1 the tab content bounds, each inset by xOffset; 2 is a bar
     * padding wide centred in the tab.
     */
    private int mode;
    private Paint paint;
    private EpgTabStyle.GradientColor gradientColor;
    private List<Integer> colorList;
    private List<PositionData> tabPositions;
    private RectF rect = new RectF();

    public GradientIndicatorView(Context context) {
        super(context);
        this.initPaint(context);
    }


    private void initPaint(Context context) {
        // Flag 1 is Paint.ANTI_ALIAS_FLAG. Defaults are a 3 dp bar and, for mode 2, a 10 dp width.
        this.paint = new Paint(1);
        this.paint.setStyle(Paint.Style.FILL);
        this.lineHeight = UIUtil.dip2px(context, 3.0D);
        this.padding = UIUtil.dip2px(context, 10.0D);
    }

    @Override
    public void onPositionDataProvide(List<PositionData> positionDataList) {
        this.tabPositions = positionDataList;
    }

    public void setGradientColor(EpgTabStyle.GradientColor gradientColor) {
        this.gradientColor = gradientColor;
    }

    public void setLineHeight(float lineHeight) {
        this.lineHeight = lineHeight;
    }

    public void setPadding(float padding) {
        this.padding = padding;
    }

    public void setMode(int mode) {
        // Only modes 0, 1 and 2 exist; any other value throws and leaves the mode unchanged.
        if (mode != 2 && mode != 0 && mode != 1) {
            throw new IllegalArgumentException("mode " + mode + " not supported.");
        } else {
            this.mode = mode;
        }
    }

    public void setRoundRadius(float roundRadius) {
        this.roundRadius = roundRadius;
    }

    public void setYOffset(float yOffset) {
        this.yOffset = yOffset;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Before the first onPageScrolled the rectangle is empty, so nothing shows.
        canvas.drawRoundRect(this.rect, this.roundRadius, this.roundRadius, this.paint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Without tab bounds the bar keeps its last position and colour.
        if (this.tabPositions != null && !this.tabPositions.isEmpty()) {
            PositionData current = FragmentContainerHelper.getImitativePositionData(this.tabPositions, position);
            PositionData next = FragmentContainerHelper.getImitativePositionData(this.tabPositions, position + 1);
            float leftX;
            float nextLeftX;
            float rightX;
            float nextRightX;
            if (this.mode == 0) {
                leftX = current.mLeft + this.xOffset;
                nextLeftX = next.mLeft + this.xOffset;
                rightX = current.mRight - this.xOffset;
                nextRightX = next.mRight - this.xOffset;
            } else if (this.mode == 1) {
                leftX = current.mContentLeft + this.xOffset;
                nextLeftX = next.mContentLeft + this.xOffset;
                rightX = current.mContentRight - this.xOffset;
                nextRightX = next.mContentRight - this.xOffset;
            } else {
                // Mode 2 example: tab left 100, width 200, padding 30 gives left 185 and right
                // 215, a 30 px bar centred at 200.
                leftX = current.mLeft + (current.width() - this.padding) / 2.0F;
                nextLeftX = next.mLeft + (next.width() - this.padding) / 2.0F;
                rightX = (current.width() + this.padding) / 2.0F + current.mLeft;
                nextRightX = (next.width() + this.padding) / 2.0F + next.mLeft;
            }
            // Each edge moves by the offset: at 0.5 between lefts 100 and 300 the left edge sits
            // at 200.
            this.rect.left = leftX + (nextLeftX - leftX) * this.startInterpolator.getInterpolation(positionOffset);
            this.rect.right = rightX + (nextRightX - rightX) * this.endInterpolator.getInterpolation(positionOffset);
            // The bar sits yOffset above the bottom: height 60, lineHeight 6 and yOffset 4 give
            // top 50 and bottom 56.
            this.rect.top = this.getHeight() - this.lineHeight - this.yOffset;
            this.rect.bottom = this.getHeight() - this.yOffset;
            if (gradientColor != null) {
                // A new shader is built on every scroll step because it spans the current
                // rectangle; Color.parseColor throws on colour strings it cannot parse.
                LinearGradient shader = new LinearGradient(
                        rect.left,rect.top,rect.right,rect.bottom,
                        Color.parseColor(gradientColor.getStartColor()),
                        Color.parseColor(gradientColor.getEndColor()),
                        Shader.TileMode.CLAMP
                );
                this.paint.setShader(shader);
            } else if (this.colorList != null && this.colorList.size() > 0) {
                // Colours are picked modulo the list size, with Math.abs for negative positions;
                // with 3 colours, position 4 at offset 0.5 blends colour 1 and colour 2 halfway.
                int currentColor = ArgbEvaluatorHolder.eval(positionOffset, (Integer)this.colorList.get(Math.abs(position) % this.colorList.size()), (Integer)this.colorList.get(Math.abs(position + 1) % this.colorList.size()));
                this.paint.setColor(currentColor);
            }

            this.invalidate();
        }
    }

    /**
     * Selection and scroll state need no handling; all positioning comes from onPageScrolled.
     */
    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
