/*
 * Builds a configurable dialog fragment: a Builder collects title, content, buttons, custom view,
 * padding, width, gravity and callbacks, and build() hands that Builder to the dialog as its
 * params. When initViews runs, the dialog applies the window layout, then sets the title and
 * content, adds the custom view, inflates one TextView per ButtonParams into the button row, and
 * may schedule auto-dismiss. A click on a button goes through ButtonClickListener, which calls the
 * button's callback and then dismisses the dialog unless dismissOnClick is false. onDismiss
 * reports the cancelled flag to the DismissCallback, and showIfNeeded shows the dialog under a tag
 * only when no added fragment holds that tag.
 */
package cn.calnovo.karaoke.box.dialog;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;

import cn.calnovo.karaoke.box.dialog.base.BaseRxDialog;
import cn.calnovo.karaoke.box.dialog.base.DialogConfig;
import cn.calnovo.karaoke.box.dialog.custom.CustomView;
import cn.calnovo.karaoke.box.dialog.custom.DialogAware;
import cn.calnovo.karaoke.box.open.R;

import com.zhy.autolayout.utils.AutoUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The Builder constructor is not the default one, so a fragment the system recreates goes through
 * the empty constructor and has null params; this is why most methods check params for null.
 */
@SuppressLint("ValidFragment")
public class UniversalRxDialog extends BaseRxDialog {

    @BindView(R.id.dialog_universal_root)
    ViewGroup mRoot;
    @BindView(R.id.dialog_universal_container)
    LinearLayout mContainer;
    @BindView(R.id.dialog_universal_title)
    TextView mTitleTV;
    @BindView(R.id.dialog_universal_content)
    TextView mContentTV;
    @BindView(R.id.ll_container_buttons)
    LinearLayout mLLContainerButtons;
    @BindView(R.id.fl_universal_container)
    FrameLayout mFLUniversalContainer;
    /**
     * The Builder this dialog was built from, held by reference; the dialog also writes back into
     * it (config, width, tag, customViewHolder).
     */
    Builder params;

    /**
     * One TextView per ButtonParams, in list order; it stays null until createButtons runs with a
     * non-null button list.
     */
    private List<TextView> buttonViews;

    public UniversalRxDialog() {
    }

    protected UniversalRxDialog(Builder params) {
        this.params = params;
    }

