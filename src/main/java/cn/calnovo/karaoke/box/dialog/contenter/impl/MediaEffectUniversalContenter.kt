/*
 * Builds the media effect dialog content and keeps its controls in step with the player and with
 * PreferenceStore. createView inflates the binding, stores its views in the lateinit fields and
 * then calls loadSettings, so the init methods must never run before createView. loadSettings
 * reads the current effect state and stored values into each control. Each control's listener
 * writes changes both to the player and to PreferenceStore. Moving an equalizer band clears the
 * preset and stores the user's band levels, while picking a preset runs initEqualizer again to
 * rebuild the band rows.
 */
package cn.calnovo.karaoke.box.dialog.contenter.impl

import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import cn.calnovo.karaoke.box.adapter.TabPresetReverbAdapter
import cn.calnovo.karaoke.box.storage.PreferenceStore
import cn.calnovo.karaoke.box.databinding.FragmentMediaEffectDialogBinding
import cn.calnovo.karaoke.box.open.R
import cn.calnovo.karaoke.box.player.core.PlayerEffect
import cn.calnovo.karaoke.box.player.core.PlayerManager
import cn.calnovo.karaoke.box.utils.APPUtils
import cn.calnovo.karaoke.box.view.RecyclerTabLayout
import cn.calnovo.karaoke.box.view.ShowNumSeekBar
import com.calnovo.ui.dialog.DialogHolder
import me.jessyan.autosize.utils.AutoSizeUtils

class MediaEffectUniversalContenter :DialogHolder<Any>(){

    /**
     * Read again on every access, so it can turn null between calls; each listener fetches it at
     * event time instead of keeping the value from setup.
     */
    val playerEffect:PlayerEffect?
        get() = PlayerManager.getInstance().getPlayerEffect()

    lateinit var presetReverbTabLayout: RecyclerTabLayout
    lateinit var equalizerLayout: LinearLayout
    lateinit var bassBoostSeekBar: ShowNumSeekBar
    lateinit var modulationLayout: LinearLayout
    lateinit var modulationSeekBar: SeekBar
    lateinit var volumeLayout: LinearLayout
    lateinit var volumeSeekBar: ShowNumSeekBar
    lateinit var bassLayout: LinearLayout
    private var presetReverbAdapter: TabPresetReverbAdapter? =
        null
    /**
     * Per-band levels already divided by 100, in band order, used to build the comma-joined string
     * stored under userReverbKey; it is replaced with a new array on each equalizer rebuild.
     */
    var equalizerBandLevels: IntArray? =
        null
        private set

    lateinit var binding:FragmentMediaEffectDialogBinding


