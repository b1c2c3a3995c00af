/*
 * Turns a modulation seek bar step into a pitch factor, applies it through PlayerManager and
 * stores it as text under "PITCH". Steps below 5 lower the pitch and steps above raise it. Step 5
 * and any step outside 0..10 give 1.0.
 */
package cn.calnovo.karaoke.box.dialog.contenter.impl

import android.widget.SeekBar
import cn.calnovo.karaoke.box.storage.PreferenceStore
import cn.calnovo.karaoke.box.player.core.PlayerManager

class ModulationSeekBarListener internal constructor() : SeekBar.OnSeekBarChangeListener {
    override fun onStartTrackingTouch(seekBar: SeekBar) {
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Only user moves count, so setting progress from code never changes the pitch.
        if (!fromUser) return
        val pitch = when(progress){
            0->{
                0.7f
            }
            1->{
                0.74f
            }
            2->{
                0.79f
            }
            3->{
                0.85f
            }
            4->{
                0.92f
            }
            5->{
                // Original pitch
                1f
            }
            6->{
                1.1f
            }
            7->{
                1.19f
            }
            8->{
                1.27f
            }
            9->{
                1.34f
            }
            10->{
                1.4f
            }
            else->{1f}
        }
        PlayerManager.getInstance().setPitch(pitch)
        // Stored as the float's text, for example "0.85", which MediaEffectUniversalContenter
        // matches back to a step.
        PreferenceStore.getInstance().putString("PITCH", pitch.toString())
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
    }
}