    /**
     * Does nothing when params.buttons is null, so the button row keeps the visibility it has in
     * the layout.
     */
    private void createButtons() {
        if (params.buttons != null) {
            if (buttonViews == null) {
                buttonViews = new ArrayList<>();
            } else {
                buttonViews.clear();
            }
            for (int i = 0; i < params.buttons.size(); i++) {
                final ButtonParams buttonParams = params.buttons.get(i);
                // Inflating with the row as parent but not attaching yields
                // LinearLayout.LayoutParams, which the margin casts below depend on.
                TextView textView = (TextView) (params.buttonLayoutRes > 0 ?
                        LayoutInflater.from(getContext()).inflate(params.buttonLayoutRes, mLLContainerButtons, false) :
                        LayoutInflater.from(getContext()).inflate(R.layout.dialog_universal_button, mLLContainerButtons, false));

                // A button is focusable in touch mode only when the view is not in touch mode, so
                // key navigation can focus it while a tap clicks it at once.
                if (textView.isInTouchMode()) {
                    textView.setFocusableInTouchMode(false);
                } else {
                    textView.setFocusableInTouchMode(true);
                }

                // The button must be in buttonViews before the pair step reads index i-1. With a
                // margin of 60, buttons 0 and 1 get a right margin of 30 and a left margin of 30;
                // a third button gets no margin until a fourth one follows.
                buttonViews.add(textView);

                //每两个按钮平分间距
                if ((i + 1) % 2 == 0) {
                    ((LinearLayout.LayoutParams) buttonViews.get((i - 1)).getLayoutParams()).rightMargin = params.buttonMargin / 2;
                    ((LinearLayout.LayoutParams) textView.getLayoutParams()).leftMargin = params.buttonMargin / 2;
                }
                AutoUtils.auto(textView);
                mLLContainerButtons.addView(textView);
                textView.setOnClickListener(new ButtonClickListener(this, buttonParams));
                // textRes wins over text; with neither set, the button keeps the text from its
                // layout.
                if (buttonParams.textRes > 0) {
                    textView.setText(buttonParams.textRes);
                } else if (!TextUtils.isEmpty(buttonParams.text)) {
                    textView.setText(buttonParams.text);
                }
                //设置初始焦点
                if (buttonParams.requestFocus) {
                    // If several buttons request focus, the last one created keeps it.
                    textView.requestFocus();
                }
            }

            // An empty list hides the row, while a null list skips this whole block.
            if (params.buttons.size() > 0) {
                mLLContainerButtons.setVisibility(View.VISIBLE);
            } else {
                mLLContainerButtons.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public int getLayoutRes() {
        return R.layout.dialog_universal;
    }

    /**
     * Creates a default DialogConfig on the first call and stores it in params, so later calls
     * return the same object; returns null when there are no params.
     */
    @Override
    public DialogConfig getDialogConfig() {
        if (params != null) {
            if (params.config == null) {
                params.config = new DialogConfig();
            }
            return params.config;
        }
        return null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Reports the cancelled flag before the base dismissal runs.
        if (params != null && params.dismissCallback != null) {
            params.dismissCallback.onResult(cancelled);
        }
        super.onDismiss(dialog);
    }

    /**
     * titleRes is applied after title, so it wins when both are set; visibility follows the final
     * text, so the title hides when the text is empty.
     */
    private void updateTitle() {
        if (mTitleTV != null) {
            if (!TextUtils.isEmpty(params.title)) {
                mTitleTV.setText(params.title);
            }
            if (params.titleRes > 0) {
                mTitleTV.setText(params.titleRes);
            }
            mTitleTV.setVisibility(mTitleTV.getText().toString().length() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Works like updateTitle: contentRes overrides content, and empty text hides the view.
     */
    private void updateContent() {
        if (mContentTV != null) {
            if (!TextUtils.isEmpty(params.content)) {
                mContentTV.setText(params.content);
            }
            if (params.contentRes > 0) {
                mContentTV.setText(params.contentRes);
            }
            mContentTV.setVisibility(mContentTV.getText().toString().length() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    private void applyWindowLayout() {

        // A Drawable is used directly and an Integer is taken as a resource id; a background of
        // any other type is ignored.
        if (params.background != null) {
            if (params.background instanceof Drawable) {
                mRoot.setBackground(((Drawable) params.background));
            } else if (params.background instanceof Integer) {
                mRoot.setBackgroundResource(((Integer) params.background));
            }
        }

        //GetWindow
        WindowManager.LayoutParams attributes = getDialog().getWindow().getAttributes();
        //Padding
        if (params.padding != null) {
            // The array order is left, top, right, bottom, as setPadding and noPadding build it.
            mContainer.setPadding(params.padding[0], params.padding[1], params.padding[2], params.padding[3]);
        } else {
            // With no padding given, the container gets 30 scaled width units on each side and 50
            // scaled height units at the top and bottom.
            int padding30 = (int) (AutoUtils.getPercentWidth1px() * 30.0F);
            int padding50 = (int) (AutoUtils.getPercentHeight1px() * 50.0F);
            mContainer.setPadding(padding30, padding50, padding30, padding50);
        }

        //Width
        ViewGroup.LayoutParams containerLp = mContainer.getLayoutParams();
        // Width 0 means unset. The scaled default is written back into params, so a later layout
        // pass reuses it.
        if (params.width == 0) {
            params.width = (int) (getResources().getDimensionPixelSize(R.dimen.rxdialog_width) * AutoUtils.getPercentWidth1px());
        }
        containerLp.width = params.width;
        mContainer.setLayoutParams(containerLp);
        // gravityOffsets holds gravity, x offset and y offset in that order, as setGravity2 fills
        // it.
        if (params.gravityOffsets != null) {
            getDialog().getWindow().setGravity(params.gravityOffsets[0]);
            attributes.x = params.gravityOffsets[1];
            attributes.y = params.gravityOffsets[2];
        }
        //设置窗口
        attributes.width = params.width != WindowManager.LayoutParams.MATCH_PARENT ? WindowManager.LayoutParams.WRAP_CONTENT : WindowManager.LayoutParams.MATCH_PARENT;
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The window wraps its content unless params.width is MATCH_PARENT, so the container's
        // explicit width sets the dialog's width; for example, a width of 600 gives a 600-wide
        // window.
        getDialog().getWindow().setAttributes(attributes);
        if (params.maxHeight > 0) {
            // The listener only acts when maxHeight is above 0; at 0 the window height stays
            // WRAP_CONTENT.
            getView().addOnLayoutChangeListener(new LayoutChangeListener(this));
        }
        setCancelable(params.cancelable);
    }


    /**
     * customViewHolder wins over a raw customView when both are set.
     */
    private void setupCustomView() {
        if (params.customViewHolder != null) {
            if (params.customViewHolder instanceof DialogAware) {
                ((DialogAware) params.customViewHolder).bindDialog(this);
            }
            // A DialogAware holder is bound to this dialog before createView, so it can use the
            // dialog while building its view.
            View customView = params.customViewHolder.createView(getContext(), mFLUniversalContainer);
            if (customView != null) {
                // The container and its parent take the width and height from the custom view's
                // own layout params, so createView must return a view that has them.
                AutoUtils.auto(customView);
                ((ViewGroup) mFLUniversalContainer.getParent()).getLayoutParams().width = mFLUniversalContainer.getLayoutParams().width = customView.getLayoutParams().width;
                ((ViewGroup) mFLUniversalContainer.getParent()).getLayoutParams().height = mFLUniversalContainer.getLayoutParams().height = customView.getLayoutParams().height;
                mFLUniversalContainer.addView(customView);
            }
        } else if (params.customView != null) {
            ViewGroup parent = (ViewGroup) params.customView.getParent();
            // A View can have only one parent, and addView would throw if the view were still
            // attached elsewhere.
            if (parent != null) {
                parent.removeView(params.customView);
            }
            mFLUniversalContainer.addView(params.customView);
            AutoUtils.auto(mFLUniversalContainer);
        }
    }

    /**
     * Returns null before createButtons has run or when no buttons were added.
     */
    public List<TextView> getButtons() {
        return buttonViews;
    }

    @Override
    public void initViews() {
        // Does nothing on a recreated dialog with null params; autoDismissDelay (default 8000) is
        // used only when autoDismiss is true.
        if (params != null) {
            applyWindowLayout();
            updateTitle();
            updateContent();
            setupCustomView();
            createButtons();

            if (params.autoDismiss) {
                runDelayed(params.autoDismissDelay);
            }
        }
    }

    /**
     * 默认焦点给 默认按钮
     */
    public void focusDefaultButton() {
        // Falls back to the first child, and unlike createButtons the first button that requests
        // focus wins here; this relies on child i being button i.
        if (params != null && params.buttons != null && params.buttons.size() > 0) {
            View defaultButton = mLLContainerButtons.getChildAt(0);
            for (int i = 0; i < params.buttons.size(); i++) {
                if (params.buttons.get(i).requestFocus) {
                    defaultButton = mLLContainerButtons.getChildAt(i);
                    break;
                }
            }
            if (defaultButton != null) {
                defaultButton.requestFocus();
            }
        }
    }

    /**
     * Generates a random tag only once and stores it in params, so a second call on the same
     * dialog finds itself and skips show; fragmentManager must be non-null.
     */
    public synchronized void showIfNeeded() {
        if (params != null) {
            if (TextUtils.isEmpty(params.tag)) {
                params.tag = UUID.randomUUID().toString();
            }
            Fragment existFragment = params.fragmentManager.findFragmentByTag(params.tag);
            if (existFragment == null || !existFragment.isAdded()) {
                show(params.fragmentManager, params.tag);
            }
        }
    }

    public void setCustomView(CustomView customView) {
        // The bound container must exist, so call this after the view has been created; the old
        // children are removed before the new holder's view is added.
        if (params != null && customView != null) {
            this.params.customViewHolder = customView;
            mFLUniversalContainer.removeAllViews();
            setupCustomView();
        }
    }

    /**
     * ButtonClickCallback
     */
    public interface ButtonClickCallback {
        void onClick(DialogInterface dialog, Object tag);
    }


    /**
     * DismissCallback
     */
    public interface DismissCallback {
        void onResult(boolean cancelled);
    }

    /**
     * 获取Button
     */
    public TextView getButton(int index) {
        // Returns null for an index past the end or before the buttons exist.
        if (buttonViews != null && index < buttonViews.size()) {
            return buttonViews.get(index);
        }
        return null;
    }

    /**
     * Only the CustomView holder is recycled; a raw customView has no release step here.
     */
    @Override
    public void releaseResources() {
        if (params != null && params.customViewHolder != null) {
            params.customViewHolder.recycle();
        }
    }

    /**
     * UniversalRxDialog Builder
     */
    public static class Builder {

        private String tag;
        private FragmentManager fragmentManager;
        private String content;
        private String title;
        private int contentRes;
        private int titleRes;

        private View customView;
        CustomView customViewHolder;
        private int buttonLayoutRes;
        /**
         * The default gap between a pair of buttons is 60 scaled width units, split 30/30 by
         * createButtons.
         */
        private int buttonMargin = (int) (AutoUtils.getPercentWidth1px() * 60.0F);

        private List<ButtonParams> buttons;
        private DialogConfig config;
        private boolean cancelable = true;
        private boolean autoDismiss = false;
        /**
         * This delay is used only when autoDismiss is true.
         */
        private long autoDismissDelay = 8000;
        //gravity,xOffset,yOffset

        private int[] gravityOffsets;//特殊
        /**
         * Null means the default padding; noPadding stores zeros instead.
         */
        private int[] padding;//特殊
        private DismissCallback dismissCallback;
        /**
         * Either a Drawable or an Integer resource id; applyWindowLayout ignores any other type.
         */
        private Object background;
        private int width = 0;
        /**
         * A value of 0 or less disables the height limit.
         */
        int maxHeight;

        public Builder(FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
        }

        public Builder setButtonLayoutRes(int buttonLayoutRes) {
            this.buttonLayoutRes = buttonLayoutRes;
            return this;
        }

        public Builder setContentRes(int contentRes) {
            this.contentRes = contentRes;
            return this;
        }

        public Builder setTitleRes(int titleRes) {
            this.titleRes = titleRes;
            return this;
        }

        /**
         * 设置自动消失
         * 说明：
         * 1)传入autoDismiss 为false，则autoDismissDelay 无效
         * 2)传入为true,已传入的autoDismissDelay 为准
         */
        public Builder setAutoDismiss(boolean autoDismiss, long autoDismissDelay) {
            this.autoDismiss = autoDismiss;
            this.autoDismissDelay = autoDismissDelay;
            return this;
        }

        /**
         * 设置位置
         * 目前支持gravity
         */
        public Builder setGravity2(int gravity, int xOffset, int yOffset) {
            // The order gravity, x offset, y offset is the one applyWindowLayout reads.
            gravityOffsets = new int[3];
            gravityOffsets[0] = gravity;
            gravityOffsets[1] = xOffset;
            gravityOffsets[2] = yOffset;
            return this;
        }

        public Builder setBackground(Object object) {
            this.background = object;
            return this;
        }

        public Builder noPadding() {
            padding = new int[]{0, 0, 0, 0};
            return this;
        }

        public Builder setPaddingAll(int padding) {
            return setPadding(padding, padding, padding, padding);
        }

        public Builder setPadding(int left, int top, int right, int bottom) {
            padding = new int[]{left, top, right, bottom};
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setButtonMargin(int buttonMargin) {
            this.buttonMargin = buttonMargin;
            return this;
        }

        public Builder setCustomView(View customView) {
            this.customView = customView;
            return this;
        }

        /**
         * Buttons are shown in the order they are added.
         */
        public Builder addButton(ButtonParams button) {
            if (buttons == null) {
                buttons = new ArrayList<>();
            }
            buttons.add(button);
            return this;
        }

        public Builder setDismissCallback(DismissCallback dismissCallback) {
            this.dismissCallback = dismissCallback;
            return this;
        }

        /**
         * A holder set here takes precedence over a View set through the other overload.
         */
        public Builder setCustomView(CustomView customViewHolder) {
            this.customViewHolder = customViewHolder;
            return this;
        }

        public Builder setConfig(DialogConfig config) {
            this.config = config;
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        /**
         * The dialog keeps this Builder itself, not a copy.
         */
        public UniversalRxDialog build() {
            return new UniversalRxDialog(this);
        }


    }

    /**
     * ButtonParams
     */
    public static class ButtonParams {
        String text;
        int textRes;
        boolean requestFocus;
        boolean dismissOnClick;
        ButtonClickCallback listener;

        /**
         * Copies the ButtonBuilder's values; by default a button does not request focus and does
         * dismiss the dialog on click.
         */
        private ButtonParams(ButtonBuilder builder) {
            this.text = builder.text;
            this.textRes = builder.textRes;
            this.requestFocus = builder.requestFocus;
            this.dismissOnClick = builder.dismissOnClick;
            this.listener = builder.listener;
        }

        /**
         * 创建Button参数
         */
        public static final class ButtonBuilder {
            private String text;
            private int textRes;
            private boolean requestFocus = false;
            private boolean dismissOnClick = true;
            private ButtonClickCallback listener;

            public ButtonBuilder setTextRes(int textRes) {
                this.textRes = textRes;
                return this;
            }

            public ButtonBuilder setRequestFocus(boolean requestFocus) {
                this.requestFocus = requestFocus;
                return this;
            }

            public ButtonBuilder setListener(ButtonClickCallback listener) {
                this.listener = listener;
                return this;
            }

            public ButtonBuilder setDismissOnClick(boolean dismissOnClick) {
                this.dismissOnClick = dismissOnClick;
                return this;
            }

            public ButtonParams build() {
                return new ButtonParams(this);
            }

        }
    }

    /** A button click: the button's callback, then the dialog goes unless the button keeps it. */
    private static class ButtonClickListener implements View.OnClickListener {
        private final UniversalRxDialog dialog;
        private final ButtonParams button;

        ButtonClickListener(UniversalRxDialog dialog, ButtonParams button) {
            this.dialog = dialog;
            this.button = button;
        }

        @Override
        public void onClick(View v) {
            if (button.listener != null) {
                // The callback gets the platform dialog and the fragment tag, and runs before any
                // dismissal, so the dialog is still showing.
                button.listener.onClick(dialog.getDialog(), dialog.getTag());
            }
            if (button.dismissOnClick) {
                // Allowing state loss keeps a click that comes after the state has been saved from
                // throwing.
                dialog.dismissAllowingStateLoss();
            }
        }
    }

    /** Keeps the dialog's window at most params.maxHeight tall once it is laid out. */
    private static class LayoutChangeListener implements View.OnLayoutChangeListener {
        private final UniversalRxDialog dialog;

        LayoutChangeListener(UniversalRxDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // For example, with maxHeight 600 a layout 800 tall caps the window at 600; the next
            // layout, at 600 or less, returns here.
            if (dialog.params == null || dialog.getDialog() == null || bottom - top <= dialog.params.maxHeight) {
                return;
            }
            WindowManager.LayoutParams attributes = dialog.getDialog().getWindow().getAttributes();
            attributes.height = dialog.params.maxHeight;
            dialog.getDialog().getWindow().setAttributes(attributes);
        }
    }
}
