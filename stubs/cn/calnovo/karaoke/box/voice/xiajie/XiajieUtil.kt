package cn.calnovo.karaoke.box.voice.xiajie

import android.content.Context

/** Stand-in for the second voice assistant's SDK (a host service, not rebuilt): it hears nothing. */
class XiajieUtil private constructor() {
    fun init(context: Context) {}

    companion object {
        private val instance = XiajieUtil()

        fun getInstance(): XiajieUtil = instance
    }
}
