/*
 * Plays one sound file at the set volume, immediately when no delay is set or through the delayed
 * call otherwise, and finishes without waiting for it.
 */
package action

open class PlaySoundAction(private val path: String) : Action() {

    override val name = "playSound($path)"
    private var delay = 0L
    private var volume = 1f

    override fun enter() {
        if (delay == 0L) {
            owner.playSoundPath(path, false, volume)
        } else {
            owner.playSoundPathDelayed(delay, path, false, volume)
        }
        finish()
    }

    fun setDelay(delay: Long) {
        this.delay = delay
    }

    fun setVolume(volume: Float) {
        this.volume = volume
    }

}
