// Plain stand-in for the engine's landscape actor with a physics body: a display object placed in
// the world (in world or screen coordinates) whose shapes and joints are numbered and held by the
// physics stand-in; torque turns it, nothing else is simulated.
package yo.lib.mp.gl.landscape.actor

import geom.Vec2
import landscape.LandscapeView
import physics.PhysicsManager
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.DisplayObject

open class LandscapeActor(val landscapeView: LandscapeView, content: DisplayObject) : Actor(content) {
    private val bodies = ArrayList<Number>()
    private var zOrderUpdate = false
    private var coordinateSpace = 0

    fun setZOrderUpdateEnabled(enabled: Boolean) {
        zOrderUpdate = enabled
    }

    fun setCoordinateSpace(space: Int) {
        coordinateSpace = space
    }

    fun getWorldPositionXY(): Vec2 = Vec2(worldX, worldY)

    /** Places the actor on the ground at (x, z). */
    fun setWorldPositionXZ(position: Vec2) {
        worldX = position.x
        worldZ = position.y
    }

    private fun newBody(): Long = PhysicsManager.getWorld().getEngine().newId().also { bodies.add(it) }

    fun addConvexShape(density: Float, friction: Float, restitution: Float, damping: Float, lift: Float, drag: Float) {
        newBody()
    }

    /** A rope of segments about 10 long; returns the ids of its joints. */
    fun addRopeShape(length: Float, mass: Float, anchor: Vec2, stiffness: Float, fixed: Boolean, collide: Boolean = false): Collection<Number> {
        val segments = maxOf(1, (length / 10f).toInt())
        return List(segments) { newBody() }
    }

    fun addJointBall(other: LandscapeActor, body: Int, otherBody: Int, anchor: Vec2, otherAnchor: Vec2) {
        newBody()
    }

    fun removeShape() {
        bodies.clear()
    }

    fun getPhysicsBody(): List<Number> = bodies

    /** Turns the actor by the torque over one frame. */
    fun applyTorque(torque: Float) {
        rotation += torque * 0.0001f
    }
}
