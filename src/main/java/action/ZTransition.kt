/*
 * Plays a one-shot clip on track 0 that carries the actor between depths, to a given z value or to
 * a waypoint node. enter divides the world-space height gap between start and target by the bone's
 * final height, giving zScale. It then hooks spine updates so the root is flipped before each
 * update and re-anchored to the named bone after it. update moves the actor by the captured bone
 * position times zScale until the clip completes. finish clears the hooks and hands over to
 * ReturnAction.
 */
package action

import geom.Transform
import geom.Vec2
import kotlin.math.abs
import nav.Direction
import rs.lib.mp.spine.SpineObject

typealias TransitionAction = ZTransition

class ZTransition(private val animName: String, private val boneName: String, private val zValue: Float, private val flip: Boolean) : Action() {
    private var node = -1
    private var zScale = 0.0f
    private var startPos = Vec2()
    private var bonePos = Vec2()

    /**
     * The node form sets zValue to 0, so the target becomes that node's position instead of (0,
     * zValue).
     */
    constructor(animName: String, boneName: String, node: Int, flip: Boolean = false) : this(animName, boneName, 0.0f, flip) {
        this.node = node
    }

    private fun flipRoot(spine: SpineObject) {
        val rootBone = checkNotNull(stage.spineObject.skeleton.findBone("root"))
        rootBone.let {
            it.scaleX = -1f
            it.scaleY = 1f
            stage.spineObject.setBonePosition("root", Vec2())
        }
    }

    /**
     * Stores the bone's world position for update. It then puts the root at that position divided
     * by the bone's scale, with x mirrored.
     */
    private fun alignRootToBone(spine: SpineObject) {
        val bone = checkNotNull(stage.spineObject.skeleton.findBone(boneName))
        val invScale = 1.0f / bone.scale

        bonePos = Vec2(bone.worldX, bone.worldY)

        val boneRoot = checkNotNull(stage.spineObject.skeleton.findBone("root"))
        boneRoot.let {
            it.scaleX = -invScale
            it.scaleY = invScale
            stage.spineObject.setBonePosition("root", bonePos.copy().scale(invScale))
        }
    }

    override fun finish() {
        // Run the pre-update listeners once more, then detach all listeners
        stage.spineObject.onPreUpdate.dispatch(stage.spineObject)
        stage.spineObject.onPostUpdate.removeAll()
        stage.spineObject.onPreUpdate.removeAll()
        super.finish()
    }

    override val name: String get() {
        return if (node == -1) {
            "zTransition(${animName}, bone=${boneName}, z=${zValue}, flip=${flip})"
        } else {
            "zTransition(${animName}, bone=${boneName}, node=${node}, flip=${flip})"
        }
    }

    override fun enter() {

        stage.actor.isVisible = true

        val entry = checkNotNull(stage.playAnimation(0, animName, false))
        startPos = stage.actor.worldPositionXZ
        val imageStartPos = stage.toImageSpace(startPos)

        val target = if (node == -1) {
            Vec2(0f, zValue)
        } else {
            stage.waypointsSet.nodeAt(node).position()
        }

        val imageEndPos = stage.toImageSpace(target)

        val bonePosition = stage.spineObject.getBonePosition(boneName, entry.trackDuration)
        // The bone's height at the clip's end is the divisor for zScale, so it must be non-zero.
        check(abs(bonePosition.data()[1]) > 1e-6f) { "inspect the \"" + boneName + "\" bone position: $bonePosition" }
        val startHeight = stage.toWorldSpace(imageStartPos, stage.actor.worldZ).data()[1]
        val endHeight = stage.toWorldSpace(imageEndPos, stage.actor.worldZ).data()[1]
        val dy = endHeight - startHeight
        // For example, start height 0, end height 3, actor scale 0.5 and bone height 2 give zScale
        // 3, so the bone's final height maps onto the full gap.
        val dyHeight = dy / (stage.actor.scale * bonePosition.data()[1])
        zScale = dyHeight
        check(!dyHeight.isInfinite() && !dyHeight.isNaN())
        stage.spineObject.onPreUpdate.add { spine -> flipRoot(spine) }
        stage.spineObject.onPostUpdate.add { spine -> alignRootToBone(spine) }
    }

    override fun update(dt: Float) {

        val entry = checkNotNull(stage.trackAnimations()[0])
            if (entry.isComplete) {
                // A flipping transition turns the actor around, clears its velocity, and then sets
                // the x velocity from animSpeedFactor and the new direction sign.
                if (flip) {
                    stage.direction = Direction.opposite(stage.direction)
                    stage.updateDirection()
                    stage.velocity.data()[0] = 0f
                    stage.velocity.data()[1] = 0f
                    stage.velocity.data()[2] = 0f
                    stage.velocity.data()[0] = stage.animSpeedFactor * Direction.sign(stage.direction) / stage.angleTolerance
                }
                finish()
                return
            }

        val spineActor = stage.spineActor

        // The bone offset is scaled by the actor, mirrored in x by its facing, then multiplied by
        // zScale. Its x adds to the start x, its y becomes height, and the start's second
        // component stays as depth.
        val zPos = bonePos.scale(spineActor.scale).multiply(
            Vec2(Direction.sign(spineActor.direction).toFloat(), 1.0f)
        ).scale(zScale)
        var imagePos = stage.toImageSpace(
                Transform(startPos.data()[0] + zPos.data()[0], zPos.data()[1], startPos.data()[1])
        )
        stage.actor.worldPosition = stage.toWorldSpace(imagePos)
    }
}
