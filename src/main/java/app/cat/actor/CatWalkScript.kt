/*
 * Moves a cat actor between four levels (road, tree, bench and backyard) by queuing movement, turn
 * and transition commands on its base script. doStart aims the actor using startType and then
 * enters in one of two ways: it joins the current level's route, or it appears in the backyard,
 * which requires setLocation(Level.BACKYARD) to have been called first. Each time the command
 * queue runs dry, onQueueEmpty either hands control to a pending TurnControl's turn entity, or it
 * queues an idle animation followed by a random step forward, a step back or a walk along the
 * current spots. The location and spotIds fields always change together through setLocation.
 * Event-bus messages can interrupt the queue to dodge the road or to stop tree jumping.
 */
package app.cat.actor

import action.Action
import action.MoveAction
import action.ReturnAction
import action.RouteAction
import action.SetModeAction
import action.StartMoveAction
import action.StopMoveCommand
import action.TransitionAction
import action.WaitAction
import action.GoState as WalkAction
import action.PlayAnimationAction
import app.cat.actor.CatActorBase.ActionRunner
import character.BaseTurnControl
import character.Level
import character.SpineVillageActor
import character.TurnControl
import character.VillageLandscape
import events.EventBus
import geom.Vec2
import random.RandomHelper
import util.WeightedPicker
import rs.core.p
import script.Script
import nav.Direction
import actors.ActorHandle
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * startType serves both as the initial direction index and as the start mode; outside the bench,
 * startWalk accepts only 1 or 2.
 */
class CatWalkScript(actor: ActorHandle, private val startType: Int) : CatActorBase(actor), EventBus.EventListener {
   /**
    * Route node ids for the current level, replaced only by setLocation.
    */
   private var spotIds: Array<Int> = arrayOf()
   /**
    * Starts as UNDEF so that init's setLocation(ROAD) sees a change and fills spotIds.
    */
   private var location = Level.UNDEF
   // 0 — старт на маршруте, 1 — выход из двора
   private var entranceLocation = 0
   /**
    * Set from outside; cleared in onQueueEmpty when its turn is disabled, or in turnComplete once
    * the turn entity finishes.
    */
   private var pendingSequence: TurnControl? = null
   /**
    * Set by the tree_shake event and cleared when the shaker actor disappears; while it is true,
    * idle choices 8 and 9 do nothing.
    */
   private var treeShaking = false

   init {
      this.setLocation(Level.ROAD)
   }

   /**
    * Places the actor 100 units from node 15 (direction 1) or node 11 (any other direction), using
    * the pending sequence's turn animation when it supplies one, and the default backyard-to-bench
    * transition otherwise.
    */
   private fun startFromBackyard() {
      val backyardSpotId = if (this.getDirection() == 1) 15 else 11
      this.setPositionToNode(backyardSpotId, Direction.sign(this.getDirection()) * -100.0f)
      val turnAnim = this.pendingSequence?.createTurnAnim(this.entranceLocation)
      if (turnAnim != null) {
         turnAnim()
      } else {
         this.addCommand(TransitionAction("walk/transition/0_backyard_to_0_bench", "motion", 9, true))
      }

      val seq = this.pendingSequence
      if (seq != null) {
         walkToSpot(Direction.toIndex(this.getDirection()), seq)
      }
      // Location is stepped back one level as soon as the commands are queued, not when they
      // finish playing.
      this.setLocation(this.location.previous())
   }

