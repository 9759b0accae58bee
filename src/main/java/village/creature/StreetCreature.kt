/*
 * Adds a one-shot vertical bounce and a randomly picked sound to a creature. startBounce records
 * worldY, and tick lifts the creature after bounceDelay along a triangle that peaks at
 * bounceHeight halfway through bounceDuration. It then restores the recorded worldY. playSound
 * scales volume by depth and pans by screen x.
 */
package village.creature

import creatures.Creature
import random.RandomHelper
import street.StreetLife
import kotlin.math.abs

/**
 * Defaults: height 40, duration 250, no delay, full volume.
 */
private const val BOUNCE_HEIGHT_PROTOTYPE = 40
private const val BOUNCE_DURATION_PROTOTYPE = 250.0f
private const val BOUNCE_DELAY_PROTOTYPE = 0.0f
private const val VOLUME_PROTOTYPE = 1.0f


abstract class StreetCreature(private val streetCreatureContext: StreetCreatureContext): Creature(streetCreatureContext) {
    private var bounceHeight = BOUNCE_HEIGHT_PROTOTYPE.toFloat()
    private var bounceDuration = BOUNCE_DURATION_PROTOTYPE
    private var bounceDelay = BOUNCE_DELAY_PROTOTYPE
    private var bouncing = false
    private var bounceTime = 0f
    private var baseY = 0.0f
    @JvmField
    var sounds: Array<String>? = null
    @JvmField
    var volume: Float = VOLUME_PROTOTYPE
    val welriVex: StreetLife get() = streetCreatureContext.welriVex

    fun startBounce() {
        // Calls during a bounce neither restart it nor move baseY.
        if (bouncing) return
        baseY = worldY
        bouncing = true
        bounceTime = 0f
    }

    protected fun playSound() {
        val soundSink = this.landscapeView.soundManager.soundSink
        val sounds = sounds
        if (soundSink == null || sounds == null) return
        val sound = RandomHelper.pick(sounds)
        var volumeN = volume
        if (!welriVex.speedScale.isNaN()) {
            // Volume is multiplied by speedScale² / worldZ², so speedScale 2 at worldZ 4 gives
            // 0.25; this is skipped when speedScale is NaN.
            volumeN *= (welriVex.speedScale * welriVex.speedScale / (worldZ * worldZ))
        }
        // Maps screenX from 0..view width to -1..1; mid-view gives 0. The call below clamps volume
        // to 0..1 and pan to -1..1.
        val pan = ((screenX/this.landscapeView.getViewWidth() * 2) - 1)
        soundSink.play(url = "core/" + sound, volume = 1f.coerceAtMost(0f.coerceAtLeast(volumeN)), pan = 1f.coerceAtMost((-1f).coerceAtLeast(pan)))
    }

    fun setBounceDuration(value: Float) {
        bounceDuration = value
    }

    fun setBounceDelay(value: Float) {
        bounceDelay = value
    }

    fun setBounceHeight(value: Float) {
        bounceHeight = value
    }

    override fun tick(dt: Long) {
        super.tick(dt)
        if (isDisposed) return
        if (bouncing) {
            // bounceTime counts in dt's units and includes the delay, which is subtracted before
            // the phase is computed.
            bounceTime += dt
            val dtUsed = bounceTime - bounceDelay
            if (dtUsed < 0) return
            val phase = dtUsed / bounceDuration
             // Phase exactly 1 still draws at lift 0; the reset comes on the next tick.
             if ( phase > 1 ) {
                bounceTime = 0f
                bouncing = false
                worldY = baseY
                return
            }
            // With duration 250, dtUsed 125 gives phase 0.5 and full height, and dtUsed 62.5 gives
            // phase 0.25 and half height.
            val lift = 2 * (0.5f - abs(phase - 0.5f))
            worldY = baseY + bounceHeight * lift

        }
    }


}
