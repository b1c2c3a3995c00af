/*
 * Saves the volume seek bar's progress under "MEDIAPLAYER_VOLUME" and sets the player's music
 * volume.
 */
package cn.calnovo.karaoke.box.dialog.contenter.impl

import android.widget.SeekBar
import cn.calnovo.karaoke.box.storage.PreferenceStore
import cn.calnovo.karaoke.box.player.core.PlayerManager

class VolumeSeekBarListener internal constructor() :SeekBar.OnSeekBarChangeListener{
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        val preferenceStore = PreferenceStore.getInstance()
        preferenceStore.putString("MEDIAPLAYER_VOLUME", progress.toString())
        // Progress 75 gives 0.75, and anything outside 0..1 is clamped. This runs on every change,
        // including ones set from code.
        val volume = progress.toFloat() / 100.0f
        PlayerManager.getInstance().setMusicVolume(if (volume > 1) 1.0f else if (volume < 0) 0.0f else volume)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
    }


}