   /**
    * Enters the bench level from off screen: from the left edge when startType is 2, otherwise
    * from the right edge, and ends with walkToSpot on either the pending sequence or a default
    * control built on the first or last spot.
    */
   private fun walkInFromBench() {
      val spotId = if (this.startType == 2) this.spotIds.last() else this.spotIds.first()
      var seq: BaseTurnControl = BaseTurnControl(spotId)
      val pending = this.pendingSequence
      if (pending != null) {
         this.setMovementMode(SpineVillageActor.MovementMode.NO_INERTIA)
         seq = pending
      }

      // The depth of node 34 is used only by the left-edge entry.
      val y = this.getWaypointsSet().get(34).getPosition().getCoords()[1]
      this.setDirection(this.startType)
      this.updateDirection()
      val spot = this.getWaypointsSet().get(seq.getTurnEntityIndex()).getPosition()
      val entranceX = spot.getCoords()[0] + seq.getOffsetX(this.startType)
      val entranceY = spot.getCoords()[1] + seq.getOffsetY()
      if (this.startType == 2) {
         this.spineObject.setWorldZ(y)
         this.spineObject.setScreenX(this.getLandscapeScene().getScreenLeftX() - this.spineObject.getScreenWidth() / 2.0f)
         // World x is clamped to at most 100 past the entrance point, so the actor starts to the
         // left of it.
         this.spineObject.setWorldX(min(this.spineObject.getWorldX(), 100.0f + entranceX))
         // Example: a world x of -900 exceeds 800, so the actor runs towards x = 600 *
         // -sign(startType) before the final walk.
         if (abs(this.spineObject.getWorldX()) > 800.0f) {
            val runEndX = 600.0f * -Direction.sign(this.startType)
            this.addCommand(SetModeAction("run"))
            this.addMoveToNode(seq.getTurnEntityIndex(), runEndX - entranceX, this.spineObject.getWorldZ() - entranceY)
         }
      } else {
         val vp = this.getWaypointsSet().get(25).getPosition()
         val vpX = vp.getCoords()[0]
         val vpY = vp.getCoords()[1]
         val screenRight = this.getLandscapeScene().getScreenRightX() + this.spineObject.getScreenWidth() / 2.0f
         val roadEndX = this.getBoundaryX()
         val finalY: Float
         // These thresholds pick how the actor enters, based on how far the screen edge lies
         // beyond the road end: more than 200 means running to node 25 at offset (400, 150); more
         // than 100 means moving to offset (150, 20); anything beyond the road end means entering
         // at node 25's depth. Example: with the road end at 1000 and the right edge at 1150, the
         // middle branch applies and the depth becomes node 25's y plus 250.
         if (screenRight > roadEndX + 200.0f) {
            this.addCommand(SetModeAction("run"))
            this.addMoveToNode(25, 400.0f, 150.0f)
            finalY = vpY + 400.0f
         } else if (screenRight > roadEndX + 100.0f) {
            this.addMoveToNode(25, 150.0f, 20.0f)
            finalY = vpY + 250.0f
         } else if (screenRight > roadEndX) {
            finalY = vpY
         } else {
            finalY = spot.getCoords()[1]
         }

         this.spineObject.setWorldZ(finalY)
         this.spineObject.setScreenX(screenRight)
         // World x is kept at least 100 past the entrance point, so the actor starts to the right
         // of it.
         this.spineObject.setWorldX(max(this.spineObject.getWorldX(), entranceX + 100.0f))
         // If the actor is still right of node 25, it first walks loosely to node 25's x at the
         // entrance depth.
         if (this.spineObject.getWorldX() > vpX) {
            this.addCommand(SetModeAction("walk"))
            this.addCommand(WalkAction(Vec2(vpX, entranceY)).apply {
               exact = false
               setFinishAtEnd(true)
            })
         }
      }

      this.walkToSpot(this.startType, seq)
   }

