/*
 * Turns a request to reach a waypoint node into a chain of MoveActions on the owner's command
 * queue, then finishes. start() either targets one node, inserting at the queue front with an
 * optional offset, or tries random nodes from a list until a route appears. addRoute picks a start
 * end of the nearest segment, asks the waypoint set for a path, and queues one move per path node.
 */
package action

import action.MoveAction.MoveType
import geom.Vec2
import tracking.ErrorReporter
import rs.core.p
import platform.BuildFlags
import kotlin.math.sign
import kotlin.math.sqrt

open class RouteAction(private val nodeIndex: Int, private val offset: Vec2? = null, private val walkOnly:Boolean = false) : Action() {

    private var exact: Boolean = false
    private var randomNodes: Array<Int>? = null

    override val name = "routeToNode($nodeIndex)"

    /**
     * The -1 node index marks the random-node mode read by start().
     */
    constructor(points: Array<Int>) : this(-1) {
        randomNodes = points
    }

    /**
     * Returns the number of moves queued, or 0 when no segment is near or the target is already
     * reached.
     */
    private fun addRoute(nodeIndex: Int, startMoveType: MoveType, targetMoveType: MoveType, targetOffset: Vec2, insert: Boolean): Int {
        // With no nearby segment there is no route, reported as 0.
        val segment = owner.waypointsSet.nearestSegment(owner.worldPosition) ?: return 0

        val target = owner.waypointsSet.node(nodeIndex).position() + targetOffset

        val targetToActor = owner.worldPosition - target

        val c1 = owner.worldPosition - owner.waypointsSet.node(segment.start()).position()
        val dot1 = (c1.values[0] * targetToActor.values[0] + c1.values[1] * targetToActor.values[1])
        val c2 = owner.worldPosition - owner.waypointsSet.node(segment.end()).position()
        val dot2 = (c2.values[0] * targetToActor.values[0] + c2.values[1] * targetToActor.values[1])

        val cm1 = owner.worldPosition - owner.waypointsSet.node(segment.start()).position()
        val cm1distance = cm1.values[0] * cm1.values[0] + cm1.values[1] * cm1.values[1]

        val cm2 = owner.worldPosition - owner.waypointsSet.node(segment.end()).position()
        val cm2distance = cm2.values[0] * cm2.values[0] + cm2.values[1] * cm2.values[1]

        // These are squared distances, so 100 means within 10 units of an end, and that end
        // becomes the start node.
        val startIndex = if (cm1distance <= 100) {
            segment.start()
        } else if (cm2distance <= 100) {
            segment.end()
        } else if (sign(dot1) == sign(dot2)) {
            val cd1 = target - owner.waypointsSet.node(segment.start()).position()
            val cd1len = cd1.values[0] * cd1.values[0] + cd1.values[1] * cd1.values[1]

            val cd2 = target - owner.waypointsSet.node(segment.end()).position()
            val cd2len = cd2.values[0] * cd2.values[0] + cd2.values[1] * cd2.values[1]
            if (cd1len < cd2len) segment.start() else segment.end()
        } else {
            // Opposite signs mean the actor lies between the ends, so the dot1 sign decides
            // which end to start from.
            if (sign(dot1) > 0) segment.start() else segment.end()

        }


        val route = owner.waypointsSet.path(startIndex, nodeIndex)

        val newCommands = mutableListOf<MoveAction>()
        if (route.isNotEmpty()) {
            val cm = owner.worldPosition - (owner.waypointsSet.node(route[0]).position())
            val dist = sqrt(cm.values[0] * cm.values[0] + cm.values[1] * cm.values[1])

            var skiped = 0
            // Within 10 units of the first path node that node is skipped, e.g. route [4, 7, 9]
            // with the actor 5 units from node 4 queues moves to 7 and 9 only.
            if (dist > 10f) skiped = 0 else skiped = 1
            // Intermediate nodes use startMoveType and the last uses targetMoveType; an offset is
            // attached only to moves of type MOVE_OFFSET.
            for (i in skiped until route.size - 1) {
                newCommands.add(createMoveAction(route[i], startMoveType).apply {
                    if (startMoveType == MoveType.MOVE_OFFSET) {
                        setOffset(targetOffset)
                    }
                })
            }

            newCommands.add(createMoveAction(route.last(), targetMoveType).apply {
                if (targetMoveType == MoveType.MOVE_OFFSET) {
                    setOffset(targetOffset)
                }
            })
            if (BuildFlags.isDebug) {
                if (owner.isDebugEnabled) {
                    p("===${owner.actor.getName()}.addRouteToNode($startIndex->$nodeIndex) size:${route.size}")
                    for (i in skiped until route.size) {
                        p("===    $i) ${route[i]}")
                    }
                }
            }
        } else {
            // With an empty path one direct move is added only when the actor is over 10 units
            // from the target, so a reached target yields 0.
            val cm = owner.worldPosition - target
            val dist = sqrt(cm.values[0] * cm.values[0] + cm.values[1] * cm.values[1])
            if (dist > 10f) {
                newCommands.add(createMoveAction(nodeIndex, targetMoveType).apply {
                    if (targetMoveType == MoveType.MOVE_OFFSET) {
                        setOffset(targetOffset)
                    }
                })
                if (BuildFlags.isDebug) {
                    if (owner.isDebugEnabled) {
                        p("===${owner.actor.getName()}.addRouteToNode($nodeIndex) size:${route.size}")
                        p("===    0) $nodeIndex")
                    }
                }
            }
        }

        // Inserted moves go to the queue front in route order, so they run before anything already
        // queued.
        if (insert) {
            owner.cmdQueue.addAll(0, newCommands)
        } else {
            owner.cmdQueue.addAll(newCommands)
        }
        return newCommands.size
    }

    override fun start() {

        if (nodeIndex == -1) {
            val nodeIndices = randomNodes ?: throw IllegalStateException("Required value was null.")
            // picks a new random node on every attempt until a route is found
            var attempts = 1000
            do {
                if (addRoute(
                        nodeIndices.random(),
                        MoveType.MOVE,
                        MoveType.MOVE,
                        Vec2(),
                        false
                    ) != 0
                ) {
                    finish()
                    return
                }
            } while (--attempts != 0)
            // When every attempt fails the error is reported and the action still finishes with
            // nothing queued.
            ErrorReporter.logException(IllegalStateException("${owner.actor.getName()} can't find route to random node, skipped"))
        } else {
            // With an offset, intermediate moves carry it unless walkOnly is set, and the final
            // move is exact if setExact(true) was called.
            offset?.let {
                addRoute(
                    nodeIndex,
                    if (walkOnly) MoveType.MOVE else MoveType.MOVE_OFFSET,
                    if (this.exact) MoveType.MOVE_OFFSET_EXACT else MoveType.MOVE_OFFSET,
                    offset,
                    true
                )
            } ?: run {
                addRoute(nodeIndex, MoveType.MOVE, MoveType.MOVE, Vec2(), true)
            }
        }
        finish()
    }

    /**
     * Subclasses can override this to supply their own MoveAction for each leg.
     */
    protected open fun createMoveAction(nodeIndex: Int, type: MoveType): MoveAction {
        return MoveAction(nodeIndex, type)
    }

    /**
     * Read only in start(), so it must be set before the action starts.
     */
    fun setExact(value: Boolean) {
        exact = value
    }
}
