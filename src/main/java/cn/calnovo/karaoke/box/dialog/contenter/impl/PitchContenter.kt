package cn.calnovo.karaoke.box.dialog.contenter.impl

import android.content.Context
import android.content.DialogInterface
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import cn.calnovo.karaoke.box.open.R
import cn.calnovo.karaoke.box.storage.PreferenceStore
import com.calnovo.ui.dialog.DialogHolder
import me.jessyan.autosize.utils.AutoSizeUtils

/**
 * The player bar's pitch dialog: the pitch slider alone, steps 0..10 as ModulationSeekBarListener
 * maps them, starting at the stored pitch.
 */
class PitchContenter : DialogHolder<Any>() {
    private val steps = listOf(0.7f, 0.74f, 0.79f, 0.85f, 0.92f, 1f, 1.1f, 1.19f, 1.27f, 1.34f, 1.4f)

    override fun createView(context: Context, parent: ViewGroup): View {
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        layout.minimumWidth = AutoSizeUtils.mm2px(context, 500f)
        val title = TextView(context)
        title.setText(R.string.effect_modulation)
        layout.addView(title)
        val seekBar = SeekBar(context)
        seekBar.max = steps.size - 1
        val stored = PreferenceStore.getInstance().getString("PITCH", "1.0").toFloat()
        seekBar.progress = steps.indexOf(stored).takeIf { it >= 0 } ?: 5
        seekBar.setOnSeekBarChangeListener(ModulationSeekBarListener())
        layout.addView(seekBar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        seekBar.requestFocus()
        return layout
    }

    override fun onShow() {
    }

    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        return false
    }
}
