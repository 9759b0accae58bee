package theme

import geom.Vec2

/**
 * Walks a man along a path of points at a steady speed, until he reaches its last point.
 */
class MoveScript(private val man: Man, private val path: List<Vec2>) {
    private var index = 0

    val isFinished: Boolean
        get() = index >= path.size

    fun update(deltaTime: Long) {
        var step = SPEED * deltaTime / 1000f
        // A step left over carries on past a reached point: 1500 ms gives 150 units, 100 to one
        // point and 50 onward.
        while (!isFinished && step > 0f) {
            val delta = path[index].minus(man.position)
            val length = delta.length()
            // Also covers length 0, so there is no division by zero.
            if (length <= step) {
                man.position = path[index].copy()
                step -= length
                index++
            } else {
                man.position = man.position.plus(delta.times(step / length))
                step = 0f
            }
        }
    }

    companion object {
        /** World units a second. */
        private const val SPEED = 100f
    }
}
