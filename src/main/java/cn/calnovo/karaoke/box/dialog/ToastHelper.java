/*
 * Shows custom toasts: it builds a view with an optional icon and a text, places it by gravity and
 * offset, and keeps at most one toast from this helper on screen by cancelling the previous one.
 * Each public path first checks that the context's activity is neither finishing nor destroyed,
 * then shows at once on the main thread or posts showToastView to the main looper. On API 24 and
 * 25 each toast's internal handler is wrapped, so a BadTokenException during display is logged
 * instead of thrown. The singleton's toast field is the state shared by all calls.
 */
package cn.calnovo.karaoke.box.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.orhanobut.logger.Logger;

import cn.calnovo.karaoke.box.open.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.calnovo.ui.dialog.DialogManager;

import java.lang.reflect.Field;

import me.jessyan.autosize.AutoSizeCompat;
import me.jessyan.autosize.utils.AutoSizeUtils;

/**
 * <p>Toast显示帮助类</p>
 * <p>在该类中统一了各种方式的吐司显示</p>
 */
public class ToastHelper {
    private ToastHelper() {}
    /**
     * volatile makes double-checked locking work, so another thread never sees a partly
     * constructed instance.
     */
    private static volatile ToastHelper instance;

    /**
     * The last toast shown; it is cancelled before the next one is created, so a new message
     * replaces the old one instead of waiting in the system queue behind it.
     */
    private Toast toast = null;
    private ToastCallback callback = null;

