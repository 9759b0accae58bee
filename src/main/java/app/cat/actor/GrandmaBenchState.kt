/*
 * Bench turn control at node 34 that is allowed only while the event bus holds the "grandma_bench"
 * flag, and that runs a CatInteractionBehavior as its turn entity with priority 1.
 */
package app.cat.actor

import character.Level
import character.TurnControl
import script.Script
import app.cat.actor.CatInteractionBehavior

class GrandmaBenchState(script: CatActorBase) : TurnControl(script, Level.BENCH, 34) {
   override val isTurnAllowed: Boolean get() {
      return this.getScript().getEventBus().hasFlag("grandma_bench")
   }

   protected override fun createTurnEntity(): Script {
      return CatInteractionBehavior(this.getScript().getSpineActor())
   }

   init {
      this.setBoundaries(arrayOf(0.0f, 97.5f))
      this.setDuration(40.0f)
      this.setPriority(1)
      // Picks 1 and 3 are the ones CatWalkScript's turnComplete acts on.
      this.setTurnIndices(arrayOf(1, 3))
      this.setEnabled(true)
   }
}