   /**
    * Snaps the actor to the first spot's node, then either enters the bench level or places it
    * just beyond a screen edge and routes it to the far end of the spot list.
    */
   private fun startWalk() {
      val route = this.getLandscapeScene().getWaypoints().getSubset(this.spotIds.toIntArray())
      this.spineObject.setWorldX(route.get(this.spotIds[0]).getPosition().getCoords()[0])
      this.spineObject.setWorldZ(route.get(this.spotIds[0]).getPosition().getCoords()[1])
      if (this.location == Level.BENCH) {
         this.walkInFromBench()
      } else {
         when (this.startType) {
            1 -> {
               // повторная привязка к маршруту у края экрана, чтобы позиция сошлась
               for (step in 0 until 9) {
                  val nearest = route.getNode(route.findNearest(Vec2(this.spineActor.getWorldX(), this.spineActor.getWorldZ()))).position
                  this.spineObject.setWorldZ(nearest.getCoords()[1])
                  this.spineObject.setScreenX(this.getLandscapeScene().getScreenLeftX())
               }

               // The half-width shift puts the actor fully past the left edge; its direction is
               // then set to 2, the opposite of startType 1.
               this.spineObject.setScreenX(this.spineObject.getScreenX() - this.spineObject.getScreenWidth() / 2.0f)
               this.setDirection(2)
               this.updateDirection()
               this.addCommand(RouteAction(this.spotIds.last()))
            }
            2 -> {
               for (step in 0 until 9) {
                  val nearest = route.getNode(route.findNearest(Vec2(this.spineActor.getWorldX(), this.spineActor.getWorldZ()))).position
                  this.spineObject.setWorldZ(nearest.getCoords()[1])
                  this.spineObject.setScreenX(this.getLandscapeScene().getScreenRightX())
               }

               this.spineObject.setScreenX(this.spineObject.getScreenX() + this.spineObject.getScreenWidth() / 2.0f)
               this.setDirection(1)
               this.updateDirection()
               this.addCommand(RouteAction(this.spotIds.first()))
            }
            else -> {
               // Reached only when the location is not the bench.
               throw IllegalArgumentException("Unknown start type " + this.startType)
            }
         }
      }
   }

   /**
    * Queues the steps from the current level to the previous one. The road level stays put and
    * walks its spots. The location changes at queue time, so spotIds already describe the target
    * level while the transition plays.
    */
   private fun goBack() {
      when {
         this.location == Level.ROAD -> this.idleAtSpot()
         this.location == Level.TREE -> {
            this.addCommand(TurnAction(2))
            this.addCommand(TransitionAction("walk/transition/0_tree_to_0", "motion", 23))
            this.setLocation(this.location.previous())
         }
         this.location == Level.BENCH -> {
            this.addCommand(MoveAction(9, 90.0f, 0.0f).apply { setExact(true) })
            this.addCommand(TurnAction(1))
            this.addCommand(TransitionAction("walk/transition/0_bench_to_0_tree", "motion", 8))
            this.setLocation(this.location.previous())
         }
         this.location == Level.BACKYARD -> {
            // Each backyard exit node has its own facing: node 15 with turn 1, node 11 with turn
            // 2.
            if (this.getRandom().nextBoolean()) {
               this.addCommand(MoveAction(15, MoveAction.MoveType.MOVE))
               this.addCommand(TurnAction(1))
            } else {
               this.addCommand(MoveAction(11, MoveAction.MoveType.MOVE))
               this.addCommand(TurnAction(2))
            }

            this.addCommand(TransitionAction("walk/transition/0_backyard_to_0_bench", "motion", 9, true))
            this.setLocation(this.location.previous())
         }
         else -> throw IllegalStateException("Unexpected level=" + this.location)
      }

   }

   /**
    * Mirrors goBack: it queues the steps up to the next level and updates location right away; the
    * backyard level only walks its spots.
    */
   private fun goForward() {
      when {
         this.location == Level.ROAD -> {
            this.addMoveToNodeSpeed(5, 40.0f, 0.0f)
            this.addCommand(TurnAction(1))
            this.addCommand(TransitionAction("walk/transition/0_to_0_tree", "motion", 8))
            this.setLocation(this.location.next())
         }
         this.location == Level.TREE -> {
            this.addCommand(TurnAction(2))
            this.addCommand(TransitionAction("walk/transition/0_tree_to_0_bench", "motion", 34))
            this.setLocation(this.location.next())
         }
         this.location == Level.BENCH -> {
            if (this.getRandom().nextBoolean()) {
               this.addCommand(MoveAction(9, MoveAction.MoveType.MOVE))
               this.addCommand(TurnAction(1))
            } else {
               this.addCommand(MoveAction(3, MoveAction.MoveType.MOVE))
               this.addCommand(TurnAction(2))
            }

            this.addCommand(TransitionAction("walk/transition/0_bench_to_0_backyard", "motion", 11, true))
            this.setLocation(this.location.next())
         }
         this.location == Level.BACKYARD -> this.idleAtSpot()
         else -> throw IllegalStateException("Unexpected level=" + this.location)
      }

   }

