package sound

import rs.lib.mp.sound.SoundSink

/**
 * One sound of a landscape: its loop count, volume and pan are set, then it is played through the
 * landscape's sound output.
 */
class Sound(val path: String, private val sink: SoundSink) {
    private var loops = 0
    var level = 1f
        private set
    private var balance = 0f
    var isPlaying = false
        private set

    /** -1 loops for ever. */
    fun setLoopCount(count: Int) {
        loops = count
    }

    fun setVolume(volume: Float) {
        level = volume
    }

    fun setPan(pan: Float) {
        balance = pan
    }

    fun play() {
        isPlaying = true
        // Volume, pan and loops are read only here; changing them while playing has no effect.
        sink.play(path, level, balance, loops)
    }

    fun stop() {
        // Stopping a sound not played, or stopped already, does nothing.
        if (!isPlaying) return
        isPlaying = false
        sink.stop(path)
    }
}
