/*
 * Waits until every listed animation track is complete or empty, moving the actor through runUntil
 * meanwhile, then finishes. With stopNow the tracks are stopped with the mix on entry; otherwise
 * they are stopped once the wait ends.
 */
package action

class WaitTracks(private val tracks: Array<Int>, private val stopNow: Boolean) : Action() {
    var waitCycle = false
    private var loopDisabled = false
    var mix = 0.3f

    override val name: String get() {
        return "waitTracks([${tracks.joinToString(",")}], stopNow=${stopNow}, waitCycle=${waitCycle}, mix=${mix})"
    }
    override fun enter() {
        if (stopNow) {
            for (t in tracks) stage.stopAnimation(t, mix)
        }
    }

    override fun update(dt: Float) {
        runUntil(dt) {
            // Check if all target tracks are done
            var allDone = true
            for (t in tracks) {
                val entry = stage.trackAnimations()[t]
                if (entry != null && !entry.isComplete && entry.animationName != null) {
                    allDone = false
                    break
                }
            }
            // Handle looping when waiting on track 0
            if (waitCycle) {
                // With waitCycle, track 0 must hold an entry, or checkNotNull throws.
                val e0 = checkNotNull(stage.trackAnimations()[0])
                // On the first check only, looping is turned off and trackTime is wrapped into one
                // duration so the current cycle plays to its end. For example, time 7.5 with
                // duration 2 becomes 1.5.
                if (!loopDisabled) {
                    // disable the cycle loop
                    loopDisabled = true
                    e0.loop = false
                    e0.trackTime = e0.trackTime % e0.trackDuration
                }
                allDone = allDone && e0.isComplete
            }

            if (allDone) {
                if (!stopNow) {
                    // Immediately clear animations we waited on
                    for (t in tracks) {
                        stage.stopAnimation(t)
                    }
                }
            }
            allDone
        }
    }
}
