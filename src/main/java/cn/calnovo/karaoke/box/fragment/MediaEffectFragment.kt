/*
 * Builds the player's sound-effect panel, with preset tabs, one equalizer slider per band, bass
 * boost, pitch and volume, and ties each control to the shared PlayerEffect from PlayerManager and
 * to PreferenceStore. onActivityCreated calls setupPanels, which builds the controls only when the
 * equalizer can be used and otherwise shows a blocking dialog. Picking a preset applies it and
 * calls rebuildEqualizer so the sliders show the preset's levels. Moving a band slider clears the
 * preset selection and saves every band level. userBandLevels is shared between rebuildEqualizer
 * and the slider listeners, and each rebuild replaces it.
 */
package cn.calnovo.karaoke.box.fragment

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import cn.calnovo.karaoke.box.adapter.TabPresetReverbAdapter
import cn.calnovo.karaoke.box.storage.PreferenceStore
import cn.calnovo.karaoke.box.databinding.FragmentMediaEffectBinding
import cn.calnovo.karaoke.box.fragment.base.BaseFragment
import cn.calnovo.karaoke.box.open.R
import cn.calnovo.karaoke.box.player.core.PlayerEffect
import cn.calnovo.karaoke.box.player.core.PlayerManager
import cn.calnovo.karaoke.box.utils.APPUtils
import cn.calnovo.karaoke.box.view.RecyclerTabLayout
import com.calnovo.ui.dialog.UniversalDialog
import me.jessyan.autosize.utils.AutoSizeUtils

class MediaEffectFragment : BaseFragment<FragmentMediaEffectBinding>() {

    /**
     * Holds one level per equalizer band, using the scaled units shown on the slider labels. It is
     * null until rebuildEqualizer finishes reading the equalizer, and it can only be set from
     * inside this class.
     */
    var userBandLevels: IntArray? = null
        private set
    private var reverbAdapter: TabPresetReverbAdapter? = null

    /**
     * The effect is fetched from PlayerManager on every read, so each listener uses whatever
     * effect is current when it fires.
     */
    private val playerEffect: PlayerEffect?
        @JvmName("currentPlayerEffect") get() = PlayerManager.getInstance().playerEffect

    override fun getContentView(): View? {
        return null
    }

