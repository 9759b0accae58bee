package sound

import rs.lib.mp.sound.SoundSink

/**
 * Gives the sounds of a landscape by path, all played through its sound output.
 */
class SoundManager(val soundSink: SoundSink = SoundSink()) {
    /**
     * A new Sound each call; all of them share the one sink.
     */
    fun getSound(path: String): Sound = Sound(path, soundSink)
}
