/*
 * Runs a scene in which the character flies a kite. onEnter builds a textured kite quad and three
 * rope paths as child actors, and setup queues spawning, showing the kite, turning and unrolling.
 * After that, onQueueEmpty keeps adding run routes until 18 seconds pass, then queues the roll-up
 * and exit. UnrollState and RollUpState share rollProgress, physicsBuilt and joints: the first
 * builds physics bodies and stretches the rope joints over 5 seconds, and the second shrinks them,
 * removes the bodies and eases the kite back to the hand. Each doTick either drives the physics
 * kite or pins the kite to a bone, depending on physicsBuilt.
 */
package app.grandpa

import action.Action
import action.EndAction
import action.IdleAction
import action.RouteAction
import action.SetModeAction
import actors.ActorHandle
import character.CharacterActor
import color.ColorMath
import math.MathUtils
import geom.Vec2
import physics.PhysicsManager
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.Convex
import rs.lib.mp.pixi.Path
import rs.lib.mp.pixi.TextureAtlasLoadTask
import nav.Direction
import yo.lib.mp.gl.landscape.actor.LandscapeActor

class GrandpaKiteScene(controller: GrandpaDirector, actor: ActorHandle, flags: Int) : GrandpaScene("grandpa_kite", controller, actor, flags) {
    /**
     * Shows the kite and finishes inside enter, so it uses no time in the action queue.
     */
    inner class ShowKiteState : Action() {
        private val stateName = "showKite"

        override val name: String get() {
            return this.stateName
        }

        override fun enter() {
            this@GrandpaKiteScene.kiteActor.setVisible(true)
            finish()
        }
    }

    inner class RollUpState : Action() {
        private val stateName = "rollUp"

        override fun enter() {
            // rollProgress is shared with UnrollState, so it is reset here to restart the 5-second
            // ramp from zero.
            this@GrandpaKiteScene.rollProgress = 0.0f
            this@GrandpaKiteScene.playAnimation(0, "stand", true)
        }

        override val name: String get() {
            return this.stateName
        }

        override fun update(dt: Float) {
            this@GrandpaKiteScene.rollProgress += dt
            // Fraction of the 5-second ramp: at rollProgress 2.5 it is 0.5 and the joints get
            // factor 0.5; from 5 seconds on the factor is 0.
            val length = Math.min(Math.max(this@GrandpaKiteScene.rollProgress / 5.0f, 0.0f), 1.0f)
            this@GrandpaKiteScene.applyJointLengthFactor(1.0f - length)
            // Removing the shapes clears physicsBuilt, so the easing branch below already runs in
            // this same update.
            if (this@GrandpaKiteScene.physicsBuilt && this@GrandpaKiteScene.rollProgress >= 5.0f) {
                this@GrandpaKiteScene.removePhysicsShapes()
            }
            var settled = false
            // settled can only become true here, so the state keeps running while the physics rope
            // exists.
            if (!this@GrandpaKiteScene.physicsBuilt) {
                // Ease the kite back into the hand position
                val center = this@GrandpaKiteScene.spineActor.getBonePosition("center_obj")
                // The kite leans maxTilt against the sign of the character's facing direction,
                // which is the same pose doTick uses when it pins the kite.
                val targetRotation = maxTilt * -Direction.sign(this@GrandpaKiteScene.actor.getDirection())
                // Exponential decay: the kite keeps exp(-4·dt) of its offset from the bone
                // each update. For dt = 0.25 it keeps ≈36.8%, and two steps of 0.125 give the
                // same result as one step of 0.25.
                val exp = Math.exp((-dt * 4.0f).toDouble())
                val kite = this@GrandpaKiteScene.kiteActor
                val centerX = center.getCoords()[0]
                kite.setWorldX(centerX + (kite.getWorldX() - centerX) * exp.toFloat())
                val centerY = center.getCoords()[1]
                kite.setWorldY(centerY + (kite.getWorldY() - centerY) * exp.toFloat())
                kite.setRotation(MathUtils.slerp(targetRotation, kite.getRotation(), exp.toFloat()))
                settled = Math.abs(kite.getWorldX() - center.getCoords()[0]) < 1.0f && Math.abs(kite.getWorldY() - center.getCoords()[1]) < 1.0f && Math.abs(kite.getRotation() - 0.0f) < 1.0f
            }
            runUntil(dt) { settled }
        }
    }