    /**
     * 获取默认单例.
     *
     * @return ToastHelper 单例
     */
    public static ToastHelper getInstance() {
        // The outer check avoids taking the lock once the instance exists; the inner one stops two
        // threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (ToastHelper.class) {
                if (instance == null) {
                    instance = new ToastHelper();
                }
            }
        }
        return instance;
    }

    private int getYOffset(Context context,int gravity){
        switch (gravity) {
            case Gravity.BOTTOM:
                // Only an exact BOTTOM gets a lift of 100 converted units; any other value,
                // including combined flags such as BOTTOM|CENTER_HORIZONTAL, gets 0.
                return AutoSizeUtils.mm2px(context,100);
            default:
                return AutoSizeUtils.mm2px(context,0);
        }
    }


    private boolean isContextValid(Context context) {
        Activity activity = findActivity(context);
        // A context with no Activity in its wrapper chain, such as the application context, is
        // accepted as long as it is non-null.
        if (activity == null) {
            return context != null;
        }
        if (activity.isFinishing()) {
            return false;
        }
        // isDestroyed exists only from API 17, so older devices rely on the isFinishing check
        // alone.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed();
    }

    private Activity findActivity(Context context) {
        Context ctx = context;
        // Unwraps ContextWrapper layers through getBaseContext until an Activity turns up;
        // reaching a non-wrapper or a null base ends the walk with null.
        while (ctx instanceof ContextWrapper) {
            if (ctx instanceof Activity) {
                return (Activity) ctx;
            }
            ctx = ((ContextWrapper) ctx).getBaseContext();
        }
        return null;
    }

    /**
     * 在Android N系统中替换新的Handler
     */
    @SuppressLint("SoonBlockedPrivateApi")
    private void hookToastHandler(Toast toast) {
        // Other API levels return without touching the toast.
        if(Build.VERSION.SDK_INT >= 24 && Build.VERSION.SDK_INT <= 25){
            if(toast == null) return;
            try {
                // Reads the toast's non-public mTN object and then its mHandler field by
                // reflection; if any lookup fails, the exception is logged and the toast is shown
                // unchanged.
                Field sField_TN = Toast.class.getDeclaredField("mTN");
                sField_TN.setAccessible(true);
                Object sField_TN_Value = sField_TN.get(toast);
                if(sField_TN_Value == null) { return; }
                Field sField_TN_Handler = sField_TN_Value.getClass().getDeclaredField("mHandler");
                sField_TN_Handler.setAccessible(true);
                Object sField_TN_Handler_Value = sField_TN_Handler.get(sField_TN_Value);
                // The instanceof check keeps a handler from being wrapped twice if the same toast
                // is hooked again.
                if(sField_TN_Handler_Value instanceof Handler && !(sField_TN_Handler_Value instanceof SafeToastHandler)){
                    sField_TN_Handler.set(sField_TN_Value,new SafeToastHandler((Handler) sField_TN_Handler_Value));
                }
            } catch (Exception e) {
                Logger.d(e.toString());
            }
        }
    }

    /**
     * Forwards each message to the original handler and swallows only
     * WindowManager.BadTokenException, thrown when the toast window's token is no longer valid;
     * any other exception still propagates.
     */
    private static class SafeToastHandler extends Handler {
        private final Handler delegate;

        SafeToastHandler(Handler delegate) {
            // Bound to the main looper, so messages sent to it reach the delegate's dispatch on
            // that thread.
            super(Looper.getMainLooper());
            this.delegate = delegate;
        }

        @Override
        public void dispatchMessage(Message paramAnonymousMessage) {
            try{
                delegate.dispatchMessage(paramAnonymousMessage);
            }catch (WindowManager.BadTokenException e){
                Logger.d(e.toString());
            }
        }
    }

    /**
     * 显示一个在{@link Gravity#BOTTOM}的一个文本吐司.
     *
     * @param context 显示View的Context,注意: 此处尽可能不要传全局的Application的Context
     * @param message 需要显示的文本MessageId 或者 直接Message
     */
    public void showBottomText(Context context, Object message) {
        // A null icon gives a text-only toast at the bottom.
        showBottomIconAndText(context, null, message);
    }

    /**
     * 显示一个在指定位置的文本吐司.
     *
     * @param context 显示View的Context,注意: 此处尽可能不要传全局的Application的Context
     * @param message 需要显示的文本MessageId 或者 直接Message
     */
    public void showTextAt(Context context,int gravity, Object message) {
        if(!isContextValid(context)) return;
        // createToastView returns null on failure, and showView then drops the toast; offset
        // example: BOTTOM gives (0, 100 converted units), TOP gives (0, 0).
        View toastView = createToastView(context,null, message);
        // 设置吐司的显示位置
        showView(context, toastView, gravity, new Point(0,getYOffset(context,gravity)), Toast.LENGTH_SHORT);
    }


    /**
     * 显示一个在{@link Gravity#BOTTOM}的一个图文吐司.
     *
     * @param context 显示View的Context,注意: 此处尽可能不要传全局的Application的Context
     * @param iconId  需要显示的图标,资源ID或Bitmap. 不需要显示图标的话传null
     * @param message 需要显示的文本MessageId 或者 直接Message
     */
    public void showBottomIconAndText(Context context, Object iconId, Object message) {
        if(!isContextValid(context)) return;
        View toastView = createToastView(context,iconId, message);
        showView(context, toastView, Gravity.BOTTOM, new Point(0,getYOffset(context,Gravity.BOTTOM)), Toast.LENGTH_SHORT);
    }

    /**
     * 以吐司显示自定义的View.
     * @param activity 展示该吐司的上下文,建议不要为ApplicationContext
     * @param view  要展示的View
     */
    public void showView(Context activity,View view,int gravity, Point point,int duration){
        if(!isContextValid(activity)) return;
        if(view == null) return;
        // Off the main thread the toast is posted to the main looper and built by showToastView,
        // which checks the context again because the activity may finish before the post runs.
        if(Looper.myLooper() != Looper.getMainLooper()){
            new Handler(Looper.getMainLooper()).post(() -> showToastView(activity, view, duration, gravity, point));
        }else{
            if(!isContextValid(activity)) return;
            try {
                if (toast != null) {
                    toast.cancel();
                    toast = null;
                }
                // The Toast itself uses the application context; only the validity checks above
                // tie its display to the activity's state.
                toast = new Toast(activity.getApplicationContext());
                toast.setView(view);
                toast.setDuration(duration);
                toast.setGravity(gravity, point.x, point.y);
                // Gives the toast view the system UI visibility flags reported by DialogManager.
                toast.getView().setSystemUiVisibility(DialogManager.INSTANCE.getUiVisibility());
                // The handler is hooked before show, so the wrapper is already in place when the
                // show message is dispatched.
                hookToastHandler(toast);
                toast.show();
            } catch (Exception e) {
                Logger.d(e.toString());
            }
        }
    }

    /**
     * 创建一个ToastView.
     *
     * @param context 创建该View的上下文,注意: 此处尽可能不要传全局的Application的Context
     * @param icon    icon id or Bitmap
     * @param text    Text Id or String
     * @return 返回ToastView
     */
    private View createToastView(Context context, Object icon, Object text) {
        // 加载自定义的View
        try {
            // Inflated with the application context and no parent; Glide below uses the caller's
            // context, which ties the image load to that context's lifecycle.
            LayoutInflater inflater = LayoutInflater.from(context.getApplicationContext());
            View toastView = inflater.inflate(R.layout.toast_universal, null);
            ImageView imageView = toastView.findViewById(R.id.toast_img);
            TextView textView = toastView.findViewById(R.id.toast_text);

            // 设置图片
            if (icon == null) {// 如果图片为空,则让这个图片显示为Gone
                imageView.setVisibility(View.GONE);
            } else {
                RequestBuilder<Drawable> requestBuilder = null;
                // An icon of any type other than Bitmap or Integer leaves the image visible but
                // empty.
                imageView.setVisibility(View.VISIBLE);
                // 加载Bitmap或资源图片
                if (icon instanceof Bitmap) {
                    requestBuilder = Glide.with(context).load(((Bitmap)icon));
                } else if (icon instanceof Integer) {
                    requestBuilder = Glide.with(context).load(((Integer) icon));
                }
                if (requestBuilder != null) {
                    // Glide's into must run on the main thread, so calls from other threads post
                    // it there.
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        requestBuilder.into(imageView);
                    } else {
                        RequestBuilder<Drawable> builder = requestBuilder;
                        new Handler(Looper.getMainLooper()).post(() -> builder.into(imageView));
                    }
                }
            }
            // 设置文字内容
            if (text != null) {
                if (text instanceof String) {
                    textView.setText(((String) text));
                } else if (text instanceof Integer) {
                    // An Integer is used as a string resource id; other types, or null, leave the
                    // layout's text as it is.
                    textView.setText(((Integer) text));
                }
            }
            return toastView;
        } catch (Exception e) {
            // Any failure yields null, which showView treats as nothing to show.
            Logger.d(e.toString());
        }
        return null;
    }

    private void showToastView(Context context, View toastView,int duration,int gravity,Point offset){
        if(!isContextValid(context)) return;
        try {
            int i = AutoSizeUtils.mm2px(context,2f);
            // Reapplies AutoSize's density to the global resources before the toast is built on
            // this posted path.
            AutoSizeCompat.autoConvertDensityOfGlobal(context.getResources());
            if (toast != null) {
                toast.cancel();
                toast = null;
            }
            toast = new Toast(context.getApplicationContext());
            toast.setView(toastView);
            toast.setDuration(duration);
            toast.setGravity(gravity, offset.x, offset.y);

            toast.getView().setSystemUiVisibility(DialogManager.INSTANCE.getUiVisibility());
            hookToastHandler(toast);
            toast.show();
        } catch (Exception e) {
            Logger.d(e.toString());
        }
    }


    /**
     * Toast弹出回调
     */
    public interface ToastCallback {

    }
}
