/*
 * Drives a cat drinking from a shared milk bowl. onStart claims MilkState by setting isInUse,
 * fails if another holder already has it, sets the cat's depth just before the drink waypoint and
 * queues the start animation. Each tick then either queues a random drinking loop, two of the
 * three loops lowering the milk level while they play, or, once the level is zero or below, queues
 * the end animation and an EndAction. onFinish moves the cat's depth to one side of the waypoint,
 * chosen by direction, and releases the bowl.
 */
package app.cat.actor

import actors.ActorHandle
import action.EndAction
import action.PlayAnimationAction
import character.MilkState
import kotlin.random.Random

class DrinkMilkBehavior(actor: ActorHandle) : CatActorBase(actor) {

    companion object {
        private val LOOP_ANIMATIONS = arrayOf("scene/drink_milk/drink_loop1", "scene/drink_milk/drink_loop2", "scene/drink_milk/drink_loop3")
    }

    /**
     * One full milk level lasts 10 consumed loops at normal speed.
     */
    private val sipsPerMilk = 10

    init {
        isVisibleOnExit = false
    }


    private val milkState: MilkState
        get() = landscapeScene.milkState

    override fun onTick() {
        // Checking with <= also ends the drinking when the last frame pushed the level below zero.
        if (landscapeScene.milkState.level <= 0f) {
            queueAnimation("scene/drink_milk/drink_end")
            addAction(EndAction())
            return
        }
        val k = Random.Default.nextInt(LOOP_ANIMATIONS.size)
        // the second loop does not consume milk
        addAction(DrinkLoopTask(LOOP_ANIMATIONS[k], k != 1))
    }

    override fun onFinish() {
        // Example: with base depth B, direction 1 finishes at B-1, the same as the start depth;
        // any other direction finishes at B+1.
        val dir = if (direction == 1) -1f else 1f
        actor.setWorldZ(getWaypointsSet().getNode(2).position.data[1] + MilkState.drinkOffset.data[1] + dir)
        landscapeScene.milkState.isInUse = false
    }

    override fun onStart() {
        // Throws IllegalStateException if the bowl is already claimed.
        check(!milkState.isInUse)

        milkState.isInUse = true
        actor.setWorldZ(getWaypointsSet().getNode(2).position.data[1] + MilkState.drinkOffset.data[1] - 1)
        spineObject.getState().setEmptyAnimations(0f)

        queueAnimation("scene/drink_milk/drink_start")
    }


    inner class DrinkLoopTask(name: String, private val consumesMilk: Boolean) : PlayAnimationAction(name) {
        override fun update(deltaSec: Float) {
            super.update(deltaSec)
            if (consumesMilk) {
                val trackEntry = trackAnimations[0] ?: error("Required value was null.")
                // Fraction of one loop played this frame. At speedFactor 1 a full loop lowers the
                // level by 1/sipsPerMilk = 0.1.
                val sips = this@DrinkMilkBehavior.speedFactor * deltaSec / trackEntry.trackDuration
                val milk = this@DrinkMilkBehavior.landscapeScene.milkState
                milk.level = milk.level - sips / sipsPerMilk
            }

        }
    }

}