    inner class UnrollState : Action() {
        private val stateName = "unroll"

        override fun enter() {
            this@GrandpaKiteScene.rollProgress = 0.0f
            // The bodies are built and the joints collected before factor 0 is applied, so the
            // rope starts fully shortened and then grows.
            this@GrandpaKiteScene.createPhysicsBodies()
            this@GrandpaKiteScene.applyJointLengthFactor(0.0f)
            this@GrandpaKiteScene.playAnimation(0, "stand", true)
        }

        override val name: String get() {
            return this.stateName
        }

        override fun update(dt: Float) {
            this@GrandpaKiteScene.rollProgress += dt
            // Grows linearly, for example rollProgress 1.25 gives factor 0.25; after 5 seconds it
            // stays at 1.
            val length = Math.min(Math.max(this@GrandpaKiteScene.rollProgress / 5.0f, 0.0f), 1.0f)
            this@GrandpaKiteScene.applyJointLengthFactor(length)
            val done = this@GrandpaKiteScene.rollProgress >= 5.0f
            runUntil(dt) { done }
        }
    }

    companion object {
        // 40 degrees in radians
        val maxTilt = 0.6981317f
    }

    /**
     * This and the other lateinit actors are assigned in onEnter, so any earlier access throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var kiteActor: LandscapeActor
    /**
     * True from createPhysicsBodies until removePhysicsShapes; it guards double creation and picks
     * the doTick branch.
     */
    private var physicsBuilt = false
    private lateinit var ropeActor: LandscapeActor
    private lateinit var freeRopeActor1: LandscapeActor
    private lateinit var freeRopeActor2: LandscapeActor
    /**
     * Seconds spent in the current roll state, summed from update dt values.
     */
    private var rollProgress = 0.0f
    /**
     * Every child actor created in onEnter; doTick tints them and doFinish disposes them.
     */
    private val actors: MutableList<Actor> = ArrayList()

    /**
     * Joint ids returned by addRopeShape; they are turned into Long before being passed to the
     * engine.
     */
    private val joints: MutableList<Number> = ArrayList();

    private fun createPhysicsBodies() {
        // Makes repeated calls no-ops, for example when UnrollState is entered again.
        if (this.physicsBuilt) {
            return
        }
        this.physicsBuilt = true
        val convex = this.kiteActor.content as Convex
        this.kiteActor.addConvexShape(3.0f, 0.5f, 1.0f, 0.3f, -1.2f, -25.0f)
        val objectPos = spineActor.getBonePosition("object_l")
        // The anchor is the kite's point at index 2, the bottom vertex (0, 60), rotated by the
        // kite's rotation and added to its world position.
        val anchor = this.kiteActor.getWorldPositionXY().add(convex.getPoints()[2].rotate(this.kiteActor.getRotation()))
        val path = this.ropeActor.content as Path
        // Lay the rope out straight from the hand to the kite
        for (i in 0 until 15) {
            // Spacing by i/14 puts point 0 at the hand bone, point 7 at the midpoint and point 14
            // at the anchor.
            path.getPoints()[i] = objectPos.add(anchor.subtract(objectPos).scale(i / 14.0f))
        }
        this.ropeActor.setVisible(true)
        this.joints.addAll(this.ropeActor.addRopeShape(path.getLength(), 0.1f, Vec2(0.0f, 10.0f), 0.0f, true, true))
        // Joins the rope's point 14 to the kite's bottom vertex.
        this.kiteActor.addJointBall(this.ropeActor, 0, 14, convex.getPoints()[2], Vec2(0.0f, 0.0f))
        val freeRope1Path = this.freeRopeActor1.content as Path
        // Both free ropes start collapsed on the anchor, with a rest length twice the main rope's
        // length, and are joined to the kite at their point 0.
        freeRope1Path.getPoints().fill(anchor)
        this.freeRopeActor1.setVisible(true)
        this.joints.addAll(this.freeRopeActor1.addRopeShape(path.getLength() * 2.0f, 0.1f, Vec2(0.0f, 18.0f), 1.3f, true))
        this.kiteActor.addJointBall(this.freeRopeActor1, 0, 0, convex.getPoints()[2], Vec2(0.0f))
        val freeRope2Path = this.freeRopeActor2.content as Path
        freeRope2Path.getPoints().fill(anchor)
        this.freeRopeActor2.setVisible(true)
        this.joints.addAll(this.freeRopeActor2.addRopeShape(path.getLength() * 2.0f, 0.1f, Vec2(0.0f, 12.0f), 1.3f, true))
        this.kiteActor.addJointBall(this.freeRopeActor2, 0, 0, convex.getPoints()[2], Vec2(0.0f))
    }

