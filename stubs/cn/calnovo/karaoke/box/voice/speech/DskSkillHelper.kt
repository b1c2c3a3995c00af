package cn.calnovo.karaoke.box.voice.speech

/**
 * Stand-in for the voice assistant's skill SDK (a host service, not rebuilt): it hears nothing and
 * wakes nothing; voice results reach the app only through VoiceServiceCalnovo. It keeps whether the
 * app has paused listening (while recording).
 */
class DskSkillHelper private constructor() {
    var appName: String? = null

    fun activate() {}

    fun triggerWakeup(wakeWord: String) {}

    fun resume() {}

    @Volatile
    var isListeningPaused = false
        private set

    fun pauseListening() {
        isListeningPaused = true
    }

    fun resumeListening() {
        isListeningPaused = false
    }

    fun release() {}

    companion object {
        private val instance = DskSkillHelper()

        fun getInstance(): DskSkillHelper = instance
    }
}
