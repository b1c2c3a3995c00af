/*
 * Covers a screen area with a placeholder layer. The layer shows either a LayerContent that builds
 * its own view, or one of three built-in layouts chosen by LayerType: no network, no data, or no
 * data with a QR code. Both paths remove the previous children first. The layer holds at most one
 * QR bitmap and one content object, releasing them when they are replaced and again when it leaves
 * the window. When a content supplies a focus view, the layer listens to that view's focus,
 * remembers the focused view as the default, and forwards each change to an optional agent
 * listener.
 */
package cn.calnovo.karaoke.box.view.filllayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.calnovo.karaoke.box.base.AppSettings;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.utils.QrCodeEncoder;

import com.google.zxing.BarcodeFormat;

import me.jessyan.autosize.utils.AutoSizeUtils;

public class UniformFillLayer extends FrameLayout implements View.OnFocusChangeListener {
    // LayerType is written in full below: inside a View the simple name means View.LayerType.

    private LayerContent layerContent;
    /**
     * The view callers should focus when the layer appears. It is set from the content's focus
     * view and then updated to whichever registered view last gained focus.
     */
    private View defaultFocusView;
    /**
     * Bitmap drawn by the built-in QR layout, owned by this layer and recycled before a new layout
     * is inflated and on detach.
     */
    private Bitmap qrBitmap;
    private View.OnFocusChangeListener agentFocusChangeListener;

    public UniformFillLayer(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UniformFillLayer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The layer takes focus itself only when no child wants it, so key focus lands on the
        // placeholder's own buttons.
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
    }

    public void hide() {
        setVisibility(GONE);
    }

    public boolean hasContent() {
        // True only when the layer is shown and holds at least one child; a visible but empty
        // layer, or a hidden one with children, counts as having no content.
        return getVisibility() == VISIBLE && getChildCount() > 0;
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void setLayerContent(LayerContent layerContent) {
        LayerContent oldContent = this.layerContent;
        this.layerContent = layerContent;
        // A null content, or a null view from createView, leaves the current children in place.
        if (layerContent != null) {
            View view = layerContent.createView(getContext(), this);
            if (view != null) {
                removeAllViews();
                // Recycled only once its views are gone, as a recycled bitmap must not be drawn.
                if (oldContent != null && oldContent != layerContent) {
                    oldContent.recycle();
                }
                setVisibility(View.VISIBLE);
                addView(view);
                // Read after createView because a content's focus view is made there, as in the
                // empty-list content; registering this listener lets onFocusChange track it.
                defaultFocusView = layerContent.getFocusView();
                if (defaultFocusView != null) {
                    defaultFocusView.setOnFocusChangeListener(this);
                }
            }
        }
    }

    public void showLayer(cn.calnovo.karaoke.box.view.filllayer.LayerType type) {
        showLayerWithNotice(type, null);
    }

    public void showLayerWithNotice(cn.calnovo.karaoke.box.view.filllayer.LayerType type, String notice) {
        showLayerWithQr(type, notice, null);
    }

    public View getDefaultFocusView() {
        return defaultFocusView;
    }

    public void showLayerWithQr(cn.calnovo.karaoke.box.view.filllayer.LayerType type, String notice, String qrData) {
        // Clearing children, the focus view and the old QR bitmap first means each call starts
        // from an empty layer, whatever was shown before, including a LayerContent.
        removeAllViews();
        defaultFocusView = null;
        if (qrBitmap != null) {
            qrBitmap.recycle();
            qrBitmap = null;
        }
        show();
        // Each case inflates into this layer and fills tv_filllayer_notice only for a non-empty
        // notice, so null or "" keeps the layout's own text; a type outside the three cases leaves
        // the layer visible but empty.
        switch (type) {
            case NO_NET:
                inflate(getContext(), R.layout.fragment_uniform_filllayer_net, this);
                if (!TextUtils.isEmpty(notice)) {
                    ((TextView) findViewById(R.id.tv_filllayer_notice)).setText(notice);
                }
                break;
            case NO_DATA:
                inflate(getContext(), R.layout.fragment_uniform_filllayer_data, this);
                if (!TextUtils.isEmpty(notice)) {
                    ((TextView) findViewById(R.id.tv_filllayer_notice)).setText(notice);
                }
                break;
            case NO_DATA_QR:
                inflate(getContext(), R.layout.fragment_uniform_filllayer_data_qr, this);
                if (!TextUtils.isEmpty(notice)) {
                    ((TextView) findViewById(R.id.tv_filllayer_notice)).setText(notice);
                }
                if (!TextUtils.isEmpty(qrData)) {
                    ImageView qrImage = findViewById(R.id.iv_qr);
                    // The QR side is 300 layout millimetres, converted to pixels by AutoSizeUtils
                    // so the code scales with the screen.
                    int qrWidth = AutoSizeUtils.mm2px(getContext(), 300);
                    // The app setting decides whether the round icon is decoded and passed to the
                    // encoder as a logo.
                    if (AppSettings.getInstance().isQrLogoEnabled()) {
                        Bitmap logo = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_round, null);
                        qrBitmap = QrCodeEncoder.getInstance().encodeQrCodeWithLogo(qrData, BarcodeFormat.QR_CODE, null, qrWidth, qrWidth, null, logo);
                    } else {
                        qrBitmap = QrCodeEncoder.getInstance().encodeQrCode(qrData, BarcodeFormat.QR_CODE, null, qrWidth, qrWidth, null);
                    }
                    qrImage.setImageBitmap(qrBitmap);
                    // The encoded text is kept as the image's tag so it can be read back from the
                    // view.
                    qrImage.setTag(qrData);
                }
                break;
        }
        // This method clears defaultFocusView along with the old children, so no view is left
        // here to re-register the listener on.
        if (defaultFocusView != null) {
            defaultFocusView.setOnFocusChangeListener(this);
        }

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Releases resources when the layer leaves the window; the layerContent reference stays
        // set.
        if (qrBitmap != null) {
            qrBitmap.recycle();
            qrBitmap = null;
        }
        if (layerContent != null) {
            layerContent.recycle();
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only gaining focus updates the default, so losing focus keeps the last focused view as
        // the one to restore.
        if (hasFocus) {
            defaultFocusView = v;
        }
        if (agentFocusChangeListener != null) {
            agentFocusChangeListener.onFocusChange(v, hasFocus);
        }
    }

    /**
     * Holds one listener at a time; a new call replaces the old one, and null stops forwarding.
     */
    public void setAgentFocusChangeListener(OnFocusChangeListener agentFocusChangeListener) {
        this.agentFocusChangeListener = agentFocusChangeListener;
    }
}