    private fun removePhysicsShapes() {
        // Clearing the ids first turns any later applyJointLengthFactor into a no-op until bodies
        // are built again.
        this.joints.clear()
        this.kiteActor.removeShape()
        this.ropeActor.removeShape()
        this.freeRopeActor1.removeShape()
        this.freeRopeActor2.removeShape()
        this.freeRopeActor1.setVisible(false)
        this.freeRopeActor2.setVisible(false)
        this.freeRopeActor1.setVisible(false)
        this.ropeActor.setVisible(false)
        this.physicsBuilt = false
    }

    private fun applyJointLengthFactor(value: Float) {
        // Sends the same factor to every stored joint; with no joints it does nothing.
        val engine = PhysicsManager.getWorld().getEngine()
        for (id in this.joints) {
            engine.setJointLengthFactor(id.toLong(), value)
        }
    }

    override fun onEnter() {
        super.onEnter()
        // A diamond 44 wide and 93 tall, from y -33 to y 60, with its widest row at y 0.
        val kitePoints = arrayOf(
            Vec2(0.0f, -33.0f),
            Vec2(22.0f, 0.0f),
            Vec2(0.0f, 60.0f),
            Vec2(-22.0f, 0.0f)
        )

        // Create base Convex (Visuals)
        val kiteConvex = Convex()
        kiteConvex.setColor(16777215)
        kiteConvex.setPoints(kitePoints)
        // 0.3548387 is 33/93, so the UV of the widest row lines up with y 0 on the 93-unit height.
        kiteConvex.setUvs(
            arrayOf(
                Vec2(0.5f, 0.0f),
                Vec2(1.0f, 0.3548387f),
                Vec2(0.5f, 1.0f),
                Vec2(0.0f, 0.3548387f)
            )
        )

        this.kiteActor = LandscapeActor(landscapeView, kiteConvex)
        this.actor.addChild(this.kiteActor)
        this.actors.add(this.kiteActor)
        this.kiteActor.setZOrderUpdateEnabled(true)
        this.kiteActor.setVisible(false)
        this.kiteActor.setCoordinateSpace(1)
        this.kiteActor.setWorldX(this.actor.getWorldX())
        // Places the bottom tip at world y -300: -300 - 60 gives -360 for the kite's origin.
        this.kiteActor.setWorldY(-300.0f - kiteConvex.getPoints()[2].getCoords()[1])
        this.kiteActor.setWorldZ(this.actor.getWorldZ())
        this.kiteActor.setRotation(0.0f)

        val ropePoints = ArrayList<Vec2>()
        // 15 points, the same count that createPhysicsBodies overwrites, rising from 50 above the
        // actor in steps of 20 to 330 above it.
        for (i in 0..14) {
            ropePoints.add(Vec2(this.actor.getWorldX(), (this.actor.getWorldY() - 50.0f) - (i.toFloat() * 20.0f)))
        }
        val ropePath = Path()
        ropePath.setColor(16777215)
        ropePath.setThickness(1.0f)
        ropePath.setSubdivisions(4)
        ropePath.setPoints(ropePoints.toTypedArray())
        this.ropeActor = LandscapeActor(landscapeView, ropePath)
        this.actor.addChild(this.ropeActor)
        this.actors.add(this.ropeActor)
        this.ropeActor.setZOrderUpdateEnabled(true)
        this.ropeActor.setVisible(false)
        this.ropeActor.setCoordinateSpace(1)
        // The points already hold world positions computed from the actor, so the rope actor
        // itself sits at the origin.
        this.ropeActor.setWorldX(0.0f)
        this.ropeActor.setWorldY(0.0f)
        this.ropeActor.setWorldZ(this.actor.getWorldZ())

        val freeRope1Points = ArrayList<Vec2>()
        // Eight points that hang down from the kite's bottom tip, 36 apart (252 in all); the
        // second tail uses steps of 24 (168 in all).
        for (i in 0..7) {
            freeRope1Points.add(Vec2(this.kiteActor.getWorldX() + kiteConvex.getPoints()[2].getCoords()[0], (this.kiteActor.getWorldY() + kiteConvex.getPoints()[2].getCoords()[1]) + (i.toFloat() * 36.0f)))
        }
        val freeRope1Path = Path(true)
        freeRope1Path.setColor(16777215)
        freeRope1Path.setThickness(4.0f)
        freeRope1Path.setSubdivisions(4)
        freeRope1Path.setPoints(freeRope1Points.toTypedArray())
        this.freeRopeActor1 = LandscapeActor(landscapeView, freeRope1Path)
        this.actor.addChild(this.freeRopeActor1)
        this.actors.add(this.freeRopeActor1)
        this.freeRopeActor1.setZOrderUpdateEnabled(true)
        this.freeRopeActor1.setVisible(false)
        this.freeRopeActor1.setCoordinateSpace(1)
        this.freeRopeActor1.setWorldX(0.0f)
        this.freeRopeActor1.setWorldY(0.0f)
        this.freeRopeActor1.setWorldZ(this.actor.getWorldZ())

        val freeRope2Points = ArrayList<Vec2>()
        for (i in 0..7) {
            freeRope2Points.add(Vec2(this.kiteActor.getWorldX() + kiteConvex.getPoints()[2].getCoords()[0], (this.kiteActor.getWorldY() + kiteConvex.getPoints()[2].getCoords()[1]) + (i.toFloat() * 24.0f)))
        }
        val freeRope2Path = Path(true)
        freeRope2Path.setColor(16777215)
        freeRope2Path.setThickness(4.0f)
        freeRope2Path.setSubdivisions(4)
        freeRope2Path.setPoints(freeRope2Points.toTypedArray())
        this.freeRopeActor2 = LandscapeActor(landscapeView, freeRope2Path)
        this.actor.addChild(this.freeRopeActor2)
        this.actors.add(this.freeRopeActor2)
        this.freeRopeActor2.setZOrderUpdateEnabled(true)
        this.freeRopeActor2.setVisible(false)
        this.freeRopeActor2.setCoordinateSpace(1)
        this.freeRopeActor2.setWorldX(0.0f)
        this.freeRopeActor2.setWorldY(0.0f)
        this.freeRopeActor2.setWorldZ(this.actor.getWorldZ())

        val atlasTask = TextureAtlasLoadTask(landscapeView.renderer, "${villageLandscape.assetsPath()}/kite", 4)
        // The textures are set only when the atlas finishes loading, so until then the shapes are
        // drawn without them.
        atlasTask.onFinishSignal.add {
            val atlas = atlasTask.getAtlas()
            kiteConvex.setTexture(atlas.getTexture("rhomb_classic"))
            freeRope1Path.setTexture(atlas.getTexture("rope1"))
            freeRope2Path.setTexture(atlas.getTexture("rope2"))
        }
        atlasTask.start()
    }