    private fun initBassBoost() {
        // A null here, whether the PlayerEffect is missing or useBassBoost gives null, hides the
        // whole bass row and skips the listener.
        val roundedStrength = playerEffect?.useBassBoost { bassBoost -> bassBoost.roundedStrength }
        if (roundedStrength == null) {
            bassLayout.visibility = View.GONE
            return
        }

        //强度，0 - 1000，0表示无作用
        bassBoostSeekBar.setProgress(roundedStrength / 50)
        // Progress is strength / 50, so progress 20 is strength 1000; a strength of 730 shows as
        // 14 and is written back as 700. The listener has no fromUser check, but it is attached
        // after the initial setProgress.
        bassBoostSeekBar.setOnSeekBarChangeListener(object:SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                val playerEffect2 = playerEffect ?: return
                // Stores the progress step, not the strength, and only when the lambda ran and
                // returned true.
                if (playerEffect2.useBassBoost {
                        it.setStrength((progress * 50).toShort())
                        true
                    } != true) return
                val preferenceStore = PreferenceStore.getInstance()
                preferenceStore.putString(
                    PlayerEffect.bassBoostKey,
                    progress.toString()
                )
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })

    }

    /**
     * Copies the equalizer values into an EqualizerState inside useEqualizer, then builds one row
     * per band. It is called from loadSettings and again after a preset is chosen.
     */
    private fun initEqualizer() {
        val playerEffect = this.playerEffect ?: return
        val equalizerState = playerEffect.useEqualizer { equalizer ->
            val minLevel = equalizer.bandLevelRange[0] / 100
            val maxLevel = equalizer.bandLevelRange[1] / 100
            val numberOfBands = equalizer.numberOfBands.toInt()
            val centerFrequencies = IntArray(numberOfBands)
            for (i in 0 until numberOfBands) {
                // Center frequencies are divided by 1000 and labelled Hz, so 60000 shows as 60.
                centerFrequencies[i] = equalizer.getCenterFreq(i.toShort()) / 1000
            }
            val bandLevels = IntArray(numberOfBands)
            for (i in 0 until numberOfBands) {
                bandLevels[i] = equalizer.getBandLevel(i.toShort()) / 100
            }
            EqualizerState(
                minLevel,
                maxLevel,
                centerFrequencies,
                bandLevels
            )
        } ?: return
        // Clears the old rows so that a rebuild after a preset change does not append duplicates.
        equalizerLayout.removeAllViews()
        equalizerBandLevels = IntArray(equalizerState.bandLevels.size)
        for (i in 0 until equalizerState.bandLevels.size) {
            val view = LayoutInflater.from(dialog.requireContext().applicationContext).inflate(R.layout.item_layout_equalizer, null)

            (view.findViewById<View>(R.id.tv_equalizer) as TextView).text =
                equalizerState.centerFrequencies[i].toString() + " Hz :"
            (view.findViewById<View>(R.id.tv_min_level) as TextView).text =
                equalizerState.minLevel.toString() + " dB"
            (view.findViewById<View>(R.id.tv_max_level) as TextView).text =
                equalizerState.maxLevel.toString() + " dB"
            // Adds a top gap of 10 mm units, converted to pixels by AutoSizeUtils.
            view.setPadding(0, AutoSizeUtils.mm2px(dialog.context,10f),0,0)
            val seekBar: SeekBar = view.findViewById(R.id.sb_equalizer)
            // Seek bar progress is the band level offset from the minimum level
            seekBar.max = equalizerState.maxLevel - equalizerState.minLevel
            // With min -15, max 15 and a band level of 3, the bar gets max 30 and progress 18.
            seekBar.progress = equalizerState.bandLevels[i] - equalizerState.minLevel
            // Read back from the bar so the stored level matches the position SeekBar clamped to
            // 0..max.
            equalizerBandLevels!![i] = equalizerState.minLevel + seekBar.progress
            seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    val equalizerBandLevels = equalizerBandLevels ?: return
                    // Only user moves count, so setting progress from code does not clear the
                    // preset or write preferences.
                    if (!fromUser) return
                    // Progress 18 with min -15 gives level 3, which is sent to setBandLevel as
                    // 300.
                    val newLevel = equalizerState.minLevel + progress
                    val playerEffect2 = this@MediaEffectUniversalContenter.playerEffect ?: return
                    if (playerEffect2.useEqualizer { equalizer ->
                            equalizer.setBandLevel(
                                i.toShort(),
                                (newLevel * 100).toShort()
                            )
                            true
                        } != true) return
                    // Updated only after the equalizer accepted the level, so the stored string
                    // reflects what was applied.
                    equalizerBandLevels[i] = newLevel
                    // A manual band change deselects every preset tab, and the "-1" stored next is
                    // what initPresetReverb reads as no preset.
                    presetReverbTabLayout.setCurrentItem(-1,false)
                    val preferenceStore2 = PreferenceStore.getInstance()
                    preferenceStore2.putString(
                        PlayerEffect.presetReverbKey,
                        "-1"
                    )
                    val preferenceStore3 = PreferenceStore.getInstance()
                    // With five bands this stores text such as "3,0,-2,5,1".
                    preferenceStore3.putString(
                        PlayerEffect.userReverbKey,
                        equalizerBandLevels.joinToString(",")
                    )
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}
                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })
            equalizerLayout.addView(view)
        }
    }

    /**
     * Player types 2 and 3 always show the row. Other types need API 23 or higher; below that the
     * method returns before the listener is attached.
     */
    private fun initModulation() {
        val playerType = APPUtils.getPlayerType(dialog.requireContext().applicationContext)
        if (playerType == 2 || playerType == 3
        ) {
            modulationLayout.visibility = View.VISIBLE
        } else if (Build.VERSION.SDK_INT < 23) {
            return
        } else {
            modulationLayout.visibility = View.VISIBLE
        }
        // Default "1.0" selects step 5. Exact float equality works because
        // ModulationSeekBarListener stores pitch.toString() of the same literals. A stored value
        // that is not a number makes toFloat throw.
        val string = PreferenceStore.getInstance().getString("PITCH", "1.0")
        val parseFloat: Float = string.toFloat()
        // Map the stored pitch to its seek bar step; unknown values fall back to the original pitch (step 5)
        modulationSeekBar.progress = if (parseFloat == 0.7f) 0
        else if (parseFloat == 0.74f) 1
        else if (parseFloat == 0.79f) 2
        else if (parseFloat == 0.85f) 3
        else if (parseFloat == 0.92f) 4
        else if (parseFloat == 1f) 5
        else if (parseFloat == 1.1f) 6
        else if (parseFloat == 1.19f) 7
        else if (parseFloat == 1.27f) 8
        else if (parseFloat == 1.34f) 9
        else if (parseFloat == 1.4f) 10
        else 5
        modulationSeekBar!!.setOnSeekBarChangeListener(ModulationSeekBarListener())
    }

    /**
     * Builds the tabs from the preset names. If PlayerEffect or the name list is null,
     * presetReverbAdapter stays null, and loadSettings then skips focusing.
     */
    private fun initPresetReverb() {
        val playerEffect = playerEffect ?: return
        val list = playerEffect.getPresetReverbNames(dialog.requireContext().applicationContext) ?: return
        presetReverbAdapter = TabPresetReverbAdapter(list)
        presetReverbTabLayout.setUpWithAdapter(presetReverbAdapter)
        presetReverbTabLayout.setTabItemSelectedListener(object :
            RecyclerTabLayout.OnTabItemSelectedListener {
            // The tab position is used directly as the preset index passed to usePreset.
            override fun onTabItemSelected(view: View, position: Int) {
                val playerEffect2 = this@MediaEffectUniversalContenter.playerEffect ?: return

                if (playerEffect2.useEqualizer { equalizer ->
                        equalizer.usePreset(position.toShort())
                        true
                    } != true) return
                // Rebuilds the band rows so the bars show the levels the preset just set.
                initEqualizer()
                val preferenceStore = PreferenceStore.getInstance()
                preferenceStore.putString(
                    PlayerEffect.presetReverbKey,
                    position.toString()
                )
            }
        })
        // "-1" means no preset; setCurrentItem(-1) leaves every tab unselected.
        var tabPosition = -1
        // A stored index such as "2" selects tab 2.
        if (PreferenceStore.getInstance().getString(
                PlayerEffect.presetReverbKey,
                "-1"
            ) != "-1"
        ) {
            tabPosition = PreferenceStore.getInstance().getString(
                PlayerEffect.presetReverbKey,
                "-1"
            ).toInt()
        }
        presetReverbTabLayout.setCurrentItem(tabPosition,false)
    }

    /**
     * The row is shown for player types 2 and 3 or on API 23 and higher. Unlike initModulation,
     * the value and listener are set up in every case.
     */
    private fun initVolume() {
        val playerType = APPUtils.getPlayerType(volumeSeekBar.context.applicationContext)
        if (playerType == 2 || playerType == 3) {
            volumeLayout.visibility = View.VISIBLE
        } else if (Build.VERSION.SDK_INT >= 23) {
            volumeLayout.visibility = View.VISIBLE
        }
        val string = PreferenceStore.getInstance().getString("MEDIAPLAYER_VOLUME", "100")
        // Set before the listener is attached, so the stored value is not saved again or sent to
        // the player at setup.
        volumeSeekBar.progress = string.toInt()
        volumeSeekBar!!.setOnSeekBarChangeListener(VolumeSeekBarListener())
    }

    /**
     * The fields must be assigned before loadSettings, because every init method uses them.
     */
    override fun createView(context: Context, parent: ViewGroup): View {
        binding = FragmentMediaEffectDialogBinding.inflate(LayoutInflater.from(context), parent, false)
        presetReverbTabLayout = binding.tabPresetReverb
        equalizerLayout = binding.layoutEqualizer
        bassBoostSeekBar = binding.fragmentEffectSbHeavyBass
        modulationLayout = binding.layoutModulation
        modulationSeekBar = binding.fragmentEffectSbModulation
        volumeLayout = binding.layoutVolume
        volumeSeekBar = binding.fragmentEffectSbVolume
        bassLayout = binding.bassLayout
        loadSettings()
        return binding.root
    }

    override fun onShow() {
    }

    /**
     * Returns false so that every key goes on to default dialog handling.
     */
    override fun onKey(dialogInterface: DialogInterface, keyCode: Int, keyEvent: KeyEvent): Boolean {
        return false
    }

    /**
     * Carries the values read inside the useEqualizer lambda out to the code that builds the
     * views, with levels already in dB and frequencies in Hz.
     */
    private data class EqualizerState(
        val minLevel: Int,
        val maxLevel: Int,
        val centerFrequencies: IntArray,
        val bandLevels: IntArray
    )

    fun loadSettings(){
        val playerEffect = playerEffect ?: return

        /**
         * Probes whether an equalizer is available; if not, no control is set up at all.
         */
        val boolean = playerEffect.useEqualizer { true }
        if (boolean != true) return
        initPresetReverb()
        initEqualizer()
        initBassBoost()
        initModulation()
        initVolume()
        // Focus the first equalizer band when no preset is selected, otherwise the selected preset tab
        if (presetReverbAdapter == null) {

        } else if (presetReverbAdapter!!.getSelectedPosition() < 0) {
            // Posted so the focus request runs after the new rows have been laid out.
            var findViewById: View? = equalizerLayout.getChildAt(0)
            if (findViewById != null) {
                findViewById = findViewById.findViewById(R.id.sb_equalizer)
                if (findViewById != null) {
                    findViewById.post { findViewById .requestFocus() }
                }
            }
        } else {
            translucentPresetReverbRunnable(presetReverbAdapter!!)
        }
    }

    /**
     * Posted so the tab views exist. If the selected tab has no view yet, or it has no title view,
     * nothing is focused.
     */
    private fun translucentPresetReverbRunnable(adapter: TabPresetReverbAdapter) {
        presetReverbTabLayout.post(Runnable{
            val findViewByPosition =
                presetReverbTabLayout.getLayoutManager()!!
                    .findViewByPosition(adapter.getSelectedPosition())
                    ?: return@Runnable
            val findViewById = findViewByPosition.findViewById<View>(R.id.tv_title) ?: return@Runnable
            findViewById.requestFocus()
        })
    }
}