   /**
    * Prefers the pending sequence's level-1 animation for this side and otherwise falls back to
    * playBenchToBackyard.
    */
   private fun tryTransition(side: Int) {
      val seq = this.pendingSequence
      if (seq != null) {
         val turnAnim = seq.createTurnAnimForLevel(1, side)
         if (turnAnim != null) {
            turnAnim()
            return
         }
      }
      playBenchToBackyard(side, this)
   }

   /**
    * Walks to the sequence's spot (its node plus its offsets for this rotation). Unless the
    * approach is direct, the actor first stops 100 units to the right and turns, so it arrives
    * facing the rotation.
    */
   private fun walkToSpot(rotation: Int, seq: BaseTurnControl) {
      this.setMovementMode(SpineVillageActor.MovementMode.NO_INERTIA)
      val spot = this.getWaypointsSet().get(seq.getTurnEntityIndex()).getPosition()
      val spotX = spot.getCoords()[0] + seq.getOffsetX(rotation)
      val spotY = spot.getCoords()[1] + seq.getOffsetY()
      this.addCommand(SetModeAction("walk"))
      if (!seq.isDirectApproach(rotation)) {
         this.addCommand(WalkAction(Vec2(100.0f + spotX, spotY)))
         this.addCommand(TurnAction(Direction.toIndex(rotation)))
      }

      this.addCommand(WalkAction(Vec2(spotX, spotY)).apply {
         exact = seq.isExact()
         setFinishAtEnd(true)
      })
   }

   /**
    * The x of node 22, used as the road end in walkInFromBench.
    */
   private fun getBoundaryX(): Float {
      return this.waypointsSet.getNode(22).position.x
   }

   private fun playIdleAnimation() {
      // Weights total 12; outcome 0 (weight 2) matches no case, so one time in six no idle
      // animation is queued. Outcome 8 also has a chance of 2/12.
      val idle = arrayOf(Pair(2.0f, 0), Pair(1.0f, 1), Pair(1.0f, 2), Pair(1.0f, 4), Pair(1.0f, 5), Pair(1.0f, 6), Pair(1.0f, 7), Pair(2.0f, 8), Pair(2.0f, 9))
      val r = WeightedPicker(idle).pick().toInt()
      when(r) {
         1 -> {
            this.addCommand(StopMoveCommand())
            this.playAnimation("idle/jumping_butterfly", true)
            this.addCommand(StartMoveAction())
         }
         2 -> {
            this.addCommand(StopMoveCommand())
            this.playAnimation("idle/lies_down", true)
            // Lying lasts 4000 to 9999 before scaling, divided by the speed factor.
            val duration = ((getRandom().nextInt(6000) + 4000).toFloat() / this.getSpeedFactor()).toInt()
            this.addCommand(WaitAction(duration))
            this.playAnimation("idle/rises", true)
            this.addCommand(StartMoveAction())
         }
         4 -> {
            this.addCommand(StopMoveCommand())
            this.playAnimation("idle/shakes_off", true)
         }
         5 -> {
            this.addCommand(StopMoveCommand())
            this.playAnimation("idle/stretching", true)
            this.addCommand(StartMoveAction())
         }
         6 -> {
            this.addCommand(StopMoveCommand())
            this.playAnimation("idle/turn_back_and_back", true)
         }
         7 -> {
            this.addCommand(StopMoveCommand())
            this.playAnimation("idle/yawns_in_profile", true)
            this.addCommand(StartMoveAction())
         }
         8 -> {
            // Tree-jump idles run only at the tree level and only while no shake is in progress.
            if (this.treeShaking || this.location != Level.TREE) {
               return
            }

            this.addMoveToNodeSpeed(8, -10.0f, 0.0f)
            this.addCommand(TurnAction(1))
            this.addCommand(TransitionAction("walk/transition/0_to_0_tree", "motion", 8))
            this.addCommand(ActionRunner(0))
            // The result is 5 or 6 because the upper bound is exclusive. The loop adds a runner
            // before it checks the index, so the loop queues count + 1 ActionRunner(1) entries,
            // for example 7 when count is 6.
            val count = getRandom().nextInt(5, 7)
            if (count >= 0) {
               var index = 0

               while (true) {
                  this.addCommand(ActionRunner(1))
                  if (index == count) {
                     break
                  }

                  ++index
               }
            }

            this.addCommand(ActionRunner(2))
         }
         9 -> {
            if (this.treeShaking || this.location != Level.TREE) {
               return
            }

            this.addMoveToNodeSpeed(8, -132.0f, 0.0f)
            this.addCommand(TurnAction(2))
            this.addCommand(ActionRunner(6))
            this.addCommand(TurnAction(2))
         }
      }

   }

