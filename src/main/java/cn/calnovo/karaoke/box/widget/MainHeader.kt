package cn.calnovo.karaoke.box.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import cn.calnovo.karaoke.box.fragment.HomeFragment
import cn.calnovo.karaoke.box.player.core.NormalPlayQueue
import cn.calnovo.karaoke.box.utils.UserInfoManager

/**
 * The home screen's header bar: the title view's buttons, user and VIP info, the ordered-songs
 * count and the push-channel icon.
 */
class MainHeader @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int = 0,
) : BaseKaraokeWidgetView(context, attrs, defStyleAttr) {

    /** Shown while the push channel is on. */
    @JvmField
    val pushView: ImageView = ImageView(context).apply {
        setImageResource(android.R.drawable.stat_notify_sync_noanim)
        visibility = View.GONE
    }

    private var fragment: HomeFragment? = null

    init {
        addView(pushView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.START or Gravity.CENTER_VERTICAL
        ))
    }

    fun attach(fragment: HomeFragment) {
        this.fragment = fragment
    }

    /** Fills the header from the current state: licence logo, the user, the queue size. */
    fun initHeader() {
        updateLicenseLogo()
        val user = UserInfoManager.getInstance().user
        if (user != null && UserInfoManager.getInstance().isLoggedIn) {
            setUserInfo(user)
        }
        setSongNumber(NormalPlayQueue.getInstance().playList.size)
    }
}
