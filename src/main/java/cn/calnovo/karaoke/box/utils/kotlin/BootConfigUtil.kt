package cn.calnovo.karaoke.box.utils.kotlin

import android.content.Context
import cn.calnovo.karaoke.box.model.net.BootConfigBean
import cn.calnovo.karaoke.box.storage.PreferenceStore
import com.alibaba.fastjson.JSON

/**
 * The boot config the server sent at the last start-up, kept as JSON in PreferenceStore. Before
 * any arrives, a default BootConfigBean stands in, so callers always get one.
 */
class BootConfigUtil private constructor() {
    @Volatile
    private var bootConfig: BootConfigBean? = null

    fun getBootConfig(context: Context?): BootConfigBean {
        bootConfig?.let { return it }
        val json = PreferenceStore.getInstance().getString(KEY_BOOT_CONFIG, null)
        var bean: BootConfigBean? = null
        if (!json.isNullOrEmpty()) {
            try {
                bean = JSON.parseObject(json, BootConfigBean::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return (bean ?: BootConfigBean()).also { bootConfig = it }
    }

    fun save(context: Context?, bean: BootConfigBean) {
        bootConfig = bean
        PreferenceStore.getInstance().putString(KEY_BOOT_CONFIG, JSON.toJSONString(bean))
    }

    companion object {
        private const val KEY_BOOT_CONFIG = "KEY_BOOT_CONFIG"

        val instance: BootConfigUtil by lazy { BootConfigUtil() }
    }
}