   /**
    * Routes through every spot of the current level; goBack and goForward also use this on their
    * end levels.
    */
   private fun idleAtSpot() {
      this.addCommand(RouteAction(this.spotIds))
   }

   fun getLocation(): Level {
      return this.location
   }

   override fun onEvent(event: Any?) {
      // The cast throws for any argument that is not an EventBus.Event.
      this.handleEvent(event as EventBus.Event)
   }

   fun handleEvent(e: EventBus.Event) {
      if (this.isDebugEnabled()) {
         p("===" + this.spineObject.getName() + ".onEvent(" + e.getName() + ")")
      }

      when(e.getName()) {
         "beware_road" -> {
            // delta is the actor's depth minus that of the nearest road point; the dodge offset of
            // ±20 keeps the same side of the road.
            val road = this.getLandscapeScene().getRoute(this.getLandscapeScene().getRoadId()).findNearest(this.worldPosition)
            val delta = this.getWorldPosition().getCoords()[1] - road.getCoords()[1]
            val dodgeZ: Float
            if (delta < 0.0f) {
               dodgeZ = -20.0f
            } else {
               dodgeZ = 20.0f
            }

            // A dodge happens only within 20 of the road. Example: delta 5 gives a dodge of 20, so
            // the target depth rises by 15 and ends 20 from the road.
            if (!(abs(delta) > abs(dodgeZ))) {
               this.setTargetWorldZ(this.spineObject.getWorldZ() + (dodgeZ - delta))
               this.setFadeTimer(2.0f)
               val dodgeNode = this.getLandscapeScene().findNodeAhead(this.worldPosition, this.direction, 250.0f)
               // If no node lies within 250 ahead, only the target depth and the fade timer
               // change, and the queue is kept.
               if (dodgeNode < 0) {
                  return
               }

               // The queue is cleared so that the dodge move runs immediately; ReturnAction
               // follows it.
               this.clearCommands()
               this.addCommand(StartMoveAction(true))
               this.addMoveToNode(dodgeNode, 0.0f, dodgeZ)
               this.addCommand(StopMoveCommand())
               this.addCmd(ReturnAction())
            }
         }
         "tree_shake" -> {
            this.treeShaking = true
            // A ReturnAction is queued only when queued tree-jump runners were actually removed.
            if (this.removeCmd { isJumpOneShot(it) }) {
               this.addCmd(ReturnAction())
            }
         }
         "disappear" -> {
            val actor = e.getActor() ?: throw IllegalStateException("Required value was null.")
            // Only the shaker actor's disappearance ends the shake; other disappearances leave the
            // flag set.
            if (actor.spineObject == this.getLandscapeScene().getShakerActor()) {
               this.treeShaking = false
            }
         }
      }

   }

   /**
    * Setting the current level again keeps the existing spotIds array; a new level reloads it by
    * the level's index.
    */
   fun setLocation(value: Level) {
      if (this.location != value) {
         this.location = value
         this.spotIds = spotIdsByLocation[value.index()].toTypedArray()
      }

   }

   fun setPendingSequence(seq: TurnControl?) {
      this.pendingSequence = seq
   }

   fun setEntranceLocation(location: Int) {
      this.entranceLocation = location
   }

