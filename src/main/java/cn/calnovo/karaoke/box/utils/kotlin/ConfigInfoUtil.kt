package cn.calnovo.karaoke.box.utils.kotlin

import android.content.Context
import cn.calnovo.karaoke.box.model.net.ConfigBean
import cn.calnovo.karaoke.box.storage.PreferenceStore
import com.alibaba.fastjson.JSON

/**
 * The config (GET config) that MainService fetched last, kept as JSON in PreferenceStore under
 * KEY_CONFIG, where the update screen reads it too. Null until the first fetch.
 */
class ConfigInfoUtil private constructor() {
    @Volatile
    private var config: ConfigBean? = null

    fun getConfig(context: Context?): ConfigBean? {
        config?.let { return it }
        val json = PreferenceStore.getInstance().getString(KEY_CONFIG, null)
        if (json.isNullOrEmpty()) return null
        return try {
            JSON.parseObject(json, ConfigBean::class.java).also { config = it }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    fun save(context: Context?, bean: ConfigBean) {
        config = bean
        PreferenceStore.getInstance().putString(KEY_CONFIG, JSON.toJSONString(bean))
    }

    /**
     * Songs may play from their local file when the server fails the URL request.
     */
    fun isLocalPlayEnabled(): Boolean {
        return getConfig(null)?.localMusicEnabled == 1
    }

    companion object {
        const val KEY_CONFIG = "KEY_CONFIG"

        val instance: ConfigInfoUtil by lazy { ConfigInfoUtil() }
    }
}
