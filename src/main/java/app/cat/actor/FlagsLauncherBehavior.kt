/*
 * Sets up a spine actor without inertia and hands it to a WalkingFlagsBehavior script; it does no
 * per-tick work of its own.
 */
package app.cat.actor

import actors.ActorHandle
import character.SpineVillageActor.MovementMode

class FlagsLauncherBehavior(actor: ActorHandle) : CatActorBase(actor) {

    override fun onTick() {
    }

    init {
        isDebugLog = true
        isVisibleOnExit = false
        movementMode = MovementMode.NO_INERTIA
    }

    override fun onStart() {

        initSpineActor()

        val behavior = WalkingFlagsBehavior(spineActor)

        startScript(behavior)

    }
}
