/*
 * Plays one milk-bowl trip for the grandma, in the direction given by mode ("take_out" or
 * "take_in"), while holding the bowl effects' busy flag. onStart claims the flag and queues a
 * SkinAction, an idle step, a spawn step, the bowl animation step and an EndAction; onDispose
 * clears the flag, which lets the controller's updateMilkBowl choose a take-in again. The
 * animation step drives the bowl state from named Spine events and sets a depth value only during
 * part of the animation.
 */
package app.grandma

import action.EndAction
import action.IdleAction
import action.ReturnAction
import action.Action
import character.CharacterActor
import character.MilkBowlEffects
import character.VillageLandscape
import rs.core.p
import rs.lib.mp.spine.SpineTrackEntry
import actors.ActorHandle

/**
 * Scenario for the grandma taking the milk bowl out or bringing it back in, depending on [mode]
 */
class MilkBowlServeScript(
    val mode: String,
    controller: GrandmaMilkBowlController,
    actor: ActorHandle) : GrandmaActor("grandma_milk_bowl_serve", controller, actor) {

    private val bowlState: MilkBowlEffects
        get() = lifePart.effectsController

    override fun onInit() {
    }

    override fun onDispose() {
        p("ScriptGrandmaMilkBowlServe.doFinish()")
        // Clearing the flag lets a later serve script pass the check in onStart and the
        // controller's take-in test.
        bowlState.isBusy = false
    }


    override fun onStart() {
        // Throws IllegalStateException if another serve script already holds the busy flag.
        check(!bowlState.isBusy)
        bowlState.isBusy = true
        p("ScriptGrandmaMilkBowlServe.doStart()")
        bowlState.start()
        add(SkinAction())
        add(IdleAction())
        add(SpawnState())
        add(MilkBowlTrackListener())
        add(EndAction())
    }

    inner class MilkBowlTrackListener : Action() {

        /**
         * For mode "take_out" this name is "home_milk_bowl_take_out".
         */
        private val homeAnimation: String = "home_milk_bowl_${this@MilkBowlServeScript.mode}"
        override val name: String = homeAnimation

        override fun update(dt: Float) {
            val trackEntry = currentTrack
            // % 1 keeps only the fraction of the current pass, e.g. trackTime 3.3 over duration 2
            // gives 1.65 % 1 = 0.65.
            val playProgress = trackEntry.trackTime / trackEntry.trackDuration % 1
            val rangeMin = if (this@MilkBowlServeScript.mode == "take_out") 0.6f else 0.4f
            // pseudoZ is set from VillageLandscape once on entering the window and reset to NaN on
            // leaving it; a progress of 0.5 is inside for take_in (0.4..0.8) but outside for
            // take_out (0.6..0.8), both ends exclusive.
            if (playProgress > rangeMin && playProgress < 0.8) {
                if (spineObject.pseudoZ.isNaN()) {
                    spineObject.pseudoZ = VillageLandscape.pseudoZ()
                }
            } else if (!spineObject.pseudoZ.isNaN()) {
                spineObject.pseudoZ = Float.NaN
            }
        }

        override fun enter() {
            direction = 2
            updateDirection()
            spineObject.setWorldX(0f)
            val baseZ = VillageLandscape.baseZ() + 1
            spineObject.setWorldZ(baseZ)
            spineObject.visible = true
            // Track 0, played once; checkNotNull throws if playAnimation returns null.
            val trackEntry: SpineTrackEntry = checkNotNull(playAnimation(0, "bowl_milk/${this@MilkBowlServeScript.mode}", false, false))
            // Type 3 inserts a ReturnAction; type 5 carries named events: "on" places the bowl
            // during take-out, "off" restores the milk attachment and completes the take-in.
            trackEntry.listener = { _, type, _, eventName ->
                when (type) {
                    3 -> insertAction(ReturnAction())
                    5 -> {
                        if (this@MilkBowlServeScript.mode == "take_out" && eventName == "on") {
                            bowlState.placeBowl()
                        }

                        if (this@MilkBowlServeScript.mode == "take_in" && eventName == "off") {
                            getSpineActor().skeleton.setAttachment("milk", "milk")
                            bowlState.finishTakeIn()
                        }
                    }

                    else -> {
                    }
                }
            }
            // The home door plays the matching grandma/<mode> animation at the script's speed,
            // then loops idle.
            this@MilkBowlServeScript.lifePart.homeDoor.play("grandma/${this@MilkBowlServeScript.mode}", this@MilkBowlServeScript.baseSpeedMultiplier)
            this@MilkBowlServeScript.lifePart.homeDoor.queue("idle", this@MilkBowlServeScript.baseSpeedMultiplier, true)
        }
    }

    companion object {

    }

}