    override fun onQueueEmpty() {
        // Before 18 seconds the scene adds another run loop each time the queue drains. For
        // example, a drain at 10 seconds adds more running, and a drain at 20 seconds starts the
        // roll-up and exit.
        if (elapsedTime > 18.0f) {
            addAction(SetModeAction("walk"))
            addAction(RouteAction(2))
            addAction(RollUpState())
            addAction(IdleAction())
            addAction(HomeInState())
            addAction(EndAction())
            return
        }
        addAction(SetModeAction("run"))
        addAction(RouteAction(9))
        addAction(RouteAction(3))
    }

    protected override fun doFinish() {
        super.doFinish()
        // Clearing the joint ids before disposal stops any later applyJointLengthFactor from
        // reaching freed joints.
        this.joints.clear()
        for (child in this.actors) {
            child.dispose()
        }
        this.actors.clear()
        villageLandscape.releaseAssets()
    }

    override fun setup() {
        // After UnrollState finishes, the queue empties and onQueueEmpty takes over.
        addAction(SkelManSkin())
        addAction(DefaultSkin())
        // With flag 1 set the character spawns in place, and the spawn and home-out steps are
        // skipped.
        if (hasFlag(1)) {
            spawn(2)
            addAction(ShowKiteState())
        } else {
            addAction(IdleAction())
            addAction(SpawnState())
            addAction(ShowKiteState())
            addAction(HomeOutState())
        }
        addAction(TurnState(1))
        addAction(UnrollState())
    }

