/*
 * A banner that greets the signed-in user with a nickname and a round-cropped avatar, then hides
 * itself after a set time. setUserBean builds a left-to-right gradient background, fills the
 * views, and starts a CountDownTimer for duration milliseconds. When the timer finishes, the
 * container becomes GONE, either at once or after the configured exit animation ends. animType,
 * duration and the corner radius come from the WelcomeView styleable; the defaults are no
 * animation and 2000 ms.
 */
package cn.calnovo.karaoke.box.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.calnovo.karaoke.box.model.net.UserBean;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.utils.UserInfoManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

public class WelcomeView extends LinearLayout {
    private View          rootView;
    private ImageView     avatarView;
    private LinearLayout  container;
    private TextView      nameView;
    private int           cornerRadius;
    private int           animType;
    private int           duration;
    /**
     * Values of the animType attribute. Any other value is treated like ANIM_NONE.
     */
    private final int ANIM_NONE         = 0;
    private final int ANIM_LEFT_TO_RIGHT  = 1;
    private final int ANIM_BOTTOM_TO_TOP  = 2;

    public WelcomeView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WelcomeView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.WelcomeView);
        cornerRadius = ta.getDimensionPixelSize(2, 0);
        animType = ta.getInt(0,ANIM_NONE);
        duration = ta.getInt(1,2000);
        ta.recycle();
        // Inflating with this view as parent attaches layout_welcome and returns this view, so
        // rootView is the WelcomeView itself.
        rootView = LinearLayout.inflate(context, R.layout.layout_welcome, this);
        bindViews();
    }

    @NonNull
    private static GradientDrawable createGradientBackground(int startColor, int endColor,
                                                             int radius) {
        int[] colors = new int[]{startColor, endColor};
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        // Corner radii come in x/y pairs ordered top-left, top-right, bottom-right, bottom-left.
        // Only the two left corners are rounded, and the right edge stays square.
        float[] radii = new float[8];
        radii[0] = radius;
        radii[1] = radius;
        radii[2] = 0;
        radii[3] = 0;
        radii[4] = 0;
        radii[5] = 0;
        radii[6] = radius;
        radii[7] = radius;
        gradientDrawable.setCornerRadii(radii);
        return gradientDrawable;
    }

    private void bindViews() {
        avatarView = rootView.findViewById(R.id.img_avatar);
        container = rootView.findViewById(R.id.cl_welcome);
        nameView = rootView.findViewById(R.id.tv_user_name);
    }

    public void setUserBean(UserBean userBean) {
        //设置渐变背景，结束色透明度为180
        int startColor = UserInfoManager.getInstance().isVip() ? 0xfff2d29b : 0xffffffff;
        int endColor = Color.argb(180, Color.red(startColor), Color.green(startColor),
                Color.blue(startColor));
        GradientDrawable gradientDrawable = createGradientBackground(startColor, endColor,
                cornerRadius);
        container.setBackground(gradientDrawable);
        // Made visible on each call, since an earlier call may have left the container GONE.
        container.setVisibility(VISIBLE);
        nameView.setText(userBean.nickName);
        // Glide ties the load to this view's lifecycle and crops the avatar to a circle.
        Glide.with(this)
                .load(userBean.headerImg)
                .apply(RequestOptions.circleCropTransform())
                .into(avatarView);
        final Animation animation;
        if (animType == ANIM_LEFT_TO_RIGHT) {
            animation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_dismiss_l2r);
        } else if (animType == ANIM_BOTTOM_TO_TOP) {
            animation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_dismiss_b2t);
        }else{
            animation = null;
        }
        // The 1000 ms tick does nothing; only onFinish acts, after duration ms (2000 ms by
        // default).
        new CountDownTimer(duration, 1000) {
            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                if(animation==null){
                    container.setVisibility(GONE);
                }else {
                    // Hiding in onAnimationEnd lets the exit animation play fully before the
                    // container leaves the layout.
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            container.setVisibility(GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    container.startAnimation(animation);
                }
            }
        }.start();
    }
}
