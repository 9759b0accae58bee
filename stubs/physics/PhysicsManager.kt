// Plain stand-in for the engine's physics: bodies and joints are numbered and their values held
// (joint length factors, wind, body positions); nothing is simulated.
package physics

import geom.Vec2

object PhysicsManager {
    class Engine {
        private var nextId = 1L
        val jointLengthFactors = HashMap<Long, Float>()
        val bodyPositions = HashMap<Long, Vec2>()
        var wind = Vec2(0f, 0f)
            private set
        var windTime = 0L
            private set

        fun newId(): Long = nextId++

        fun setJointLengthFactor(joint: Long, factor: Float) {
            jointLengthFactors[joint] = factor
        }

        fun setWind(time: Long, x: Float, y: Float) {
            windTime = time
            wind = Vec2(x, y)
        }

        fun setBodyPosition(body: Long, x: Float, y: Float) {
            bodyPositions[body] = Vec2(x, y)
        }
    }

    class World {
        private val engine = Engine()

        fun getEngine(): Engine = engine
    }

    private val world = World()

    fun getWorld(): World = world
}