    protected override fun doTick(millis: Long) {
        super.doTick(millis)
        if (this.physicsBuilt) {
            // Wind strength is scaled by 50 before the engine gets it, along with the ticker time.
            val forceVector = villageLandscape.getContext().weather.wind * 50.0f
            val physicsEngine = PhysicsManager.getWorld().getEngine()
            physicsEngine.setWind(landscapeView.context.ticker.getTime(), forceVector, 0.0f)
            val objectPos = spineActor.getBonePosition("object_l")
            // Pins the rope's first body to the hand bone each tick so the rope follows the hand's
            // animation.
            val baseBodyID = this.ropeActor.getPhysicsBody()[0].toLong()
            physicsEngine.setBodyPosition(baseBodyID, objectPos.getCoords()[0], objectPos.getCoords()[1])
            // Wrap the rotation into [-PI, PI) and push the kite back upright
            val wrapped = (this.kiteActor.getRotation() + 3.1415927f) % 6.2831855f
            val angleDiff = (if (wrapped < 0.0f) wrapped + 6.2831855f else wrapped) - 3.1415927f
            // The torque is zero at angleDiff 0 and ±π/2; angleDiff 0.5 gives ≈ 96.4 and -0.5
            // gives ≈ -96.4.
            this.kiteActor.applyTorque((1.5707964f - Math.abs(angleDiff)) * Math.signum(angleDiff) * 90.0f)
        } else if (stateClass != RollUpState::class) {
            val center = spineActor.getBonePosition("center_obj")
            this.kiteActor.setWorldX(center.getCoords()[0])
            this.kiteActor.setWorldY(center.getCoords()[1])
            this.kiteActor.setWorldZ(this.actor.getWorldZ())
            this.kiteActor.setRotation(maxTilt * -Direction.sign(this.actor.getDirection()))
        }
        for (child in this.actors) {
            // Copies the character's color transform to each child so the kite and ropes take on
            // the same tint.
            ColorMath.copy(this.actor.content.requestColorTransform(), child.content.requestColorTransform())
        }
    }

    protected override val defaultPose: Int get() {
        return 0
    }
}
