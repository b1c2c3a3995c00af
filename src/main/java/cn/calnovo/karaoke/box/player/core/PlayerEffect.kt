/*
 * Binds an Equalizer and a BassBoost to one audio session and, on construction, restores the saved
 * settings from PreferenceStore. Those settings are a preset or per-band levels, a bass strength,
 * and any pitch other than 1.0, which goes to PlayerManager.setPitch. Both effects share one lock.
 * useEqualizer and useBassBoost run a block only while the effect is still held, and release nulls
 * both under that lock so later blocks are skipped.
 */
package cn.calnovo.karaoke.box.player.core

import android.content.Context
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import com.orhanobut.logger.Logger
import cn.calnovo.karaoke.box.storage.PreferenceStore
import cn.calnovo.karaoke.box.open.R

class PlayerEffect(audioSessionId: Int) {
    private var equalizer: Equalizer? = null
    private var bassBoost: BassBoost? = null
    private val lock = Any()

    init {
        try {
            // If either constructor throws, the catch logs it and that effect stays null, so its
            // use blocks do nothing. An equalizer created before a BassBoost failure is kept.
            equalizer = Equalizer(0, audioSessionId)
            bassBoost = BassBoost(0, audioSessionId)
            useEqualizer {
                it.enabled = true
                // "-1" means no saved preset; otherwise the stored text is the preset index for
                // usePreset.
                if (PreferenceStore.getInstance().getString(presetReverbKey, "-1") != "-1") {
                    it.usePreset(PreferenceStore.getInstance().getString(presetReverbKey, "-1")!!.toInt().toShort())
                } else {
                    PreferenceStore.getInstance().getString(userReverbKey, "").split(",").apply {
                        // The saved text holds one level per band, comma-separated, scaled by 100:
                        // "3,-2" sets band 0 to 300 and band 1 to -200. An empty value splits into
                        // one blank item, so the size check skips it.
                        if (size > 1) {
                            forEachIndexed { index, s ->
                                it.setBandLevel(index.toShort(), (s.toInt() * 100).toShort())
                            }
                        }
                    }
                }
            }
            useBassBoost {
                it.enabled = true
                // With no saved value the current rounded strength is written back; a saved "10"
                // becomes 10 * 50 = 500.
                it.setStrength(
                    if (PreferenceStore.getInstance().getString(bassBoostKey, null) == null) {
                        it.roundedStrength
                    } else {
                        (PreferenceStore.getInstance().getString(bassBoostKey, null)!!.toInt() * 50).toShort()
                    }
                )
            }
            if (PreferenceStore.getInstance().getString("PITCH", "1.0") != "1.0") {
                PlayerManager.getInstance().setPitch(
                    PreferenceStore.getInstance().getString("PITCH", "1.0")!!.toFloat())
            }
        } catch (e: Exception) {
            Logger.d(e.toString())
        }
    }

    fun getEqualizer() = equalizer



    fun getPresetReverbNames(context: Context): ArrayList<String>? {
        var arrayList = useEqualizer { equalizer ->
            ArrayList<String>().also {
                for (i in 0 until equalizer.numberOfPresets) {
                    it.add(equalizer.getPresetName(i.toShort()))
                }
            }
        }
        // When the device reports exactly this English preset list, it is replaced by the
        // localized comma-separated resource. If the equalizer is released, the list is null,
        // prints as "null", and is returned as null.
        if ("[Normal, Classical, Dance, Flat, Folk, Heavy Metal, Hip Hop, Jazz, Pop, Rock]".equals(
                arrayList.toString(),
                ignoreCase = true
            )
        ) {
            arrayList =
                context.getString(R.string.effect_set_presetreverb_arrays).split(",") as ArrayList<String>
        }
        return arrayList
    }

    fun release() {
        synchronized(lock) {
            val localEffect = equalizer
            val localBass = bassBoost
            // Fields are cleared before the effects are released, so the next use block to take
            // the lock finds null instead of a released effect.
            equalizer = null
            bassBoost = null
            localEffect?.release()
            localBass?.release()
        }
    }

    /**
     * 使用BassBoost时使用该方法，保证线程安全
     *
     * 把bassBoost置为null之前执行的方法可能会抛出异常，应该在执行方法前为bassBoost实例加锁
     */
    fun <T> useBassBoost(block: (BassBoost) -> T) = synchronized(lock) { bassBoost?.let { block(it) } }

    /**
     * 使用Equalizer时使用该方法，保证线程安全
     *
     * 把equalizer置为null之前执行的方法可能会抛出异常，应该在执行方法前为equalizer实例加锁
     */
    fun <T> useEqualizer(block: (Equalizer) -> T) = synchronized(lock) { equalizer?.let { block(it) } }

    companion object {
        val presetReverbKey = "PRESET_REVERB"

        val userReverbKey = "USER_REVERB"

        val bassBoostKey = "BASS_BOOST"
    }
}
