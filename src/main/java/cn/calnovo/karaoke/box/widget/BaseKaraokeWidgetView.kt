/*
 * A subclass of MainTitleView that adds nothing; JvmOverloads also provides a two-argument
 * constructor where defStyleAttr defaults to 0.
 */
package cn.calnovo.karaoke.box.widget

import android.content.Context
import android.util.AttributeSet
import cn.calnovo.karaoke.box.view.MainTitleView

open class BaseKaraokeWidgetView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int = 0,
) : MainTitleView(context, attrs, defStyleAttr) {}