    override fun inflateBinding(inflater: LayoutInflater, parent: ViewGroup?): FragmentMediaEffectBinding {
        return FragmentMediaEffectBinding.inflate(inflater, parent, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupPanels()
    }

    private fun setupPanels() {
        // The controls are built only when the useEqualizer call yields true.
        if (playerEffect?.useEqualizer { true } == true) {
            initPresetReverb()
            rebuildEqualizer()
            initBassBoost()
            initPitch()
            initVolume()

            // With no preset names there is no adapter, so no focus is requested.
            val adapter = reverbAdapter ?: return
            // A negative position means no preset tab is selected, so focus goes to the first
            // band's slider. Both branches post their work so the views are laid out before focus
            // is requested.
            if (adapter.getSelectedPosition() < 0) {
                val eqItem = viewBinding.layoutEqualizer.getChildAt(0)
                val eqFocus = eqItem?.findViewById<View>(R.id.sb_equalizer)
                eqFocus?.post(FocusRunnable(eqFocus))
            } else {
                viewBinding.tabPresetReverb.post {
                    val tabItem = viewBinding.tabPresetReverb.layoutManager!!.findViewByPosition(adapter.getSelectedPosition())
                    tabItem?.findViewById<View>(R.id.tv_title)?.requestFocus()
                }
            }
        } else {
            // The mask cannot dismiss this dialog, so its single button, which calls
            // showActivityControls, is the only way out.
            UniversalDialog 
                .Builder(childFragmentManager)
                .setTitle("warning")
                .setContentText("Effect not loaded!")
                .addButton(UniversalDialog.ButtonConfig()
                    .setText("back and retry")
                    .setListener(object : UniversalDialog.ButtonClickListener {
                        override fun onClick(dialog: UniversalDialog, v: View) {
                            showActivityControls()
                        }
                    }))
                .setMaskDismissable(false)
                .build()
                .showDialog()
        }
    }

    private fun initPresetReverb() {
        // The adapter is cleared first so that setupPanels does not reuse an old adapter when the
        // effect returns no presets.
        reverbAdapter = null
        playerEffect?.getPresetReverbNames(requireContext().applicationContext)?.let { presets ->
            reverbAdapter = TabPresetReverbAdapter(presets).also { adapter ->
                viewBinding.tabPresetReverb.setUpWithAdapter(adapter)
            }
            viewBinding.tabPresetReverb.setTabItemSelectedListener(object : RecyclerTabLayout.OnTabItemSelectedListener {
                override fun onTabItemSelected(view: View, index: Int) {
                    // The tab index is passed to the preset as a short. Only after it is applied
                    // are the sliders rebuilt to show the preset's levels and the index saved.
                    if (playerEffect?.useEqualizer { preset ->
                            preset.usePreset(index.toShort())
                            true
                        } == true) {
                        rebuildEqualizer()
                        PreferenceStore.getInstance().putString(PlayerEffect.presetReverbKey, index.toString())
                    }
                }
            })
            // A stored "-1" means no preset, and other stored values are parsed as the tab index.
            // For example, "2" selects tab 2. A stored value that is not an integer makes toInt
            // throw.
            viewBinding.tabPresetReverb.setCurrentItem(
                if (PreferenceStore.getInstance().getString(PlayerEffect.presetReverbKey, "-1") != "-1") {
                    PreferenceStore.getInstance().getString(PlayerEffect.presetReverbKey, "-1").toInt()
                } else {
                    -1
                }, false)
        }
    }

    private fun rebuildEqualizer() {
        // Old rows are removed and userBandLevels is cleared, so a failed read below leaves an
        // empty panel and a null array.
        viewBinding.layoutEqualizer.removeAllViews()
        userBandLevels = null
        // Levels are divided by 100 and centre frequencies by 1000. For example, a range of
        // [-1500, 1500] gives labels from -15 to 15 dB.
        val state = playerEffect?.useEqualizer { preset ->
            val minBandLevel = preset.bandLevelRange[0] / 100
            val maxBandLevel = preset.bandLevelRange[1] / 100
            val bandNumber = preset.numberOfBands.toInt()
            EqualizerState(
                minBandLevel,
                maxBandLevel,
                IntArray(bandNumber) { preset.getCenterFreq(it.toShort()) / 1000 },
                IntArray(bandNumber) { preset.getBandLevel(it.toShort()) / 100 }
            )
        } ?: return
        userBandLevels = IntArray(state.bandLevels.size)
        for (band in state.bandLevels.indices) {
            val equalizerItem = LayoutInflater.from(context).inflate(R.layout.item_layout_equalizer, null)
            equalizerItem.findViewById<TextView>(R.id.tv_equalizer).text = "${state.centerFrequencies[band]} Hz :"
            equalizerItem.findViewById<TextView>(R.id.tv_min_level).text = "${state.minLevel} dB"
            equalizerItem.findViewById<TextView>(R.id.tv_max_level).text = "${state.maxLevel} dB"
            if (band > 0) {
                equalizerItem.setPadding(0, AutoSizeUtils.mm2px(context, 20f), 0, 0)
            }
            val levelSlider = equalizerItem.findViewById<SeekBar>(R.id.sb_equalizer)
            // The slider runs from 0 to max minus min. With min -15 and max 15 the slider max is
            // 30, and a band at 3 gets progress 18, which is stored back as -15 + 18 = 3.
            levelSlider.max = state.maxLevel - state.minLevel
            levelSlider.progress = state.bandLevels[band] - state.minLevel
            userBandLevels!![band] = state.minLevel + levelSlider.progress
            levelSlider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    if (fromUser) {
                        // The array is read from the field at event time, and the listener keeps
                        // its own band index and state.
                        val bandLevelArray = userBandLevels ?: return
                        val bandLevel = state.minLevel + progress
                        // The slider value is scaled back by 100 before it is applied, so 3
                        // becomes 300. If the apply does not report success, the array and the
                        // stored values stay unchanged.
                        if (playerEffect?.useEqualizer { preset ->
                                preset.setBandLevel(band.toShort(), (bandLevel * 100).toShort())
                                true
                            } != true) {
                            return
                        }
                        bandLevelArray[band] = bandLevel
                        // A manual band change leaves any selected preset
                        viewBinding.tabPresetReverb.setCurrentItem(-1, false)
                        PreferenceStore.getInstance().putString(PlayerEffect.presetReverbKey, "-1")
                        // All bands are saved as one comma-joined string, such as "3,0,-2".
                        PreferenceStore.getInstance().putString(PlayerEffect.userReverbKey, bandLevelArray.joinToString(","))
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {
                }
            })
            viewBinding.layoutEqualizer.addView(equalizerItem)
        }
    }

