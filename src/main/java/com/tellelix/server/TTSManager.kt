/*
 * Single shared text-to-speech wrapper: init creates it once on the application context, and
 * getTTSManager returns it or throws if init never ran. Texts asked for before the engine succeeds
 * wait in pending and are spoken in order from onInit.
 */
package com.tellelix.server

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.Locale

/** Speaks short notices; what is asked before the engine is ready is spoken once it is. */
class TTSManager private constructor(context: Context) : TextToSpeech.OnInitListener {
    private val pending = mutableListOf<String>()
    private var ready = false
    private val tts = TextToSpeech(context, this)

    override fun onInit(status: Int) {
        // After a failed init, ready stays false, so texts keep collecting in pending and are
        // never spoken.
        ready = status == TextToSpeech.SUCCESS
        if (ready) {
            tts.language = Locale.CHINESE
            pending.forEach { speak(it) }
            pending.clear()
        }
    }

    fun speak(text: String) {
        if (ready) tts.speak(text, TextToSpeech.QUEUE_ADD, null, text) else pending.add(text)
    }

    companion object {
        private var manager: TTSManager? = null

        @JvmStatic
        fun init(context: Context) {
            if (manager == null) manager = TTSManager(context.applicationContext)
        }

        @JvmStatic
        fun getTTSManager(): TTSManager = checkNotNull(manager) { "TTSManager.init was not called" }
    }
}
