/*
 * Bench turn control at node 2 that is allowed only while the bench spots are free and unoccupied,
 * and that runs a DrinkMilkBehavior as its turn entity. It supplies two animations that
 * CatWalkScript calls instead of its defaults: a walk back from the backyard to the bench on
 * entrance, and a turn in place followed by the move to the backyard. Any other arguments return
 * null, so the caller plays its own transitions instead.
 */
package app.cat.actor

import action.TransitionAction
import character.BenchSpots
import character.Level
import character.TurnControl
import script.Script
import app.cat.actor.DrinkMilkBehavior
import nav.Direction

class TurnInPlaceBenchState(script: CatActorBase) : TurnControl(script, Level.BENCH, 2) {
   private val benchSpots: BenchSpots
      get() {
         return this.getScript().getLandscapeScene().getBenchSpots()
      }

   override fun getScript(): CatActorBase = script as CatActorBase

   private val cat: CatActorBase
      get() {
         return this.getScript()
      }

   override fun createTurnAnim(turn: Int) : (() -> Unit)? {
      // Returns an animation only for entrance turn 1 while the actor faces direction 2.
      if (turn == 1 && this.getScript().getDirection() == 2) {
         return { walkBackToBench(this) }
      }
      return null
   }

   override fun createTurnAnimForLevel(turn: Int, trs: Int) : (() -> Unit)? {
      // Only side 2 turns in place; side 1 returns null, so tryTransition falls back to
      // playBenchToBackyard.
      if (turn == 1 && trs == 2) {
         return { turnInPlace(this, trs) }
      }
      return null
   }

   override val isTurnAllowed: Boolean get() {
      return this.benchSpots.isFree() && !this.benchSpots.isOccupied()
   }

   protected override fun createTurnEntity(): Script {
      return DrinkMilkBehavior(this.getScript().getSpineActor())
   }

   companion object {
      private fun turnInPlace(`self`: TurnInPlaceBenchState, trs: Int) {
         val cat = `self`.getScript()
         val turnAction = `self`.cat.TurnAction(trs)
         turnAction.setAnimSuffix("turn_in_place")
         cat.addCommand(turnAction)
         `self`.getScript().addCommand(TransitionAction("walk/transition/0_bench_to_0_backyard", "motion", 11, true))
         // The actor stops 100 units from node 11, on the side opposite Direction.sign(trs).
         `self`.getScript().addMoveToNode(11, Direction.sign(trs) * -100.0f, 0.0f)
      }

      private fun walkBackToBench(`self`: TurnInPlaceBenchState) {
         // The depth is the turn node's y plus this control's y offset.
         val benchDepth = `self`.getScript().getWaypointsSet().get(`self`.getTurnEntityIndex()).getPosition().getCoords()[1] + `self`.getOffsetY()
         `self`.getScript().startMove(11, 100.0f)
         `self`.getScript().addCommand(TransitionAction("walk/transition/0_backyard_to_0_bench", "motion", benchDepth, true))
      }
   }

   init {
      this.setBoundaries(arrayOf(2.0f, 88.0f))
      this.setDuration(BenchSpots.BENCH.get().getCoords()[1])
      this.setTurnIndices(arrayOf(1, 3))
      this.setEnabled(true)
      this.setMirrored(true)
   }
}
