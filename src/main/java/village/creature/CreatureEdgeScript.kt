/*
 * Sends a street creature off one end of the street: side 1 targets half its width past the left
 * edge, side 2 past the right. An unset side follows the creature's direction, where 2 means right
 * and anything else means left. Edge mode stays on while it runs.
 */
package village.creature

import creatures.EdgeScript
import street.Street

class CreatureEdgeScript (creature: StreetCreature, private val street: Street): EdgeScript(creature) {
    private var side = 0
    @JvmField
    var autoExit: Boolean  = true

    fun setSide(value: Int) {
        side = value
    }

    override fun doFinish() {
        super.doFinish()
        creature.setEdgeMode(false)
        // exited is skipped once disposed, when no side was ever set, or when autoExit is false.
        if (!isDisposed && side != 0 && autoExit) creature.exited()
    }

    override fun doStart() {
        creature.setEdgeMode(true)
        if (side == 0) side = if (creature.direction == 2) 2 else 1
        when (side) {
            1 -> {
                setTargetX(street.left - creature.width / 2)
            }
            2 -> {
                setTargetX(street.right + creature.width / 2)
            }
        }
        super.doStart()
    }

}
