package village.creature

import creatures.CreatureContext
import street.StreetLife

/**
 * Copies speedFactor and collision from the StreetLife and attaches to its layer; checkNotNull
 * throws when the layer is null.
 */
class StreetCreatureContext(val welriVex: StreetLife): CreatureContext() {
    init {
        speedFactor = welriVex.speedFactor
        collision = welriVex.collision
        attachTo(checkNotNull(welriVex.layer))
    }

}