   /**
    * A pending sequence whose turn is disabled is dropped and idling goes ahead. An enabled one
    * must belong to the current level, otherwise this throws; its turn entity then runs with
    * turnComplete as the callback, and nothing else is queued this round.
    */
   override fun onQueueEmpty() {
      val seq = this.pendingSequence
      if (seq != null) {
         if (!seq.isTurnEnabled) {
            this.pendingSequence = null
         } else {
            if (seq.getLevel() != this.location) {
               throw IllegalStateException("Check failed.")
            }

            this.addScript(checkNotNull(seq.turnEntity)) { script -> turnComplete(seq, this, script) }
            return
         }
      }

      this.playIdleAnimation()
      // Forward, back and staying are equally likely, one in three each, and are queued after any
      // idle animation.
      val choice = WeightedPicker(arrayOf(Pair(1.0f, 0), Pair(1.0f, 1), Pair(1.0f, 2))).pick().toInt()
      when(choice) {
         0 -> this.goForward()
         1 -> this.goBack()
         2 -> this.idleAtSpot()
      }

   }

   override fun unregisterEvents() {
      this.getEventBus().unsubscribe(this)
   }

   protected override fun registerEvents() {
      this.getEventBus().subscribe("beware_road", this)
      this.getEventBus().subscribe("tree_shake", this)
      this.getEventBus().subscribe("disappear", this)
   }

   /**
    * The direction is set before startEntrance, because the entrance code reads getDirection().
    */
   override fun doStart() {
      super.doStart()
      this.initSpineActor()
      this.setDirection(this.startType)
      this.updateDirection()
      this.startEntrance()
   }

   override fun getWalkAnimation(loco: Float, moving: Boolean) : String {
      return if (this.animationBase == "walk" && moving) {
         // Below a locomotion value of 20, the plain walk cycle is used. Example: 12 gives
         // "walk/0", while 25 defers to the base class.
         if (loco < 20.0f) "walk/0" else super.getWalkAnimation(loco, moving)
      } else {
         super.getWalkAnimation(loco, moving)
      }
   }

   /**
    * Entrance 0 joins the route of the current location; entrance 1 needs the location to be
    * BACKYARD already. Any other value throws.
    */
   private fun startEntrance() {
      when {
         this.entranceLocation == 0 -> this.startWalk()
         this.entranceLocation == 1 -> {
            if (this.location != Level.BACKYARD) {
               throw IllegalStateException("Check failed.")
            }

            this.startFromBackyard()
         }
         else -> throw IllegalStateException("Unexpected entranceLocation")
      }

   }

   companion object {
      private fun turnComplete(seq: TurnControl, `self`: CatWalkScript, script: Script) {
         // Only picks 1 and 3 have an effect, and 3 only at the bench; every path ends by clearing
         // the pending sequence.
         val r = RandomHelper.pick(seq.getTurnIndices()).toInt()
         if (r == 1) {
            if (seq.isTurnActionEnabled()) {
               `self`.addCommand(seq.createTurnAction(1))
            }

            `self`.startMove(`self`.spotIds.first())
         } else if (r == 3 && `self`.location == Level.BENCH) {
            // The side comes from the sign of world x: positive x gives side 2, otherwise side 1.
            val side = if (`self`.spineActor.getWorldX() > 0.0f) 2 else 1
            `self`.tryTransition(side)
         }

         `self`.pendingSequence = null
      }

      // узлы маршрута для каждого уровня, по индексу уровня
      private val spotIdsByLocation = arrayOf(listOf(5, 0, 23, 1), listOf(35, 8), listOf(36, 9, 34, 2, 3), listOf(15, 11))

      /**
       * Side 1 starts at node 9 and ends near node 15; any other side starts at node 2 and ends
       * near node 11. The actor stops 100 units from the target node, on the side opposite
       * Direction.sign(side).
       */
      private fun playBenchToBackyard(side: Int, `self`: CatWalkScript) {
         val spot = if (side == 1) 15 else 11
         val startId = if (side == 1) 9 else 2
         `self`.startMove(startId)
         `self`.addCommand(StartMoveAction())
         `self`.addCommand(TransitionAction("walk/transition/0_bench_to_0_backyard", "motion", spot, true))
         `self`.addMoveToNode(spot, Direction.sign(side) * -100.0f, 0.0f)
      }

      /**
       * Matches the queued ActionRunner(1) entries that idle choice 8 adds for each tree jump.
       */
      private fun isJumpOneShot(it: Action) : Boolean {
         return it is ActionRunner && it.getActionIndex() == 1
      }
   }
}
