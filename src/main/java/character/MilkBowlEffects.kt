package character

/**
 * Grandma's milk bowl by the house: out or in, full while no one has drunk from it, and busy
 * while grandma carries it.
 */
class MilkBowlEffects(val milkState: MilkState) {
    /**
     * Set from outside; none of these methods change it.
     */
    var isBusy = false
    var isMilkTakenOut = false
        private set

    /**
     * Full only at level 1 or above, so any drinking makes it not full.
     */
    val isFull: Boolean
        get() = milkState.level >= 1f

    /** The bowl's effects show: it stands out. */
    fun isEnabled(): Boolean = isMilkTakenOut

    /** A cat may drink: there is milk and no one drinks it. */
    fun isRunning(): Boolean = milkState.level > 0f && !milkState.isInUse

    /** A serve begins: the bowl is in grandma's hands. */
    fun start() {
        // Leaves the milk level as it is: only placeBowl fills it and only finishTakeIn empties
        // it.
        isMilkTakenOut = false
    }

    fun placeBowl() {
        isMilkTakenOut = true
        milkState.level = 1f
    }

    fun finishTakeIn() {
        isMilkTakenOut = false
        milkState.level = 0f
    }
}
