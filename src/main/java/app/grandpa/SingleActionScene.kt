/*
 * Plays one short grandpa episode picked by `variant`. The episode is either a door animation at
 * the house node or a walk along a waypoint route to feed the chickens and back. `setup` queues
 * the whole action list once. Door actions reposition and reveal the actor in `enter`, play the
 * actor and house animations together, then hide the actor and hand over to `ReturnAction` when
 * track 0 finishes. Feeding shares the scene-level `feedReady` flag between `enter` and `update`,
 * and the candle variant recomputes the skeleton's lighting every frame.
 */
package app.grandpa

import action.Action
import action.ActionSelector
import action.ReturnAction
import action.EndAction
import action.IdleAction
import action.MoveAction
import actors.ActorHandle
import character.VillageLandscape
import color.ColorMath
import color.Easing
import lighting.applyLight
import math.ColorValue
import math.MathUtils
import geom.Transform
import geom.Vec2

/**
 * `variant` indexes the six-entry class array in `setup`, so it must be 0..5; both 1 and 2 select
 * `FeedChickenAction`.
 */
class SingleActionScene(controller: GrandpaDirector, actor: ActorHandle, private val variant: Int, flags: Int = 0) : GrandpaScene("grandpa_single_action", controller, actor, flags) {
    /**
     * Set true in `FeedChickenAction.enter` and cleared after the first feed call, so one
     * `FeedChickenAction` feeds at most once.
     */
    private var feedReady: Boolean = true
    /**
     * Entries are used by position: index 0 by the fist door, 1 by feeding, 3, 4 and 5 by the
     * other door actions and by `getTransitionDelay`.
     */
    private val animNames = arrayOf(
        "mini_scene/shake_ones_fist",
        "feed_chicken",
        "schaman",
        "mini_scene/go_out_with_a_gun",
        "mini_scene/peep_out",
        "mini_scene/peep_out_candle"
    )
    /**
     * Maps each action class to a factory so `setup` can build the chosen variant's action from
     * its class alone.
     */
    private val actionSelector = ActionSelector()
    init {
        actionSelector.register(ShakeFistAction::class) { ShakeFistAction() }
        actionSelector.register(FeedChickenAction::class) { FeedChickenAction() }
        actionSelector.register(GoOutWithGunAction::class) { GoOutWithGunAction() }
        actionSelector.register(PeepOutAction::class) { PeepOutAction() }
        actionSelector.register(PeepOutCandleAction::class) { PeepOutCandleAction() }
    }
    /**
     * Any of this scene's six animations uses the fixed "rotation/0" pose; every other animation
     * uses the base lookup.
     */
    override fun getRotationAnimation(walkAnim: String, flipX: Boolean): String? {
        for (anim in animNames) {
            if (walkAnim == anim) {
                return "rotation/0"
            }
        }
        return super.getRotationAnimation(walkAnim, flipX)
    }
    override fun getTransitionDelay(cur: String, next: String): Float {
        // The door scenes start without blending
        if (next != animNames[0] && next != animNames[3] && next != animNames[4] && next != animNames[5]) {
            // For example, moving to "feed_chicken" keeps the inherited blend delay.
            return super.getTransitionDelay(cur, next)
        }
        return 0f
    }
    override fun doFinish() {
        super.doFinish()
    }
    override fun setup() {
        // The actor starts at house node 2, shifted 2 in Z, and stays hidden until an action shows
        // it.
        val worldPos = waypointsSet.getNode(2).position.copy()
        actor.setWorldX(worldPos.getCoords()[0])
        actor.setWorldZ(worldPos.getCoords()[1] + 2f)
        actor.isVisible = false
        val targets = listOf(9, 0, 1, 3)
        // Variants 1 and 2 both feed the chickens
        val actionClass = arrayOf(ShakeFistAction::class, FeedChickenAction::class, FeedChickenAction::class, GoOutWithGunAction::class, PeepOutAction::class, PeepOutCandleAction::class)[variant]
        addAction(SkelManSkin())
        addAction(DefaultSkin())
        // Door variants need no walking, because the single door action shows, animates, hides and
        // returns the actor itself.
        if (actionClass in listOf(ShakeFistAction::class, GoOutWithGunAction::class, PeepOutAction::class, PeepOutCandleAction::class)) {
            addAction(actionSelector.create(actionClass))
        } else {
            val randomTarget = targets.random()
            // Feeding always walks to node 20.
            val target = if (actionClass == FeedChickenAction::class) 20 else randomTarget
            // The route runs from the node nearest the actor's position; index 0 is that start
            // node, so the outward moves begin at index 1.
            val route = waypointsSet.path(waypointsSet.findNearest(worldPosition), target)
            addHomeOutSpawn()
            // For a route [a, b, c, d], this loop moves to b, c and d, and the return loop (2
            // downTo 0) moves to c, b and a.
            for (i in 1 until route.size) {
                addAction(MoveAction(route[i], MoveAction.MoveType.MOVE))
            }
            addAction(actionSelector.create(actionClass))
            if (actionClass == FeedChickenAction::class) {
                addAction(FeedChickenAction())
            }
            // Walk the same route back
            for (i in route.size - 2 downTo 0) {
                addAction(MoveAction(route[i], MoveAction.MoveType.MOVE))
            }
            addAction(IdleAction())
            addAction(HomeInState())
        }
        // Both branches finish with `EndAction`.
        addAction(EndAction())
    }
    /**
     * Base door action: `anim` plays on the actor's track 0 and `doorName` plays on `homeLocation`
     * at the same time.
     */
    abstract inner class AbstractDoorAction(private val anim: String, private val doorName: String) : Action() {
        override fun enter() {
            val worldPos = waypointsSet.getNode(2).position.copy()
            // The actor is offset -100 in X and -25 in Y from the house node, and its pseudo-Z
            // sits one above the house's.
            actor.setWorldX(worldPos.getCoords()[0] - 100)
            actor.setWorldY(-25f)
            actor.setWorldZ(worldPos.getCoords()[1] + 2)
            direction = 2
            this@SingleActionScene.updateDirectionStatic()
            actor.isVisible = true
            actor.setPseudoZ(VillageLandscape.homePseudoZ + 1f)
            trackNames()[0] = ""
            this@SingleActionScene.playAnimation(0, anim, false)
            // The house plays the door animation once, then loops "idle".
            homeLocation.play(doorName, scale)
            homeLocation.queue("idle", scale, true)
            // The actor's X and Z speed components are set to the zero vector's coordinates, so it
            // stands still.
            val zero = Vec2(0f)
            velocity.getComponents()[0] = zero.getCoords()[0]
            velocity.getComponents()[2] = zero.getCoords()[1]
        }
        /**
         * A missing or finished track 0 puts the actor back on node 2 at ground level, hides it
         * and replaces this action with `ReturnAction`.
         */
        override fun update(dt: Float) {
            val animEntry = trackAnimations()[0]
            if (animEntry == null || animEntry.isComplete()) {
                val worldPos = waypointsSet.getNode(2).position.copy()
                actor.setWorldX(worldPos.getCoords()[0])
                actor.setWorldY(0f)
                actor.setWorldZ(worldPos.getCoords()[1])
                actor.isVisible = false
                setAction(ReturnAction())
            }
        }
    }
    inner class ShakeFistAction : AbstractDoorAction(animNames[0], "shake one's fist") {
        override val name: String
            get() = "fist"
    }
    inner class FeedChickenAction : Action() {
        override val name: String
            get() = "feedChicken"

        override fun update(dt: Float) {
            val entry = trackAnimations()[0]
            // Feeds 25 once track 0 passes 15% of its duration; for a 2 s animation that is after
            // 0.3 s.
            if (feedReady && entry != null && entry.getTrackTime() / entry.getTrackDuration() > 0.15f) {
                landscapeScene.chickens.feed(25)
                feedReady = false
            }
            // The track advances after the check, so the ratio tested is the one from the previous
            // frame.
            updateTrack(0, dt)
        }

        override fun enter() {
            feedReady = true
            this@SingleActionScene.playAnimation(0, animNames[1], false)
        }
    }
    inner class GoOutWithGunAction : AbstractDoorAction(animNames[3], "go out with a gun") {
        override val name: String
            get() = "gun"
    }
    inner class PeepOutAction : AbstractDoorAction(animNames[4], "peep_out") {
        override val name: String
            get() = "peepOut"
    }
    inner class PeepOutCandleAction : AbstractDoorAction(animNames[5], "peep_out_candle") {
        override val name: String
            get() = "peepOutCandle"

        /**
         * Unlike the base door action, a missing track returns at once without moving the actor,
         * and completion also resets the colour transform this loop sets.
         */
        override fun update(dt: Float) {
            val animEntry = trackAnimations()[0]
            if (animEntry == null) {
                setAction(ReturnAction())
                return
            }
            if (animEntry.isComplete()) {
                val worldPos = waypointsSet.getNode(2).position.copy()
                actor.setWorldX(worldPos.getCoords()[0])
                actor.setWorldY(0f)
                actor.setWorldZ(worldPos.getCoords()[1])
                actor.isVisible = false
                resetColorTransform()
                setAction(ReturnAction())
                return
            }
            val progress = animEntry.getTrackTime() / animEntry.getTrackDuration()
            // Candle light fades in and out with the animation and flickers over time
            val weight = MathUtils.smoothstep(progress, 0f, 0.11818182f) * MathUtils.smoothstep(progress, 1f, 0.8954545f) * Easing.flicker(elapsedTime, 30f, 0.25f)
            // The colour is a warm orange with alpha `weight`; every factor below scales with that
            // alpha.
            val cv = ColorValue(1f, 0.6f, 0.1f, weight)
            val lightMix = Easing.ease(landscapeView.context.light.ambient.getIntensity().toFloat())
            val target = spineObject.requestColorTransform()
            // `original` is copied before `applyLight` changes `target`, and is blended back in by
            // the ambient-derived `lightMix`.
            val original = ColorMath.copy(target)
            landscapeView.context.applyLight(target, actor.distanceMeters, "light")
            // At weight 1 the body tint is (0.5, 0.3, 0.05); at weight 0 it is zero.
            spineObject.colorTransform = ColorMath.mix(ColorMath.tint(target, ColorValue(Transform(cv.getChannels()[0] * cv.getChannels()[3] * 0.5f, cv.getChannels()[1] * cv.getChannels()[3] * 0.5f, cv.getChannels()[2] * cv.getChannels()[3] * 0.5f), 1f)), original, lightMix)
            spineObject.applyColorTransform()
            // The candle and flame slots get a 1.75 tint with alpha `weight`; the glare slot gets
            // the orange light times 1.75 with alpha 0.6·`weight`.
            spineObject.setSlotColorTransform("candle", ColorMath.tint(target, ColorValue(Transform(1.75f), cv.getChannels()[3])), true)
            spineObject.setSlotColorTransform("flame", ColorMath.tint(target, ColorValue(Transform(1.75f), cv.getChannels()[3])), true)
            spineObject.setSlotColorTransform("fx_0003_glare_2", ColorMath.tint(target, ColorValue(Transform(cv.getChannels()[0] * 1.75f, cv.getChannels()[1] * 1.75f, cv.getChannels()[2] * 1.75f), cv.getChannels()[3] * 0.6f)), true)
        }
    }

    companion object
}
