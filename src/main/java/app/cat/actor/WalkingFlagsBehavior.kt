/*
 * Makes the cat pace between two flag actors, one at waypoint node 5 and one 500 units along x
 * from it. onStart creates and adds both flags, places the cat at node 5 with direction 2 and
 * marks it busy. Each tick queues three legs toward the far flag followed by a turn. onFinish
 * removes the flags and clears the busy mark.
 */
package app.cat.actor

import actors.ActorHandle
import action.GoState
import action.SetModeAction
import character.FlagActor
import character.LocomotionScript
import character.SpineVillageActor.MovementMode
import nav.Direction
import geom.Vec2
import kotlin.random.Random
import yo.lib.mp.gl.landscape.actor.LandscapeActor

class WalkingFlagsBehavior(actor: ActorHandle) : CatActorBase(actor) {

    private lateinit var leftFlag: LandscapeActor
    private lateinit var rightFlag: LandscapeActor
    /**
     * Read at construction, so the waypoint set must already have node 5 when the object is built.
     */
    private val groundY = getWaypointsSet().getNode(5).position.data[1]
    private val startX = getWaypointsSet().getNode(5).position.data[0]
    private val flagSpacing = 500f
    private val endX = startX + flagSpacing

    init {
        isDebugLog = true
        movementMode = MovementMode.NO_INERTIA
    }


    override fun onTick() {
        // On each pass with direction 2, the right flag is moved to a random spot in [endX,
        // endX+40).
        if (direction == 2) rightFlag.setWorldX(endX + 40 * Random.Default.nextFloat())

        // left or right flag
        val flag = if (direction == 2) leftFlag else rightFlag
        val x = flag.worldX
        val dir = Direction.sign(direction).toFloat()

        // The legs end at 1/8, 7/8 and 8/8 of 500, that is 62.5, 437.5 and 500 units from x, so
        // the middle stretch is run and the final stretch is walked.
        val firstLeg = GoState(Vec2(x + dir * flagSpacing * 1f / 8, groundY))
        firstLeg.setWaitCycle(true)
        addAction(firstLeg)
        addAction(SetModeAction("run"))


        val runLeg = GoState(Vec2(x + dir * flagSpacing * 7f / 8, groundY))
        runLeg.setWaitCycle(true)
        addAction(runLeg)
        addAction(SetModeAction("walk"))


        val lastLeg = GoState(Vec2(x + dir * flagSpacing * 8f / 8, groundY))
        lastLeg.setWaitCycle(true)
        addAction(lastLeg)
        addAction(TurnAction(Direction.opposite(direction)))
    }

    override fun onFinish() {
        // Both flags are added together in onStart, so checking the left flag's parent covers the
        // pair.
        if (leftFlag.parent != null) {
            pixiContainer.removeChild(leftFlag)
            pixiContainer.removeChild(rightFlag)
        }

        val cat = spineActor
        cat.setBusy(false)
    }

    override fun onStart() {
        initSpineActor()
        // The flags sit one unit off the cat's ground line, which keeps their depth apart from the
        // cat's.
        val y = groundY + 1
        val leftFlag = FlagActor(landscapeOwner)
        leftFlag.setWorldPositionXZ(Vec2(startX, y))
        pixiContainer.addChild(leftFlag)
        this.leftFlag = leftFlag
        val rightFlag = FlagActor(landscapeOwner)
        rightFlag.setWorldPositionXZ(Vec2(endX, y))
        pixiContainer.addChild(rightFlag)
        this.rightFlag = rightFlag

        actor.setWorldPositionXZ(Vec2(startX, groundY))
        setPositionToNode(5)
        direction = 2
        updateDirection()

        val cat = spineActor
        cat.setBusy(true)
    }
}
