package landscape

import geom.Transform
import geom.Vec2
import rs.lib.mp.pixi.Stage

/**
 * A simple perspective camera over the stage: world x runs right, y up and z away from the viewer.
 * A point at depth z is drawn at scale FOCAL / z (times the zoom) around the focus, the ground
 * (y = 0) below the horizon by the eye height.
 */
class Camera(private val stage: Stage) {
    /** The screen point the world origin's column and the horizon pass through. */
    var focus = Vec2(0f, 0f)
    var zoom = 1f

    val width: Float
        get() = stage.width
    val height: Float
        get() = stage.height

    init {
        refresh()
    }

    /** Puts the focus back at the middle of the stage and the horizon at 40% of its height. */
    fun refresh() {
        // Only an unset (0, 0) focus is reset, so a focus set elsewhere survives refresh.
        if (focus.v[0] == 0f && focus.v[1] == 0f) focus = Vec2(width / 2f, height * 0.4f)
    }

    /** The camera takes its values at once; nothing more to apply. */
    fun apply() {
    }

    /**
     * Depth is clamped to at least 1 so there is no division by zero. For example, z 1000 at zoom
     * 1 gives a scale of 0.5.
     */
    fun getScale(z: Float): Float = zoom * FOCAL / z.coerceAtLeast(1f)

    fun projectX(x: Float, z: Float): Float = focus.v[0] + x * getScale(z)

    /**
     * Screen y grows downward, so the ground (y 0) lands EYE_HEIGHT times the scale below the
     * focus.
     */
    fun projectY(y: Float, z: Float): Float = focus.v[1] + (EYE_HEIGHT - y) * getScale(z)

    fun project(p: Transform): Vec2 = Vec2(projectX(p.v[0], p.v[2]), projectY(p.v[1], p.v[2]))

    fun screenToWorldX(x: Float, z: Float): Float = (x - focus.v[0]) / getScale(z)

    fun screenToWorldY(y: Float, z: Float): Float = EYE_HEIGHT - (y - focus.v[1]) / getScale(z)

    /** The depth of the ground point seen at a screen y (far away at or above the horizon). */
    fun screenYToZ(y: Float): Float {
        val below = y - focus.v[1]
        // The inverse of projectY at y 0. For example, at zoom 1 a point 150 px below the focus
        // gives z 500.
        return if (below <= 0f) FAR else (zoom * FOCAL * EYE_HEIGHT / below).coerceAtMost(FAR)
    }

    companion object {
        const val FOCAL = 500f
        const val EYE_HEIGHT = 150f
        const val FAR = 100000f
        const val UNITS_PER_METER = 100f
    }
}
