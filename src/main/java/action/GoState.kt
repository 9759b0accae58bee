/*
 * Turns a walk order into a sequence of smaller actions. The order targets either a waypoint node
 * plus an offset or a bare point. All planning happens in enter, which then finishes at once. It
 * compares the target x with the actor's x to get a direction, then queues moves, a turn when the
 * direction flips, and a closing WaitTracks. The stop, exact and waitCycle flags decide which of
 * these steps appear. The sequence goes in front of the actor's command queue.
 */
package action

import character.CharacterActor
import character.LocomotionScript
import geom.Vec2
import kotlin.math.abs
import kotlin.math.sign
import nav.Direction

class GoState : Action {
    private val node: Int
    private var targetPos = Vec2()
    private val offset: Vec2
    var stop = false

    fun setFinishAtEnd(value: Boolean) {
        stop = value
    }
    var exact = false
    @set:JvmName("assignWaitCycle")
    var waitCycle = false

    fun setWaitCycle(value: Boolean) {
        waitCycle = value
    }
    private var lastDirection = 0
    private var tracks = emptyArray<Int>()
    private var mix = 0.3f

    constructor(dstNode: Int, offset: Vec2) : super() {
        node = dstNode
        this.offset = offset
    }

    /**
     * A point target is marked by node -1; enter then plans against node 0 and expresses the point
     * as an offset from that node's position.
     */
    constructor(dstPoint: Vec2) : this(-1, Vec2()) {
        targetPos = dstPoint
    }

    private fun addTurnAction(cmdSeq: MutableList<Action>, index: Int) {
        val lc = stage
        when (lc) {
            is LocomotionScript -> {
                cmdSeq.add(lc.TurnAction(index))
            }

            is CharacterActor -> {
                cmdSeq.add(lc.TurnState(index))
            }
        }
    }

    override val name: String get() {
        return if (node == -1) {
            "go(${targetPos}, stop=${stop}, exact=${exact}, waitCycle=${waitCycle})"
        } else {
            "go(${node}, offset=${offset}, stop=${stop}, exact=${exact}, waitCycle=${waitCycle})"
        }
    }

    override fun enter() {
        val cmdSeq = mutableListOf<Action>()
        // Clamps the -1 point marker to node 0, so every MoveAction below has a real node to
        // measure its offset from.
        val pathNode = node.coerceAtLeast(0)
        val dstPos = if (node < 0) targetPos.subtract(stage.waypointsSet.nodeAt(pathNode).position())
                    else offset
        // dstX is the absolute target x. For example, node x 10 with offset x 2 gives 12; an actor
        // at 15 then gets xPos -3 and a direction derived from that negative delta.
        val dstX = if (node < 0) targetPos.data()[0] else stage.waypointsSet.node(node).position().data()[0] + offset.data()[0]
        val xPos = dstX - stage.worldPosition.data()[0]
        val targetDirection = Direction.fromDelta(xPos)
        lastDirection = stage.direction
        // A turn is only planned when the actor already faces a non-zero direction that differs
        // from the target direction.
        val turnAround = lastDirection != 0 && targetDirection != lastDirection
        if (tracks.isNotEmpty() && stage.direction != targetDirection) {
            val stopAction = WaitTracks(tracks, true)
            stopAction.mix = mix
            cmdSeq.add(stopAction)
        }

        if (stop) {
            var stopAnim = "${stage.animationBase}/stop"
            // Falls back to the "/end" clip when the actor's base has no "/stop" clip, and takes
            // that clip's speed as the stopping distance.
            if (!stage.spineObject.state.hasAnimation(stopAnim)) {
                stopAnim = "${stage.animationBase}/end"
            }
            val stopAnimSpeed = stage.getAnimationSpeedFor(stopAnim)

            // Signed against the travel direction so the move ends short of the target by the stop
            // clip's distance. For example, xPos 5 with speed 2 gives -2, or -2.8 when exact.
            var offset = -sign(xPos) * stopAnimSpeed
            if (exact) {
                offset *= 1.4f
            }

            if (turnAround) {
                val moveCmd = MoveAction(pathNode, MoveAction.MoveType.MOVE_OFFSET)
                moveCmd.setWaitCycle(true)
                moveCmd.setOffset(Vec2(dstPos.data()[0] - offset, dstPos.data()[1]))
                cmdSeq.add(moveCmd)
            } else if (abs(xPos) > stopAnimSpeed) {
                val moveCmd = MoveAction(pathNode, MoveAction.MoveType.MOVE_OFFSET)
                // for the non exact cases try to finish complete cycle
                moveCmd.setWaitCycle(waitCycle && !exact)
                moveCmd.setOffset(Vec2(dstPos.data()[0] + offset, dstPos.data()[1]))
                cmdSeq.add(moveCmd)
            }
            if (turnAround) {
                addTurnAction(cmdSeq, lastDirection)
            }

            // An exact stop after turning adds a second move, wrapped in MoveModeSwitch true and
            // then false, before the final StopMoveCommand.
            if (turnAround && exact) {
                cmdSeq.add(MoveModeSwitch(true))
                cmdSeq.add(MoveAction(pathNode, Vec2(dstPos.data()[0] - offset, dstPos.data()[1])))
                cmdSeq.add(MoveModeSwitch(false))
            }
            cmdSeq.add(StopMoveCommand(exact, dstX))
        } else {
            val moveCmd = MoveAction(pathNode, MoveAction.MoveType.MOVE_OFFSET)
            moveCmd.setExact(exact)
            moveCmd.setOffset(dstPos)
            cmdSeq.add(moveCmd)

            if (turnAround) {
                addTurnAction(cmdSeq, lastDirection)
            }
        }

        val stopAction = WaitTracks(tracks, true)
        stopAction.mix = mix
        // if not a stop action and not set to exact, allow completing the animation cycle
        stopAction.waitCycle = !stop && !exact && waitCycle
        cmdSeq.add(stopAction)

        // Put the sequence in front of the queued commands
        stage.cmdQueue.addAll(0, cmdSeq)
        // Hands over to ReturnAction, which starts the first of the commands just inserted.
        finish()
    }

}
