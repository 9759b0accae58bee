package action

import character.SpineVillageActor
import geom.Vec2
import kotlin.reflect.KClass
import nav.Direction

abstract class Action {
    lateinit var stage: SpineVillageActor

    /** The owning actor, as the actions call it. */
    val owner: SpineVillageActor
        get() = stage

    fun getCharacter(): SpineVillageActor = stage

    var type: KClass<out Action> = this::class

    val stateClass: KClass<out Action>
        get() = type

    fun attach(actor: SpineVillageActor) {
        stage = actor
    }

    open fun start() {
        enter()
    }

    fun tick(dt: Float) {
        update(dt)
    }

    abstract val name: String
    open fun enter() {}
    open fun update(dt: Float) {
        updateFrame(dt)
    }

    open fun updateFrame(dt: Float) {}
    protected open fun finish() {
        // Finishing always hands control to a fresh ReturnAction.
        stage.setAction(ReturnAction())
    }

    // Keeps the actor moving with its current animation speed and finishes once the predicate holds
    protected fun runUntil(timeoutSec: Float, predicate: () -> Boolean) {
        val direction = Direction.sign(stage.direction)
        val speed = stage.currentAnimationSpeed
        val animSpeed = speed * direction
        // When the speed is effectively zero, a fixed tolerance of 6.0 replaces the actor's own.
        val angleTol = if (speed > 1e-8f) stage.angleTolerance else 6.0f
        stage.applyForceXZ(Vec2(animSpeed, 0f), angleTol, timeoutSec)

        // The force is applied on every call and the predicate is tested afterwards, so the last
        // call still moves the actor.
        if (predicate()) {
            finish()
        }
    }

    protected fun updateTrack(track: Int, timeout: Float, onFinish: () -> Unit = {}) = simpleStateUpdateWaitTrack(track, timeout, onFinish)

    protected fun updateAndCheck(track: Int, timeout: Float, onFinish: () -> Unit = {}) = simpleStateUpdateWaitTrack(track, timeout, onFinish)

    protected fun simpleStateUpdateWaitTrack(track: Int, timeout: Float, onFinish: () -> Unit = {}) {
        runUntil(timeout) {
            val entry = stage.trackAnimations()[track]
            // A track counts as running while it has an entry that is incomplete and named.
            // Otherwise onFinish runs and the action finishes.
            if (entry != null && !entry.isComplete && entry.animationName != null) {
                false
            } else {
                onFinish()
                true
            }
        }
    }

    // The actions' own names for the steps above: hand over to the next action, and finish once a
    // track's clip has ended (runUntil moves the actor meanwhile, so advance adds no step)
    protected fun runAction(next: Action) = stage.setAction(next)

    protected fun insertAction(next: Action) = stage.setAction(next)

    protected fun runAction(track: Int, dt: Float) = updateTrack(track, dt)

    protected fun finishWhenTrackEnds(track: Int, dt: Float) = updateTrack(track, dt)

    protected fun scheduleAt(track: Int, dt: Float, onFinish: () -> Unit) = updateTrack(track, dt, onFinish)

    protected fun advance(dt: Float) {}
}
