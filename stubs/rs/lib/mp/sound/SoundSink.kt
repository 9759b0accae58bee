// Plain stand-in for the engine's sound output: each call is logged, nothing plays.
package rs.lib.mp.sound

import android.util.Log

class SoundSink {
    fun play(url: String, volume: Float = 1f, pan: Float = 0f, loopCount: Int = 0) {
        Log.i(TAG, "play $url volume=$volume pan=$pan loops=$loopCount")
    }

    fun stop(url: String) {
        Log.i(TAG, "stop $url")
    }

    companion object {
        const val TAG = "sound"
    }
}
