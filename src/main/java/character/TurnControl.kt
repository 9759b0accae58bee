/*
 * Builds turn actions for its LocomotionScript, picking the in-place or regular turn clip suffix.
 * Subclasses decide whether turning is allowed and supply the turn entity, which is created anew
 * on every read.
 */
package character

import script.Script

abstract class TurnControl(@get:JvmName("scriptValue") val script: LocomotionScript, level: Level, turnEntityIndex: Int) : BaseTurnControl(turnEntityIndex) {
    open fun getScript(): LocomotionScript = script

    init {
        attachLevel(level)
    }

    open fun createTurnAnim(d: Int): (() -> Unit)? = null

    open fun createTurnAnimForLevel(level: Int, d: Int): (() -> Unit)? = null

    val isTurnEnabled: Boolean
        get() = isTurnAllowed

    protected abstract val isTurnAllowed: Boolean

    fun createTurnAction(action: Int): LocomotionScript.TurnAction {
        // Because TurnAction is an inner class, the action acts on this control's script.
        val result: LocomotionScript.TurnAction = script.TurnAction(action)
        result.animSuffix = if (isTurnInPlace()) "turn_in_place" else "turn"
        return result
    }

    protected abstract fun createTurnEntity(): Script?

    open val turnEntity: Script?
        get() = createTurnEntity()
}