    private fun initBassBoost() {
        // A null strength hides the whole bass section.
        val strength = playerEffect?.useBassBoost { boost -> boost.roundedStrength }
        if (strength == null) {
            viewBinding.bassLayout.visibility = View.GONE
            return
        }
        // One slider step is 50 units of bass boost strength
        viewBinding.fragmentEffectSbHeavyBass.progress = strength / 50
        // This listener does not check fromUser. The progress is set above before the listener is
        // attached, so that first change is not written back.
        viewBinding.fragmentEffectSbHeavyBass.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (playerEffect?.useBassBoost { boost ->
                        boost.setStrength((progress * 50).toShort())
                        true
                    } != true) {
                    return
                }
                PreferenceStore.getInstance().putString(PlayerEffect.bassBoostKey, progress.toString())
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })
    }

    private fun initPitch() {
        // The section is shown when the player type is 2 or 3, or on API 23 and later. Otherwise
        // the layout's own visibility stays as it is.
        val playerType = APPUtils.getPlayerType(context)
        val isSW = playerType == 2 || playerType == 3
        if (isSW || Build.VERSION.SDK_INT >= 23) {
            viewBinding.layoutModulation.visibility = View.VISIBLE
            // The match below uses exact float equality. A value saved by PitchSeekListener, such
            // as "0.74", parses back to the same float and finds its position.
            val pitch = PreferenceStore.getInstance().getString("PITCH", "1.0").toFloat()
            // Slider positions map to fixed pitch factors; position 5 is the neutral 1.0
            val position: Int = when (pitch) {
                0.7f -> 0
                0.74f -> 1
                0.79f -> 2
                0.85f -> 3
                0.92f -> 4
                1f -> 5
                1.1f -> 6
                1.19f -> 7
                1.27f -> 8
                1.34f -> 9
                1.4f -> 10
                else -> 5
            }
            viewBinding.fragmentEffectSbModulation.progress = position
            viewBinding.fragmentEffectSbModulation.setOnSeekBarChangeListener(PitchSeekListener())
        }
    }

    private fun initVolume() {
        val playerType = APPUtils.getPlayerType(viewBinding.fragmentEffectSbVolume.context.applicationContext)
        val isSW = playerType == 2 || playerType == 3
        if (isSW || Build.VERSION.SDK_INT >= 23) {
            viewBinding.layoutVolume.visibility = View.VISIBLE
        }
        // The stored volume is applied to the slider even when the section stays hidden. It is set
        // before the listener is attached, so it does not trigger a callback.
        viewBinding.fragmentEffectSbVolume.progress = PreferenceStore.getInstance().getString("MEDIAPLAYER_VOLUME", "100").toInt()
        viewBinding.fragmentEffectSbVolume.setOnSeekBarChangeListener(VolumeSeekListener())
    }

    private class VolumeSeekListener : SeekBar.OnSeekBarChangeListener {
        /**
         * Every progress change is saved and applied, whether or not the user made it. Progress 75
         * gives a volume of 0.75, and the value is clamped to the range 0 to 1.
         */
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            PreferenceStore.getInstance().putString("MEDIAPLAYER_VOLUME", progress.toString())
            val volume = (progress.toFloat() / 100f).let {
                when {
                    it > 1f -> 1f
                    it < 0f -> 0f
                    else -> it
                }
            }
            PlayerManager.getInstance().setMusicVolume(volume)
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
        }
    }

    private class PitchSeekListener : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            if (fromUser) {
                // This table is the inverse of the one in initPitch, and the two must list the
                // same pairs for saved pitches to find their positions again. Positions outside
                // the table fall back to 1.0.
                val pitch = when (progress) {
                    0 -> 0.7f
                    1 -> 0.74f
                    2 -> 0.79f
                    3 -> 0.85f
                    4 -> 0.92f
                    5 -> 1f
                    6 -> 1.1f
                    7 -> 1.19f
                    8 -> 1.27f
                    9 -> 1.34f
                    10 -> 1.4f
                    else -> 1f
                }
                PlayerManager.getInstance().setPitch(pitch)
                PreferenceStore.getInstance().putString("PITCH", pitch.toString())
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
        }
    }

    /**
     * This is posted, not run directly, so the slider is laid out before it asks for focus.
     */
    private class FocusRunnable(private val view: View) : Runnable {
        override fun run() {
            view.requestFocus()
        }
    }

    /**
     * Holds the equalizer values after scaling, read in one useEqualizer call. Because it is a
     * data class with IntArray fields, its equals and hashCode compare the arrays by reference.
     */
    internal data class EqualizerState(
        val minLevel: Int,
        val maxLevel: Int,
        val centerFrequencies: IntArray,
        val bandLevels: IntArray,
    )
}
