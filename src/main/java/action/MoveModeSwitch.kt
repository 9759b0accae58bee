package action

import character.SpineVillageActor.MovementMode

/**
 * Switches the actor to moves without inertia (true) or back to moves with inertia (false), and
 * finishes at once.
 */
class MoveModeSwitch(private val noInertia: Boolean) : Action() {
    override val name: String
        get() = "moveMode(noInertia=$noInertia)"

    override fun enter() {
        // Finishes on entry, so the switch takes no time of its own in the script.
        owner.movementMode = if (noInertia) MovementMode.NO_INERTIA else MovementMode.INERTIA
        finish()
    }
}
