package action

/**
 * Queues one or more animations on track 0 and waits for the track to end unless looping.
 */
open class PlayAnimationAction(private val animations: List<String>, private val playNow: Boolean, private val looping: Boolean) : Action() {

    init {
        require(animations.isNotEmpty())
        // Only a single animation may loop, since a looping first entry would block the queued
        // ones.
        require(animations.size == 1 || !looping)
    }

    override val name = "playAnimation($animations)"

    constructor(animName: String, playNow: Boolean, looping: Boolean) : this(listOf<String>(animName), playNow, looping)

    constructor(animName: String, playNow: Boolean) : this(animName, playNow, false)

    constructor(animName: String) : this(animName, false)



    override fun enter() {
        // playNow queues the first clip behind the one playing, as the later ones are (both are the
        // engine's "clean" start); without it the clip cuts in at once, so a walk stops where it is.
        owner.playAnimation(0, animations[0], loop = looping, queue = playNow)
        for (i in 1 until animations.size)
            // Later animations are always queued, whatever playNow says.
            owner.playAnimation(0, animations[i], loop = looping, queue = true)
    }

    override fun update(dt: Float) {
        // A looping animation never finishes this action by itself.
        if (looping) return
        updateTrack(0, dt) {
            val velocity = owner.velocity
            velocity.values[0] = 0f
            velocity.values[1] = 0f
            velocity.values[2] = 0f
        }
    }

}
