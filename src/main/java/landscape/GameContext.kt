/*
 * Gathers the view's context and camera into holder objects, so callers reach them through chains
 * such as world.camera() and game.stage.fog(). The fog settings are only stored here and read
 * back; nothing in this code draws them.
 */
package landscape

/**
 * The landscape's look as held values: the context's light and colour filter, the world's camera
 * and scale, and the stage's fog.
 */
class GameContext(view: LandscapeView) {
    class World(private val camera: Camera, val scale: Float) {
        fun camera(): Camera = camera
    }

    class Fog {
        /**
         * Density, distance and falloff sit at indices 0, 1 and 2, and each reads 0 until it is
         * set.
         */
        private val values = FloatArray(3)
        private var enabled = false

        fun isEnabled(): Boolean = enabled

        fun setEnabled(enabled: Boolean) {
            this.enabled = enabled
        }

        fun getDensity(): Float = values[0]

        fun setDensity(density: Float) {
            values[0] = density
        }

        fun getDistance(): Float = values[1]

        fun setDistance(distance: Float) {
            values[1] = distance
        }

        fun getFalloff(): Float = values[2]

        fun setFalloff(falloff: Float) {
            values[2] = falloff
        }
    }

    class GameStage {
        private val fog = Fog()

        fun fog(): Fog = fog
    }

    class Game {
        val stage = GameStage()
    }

    val context = view.context
    /**
     * Holds the view's own camera instance, so changes to that camera show here; the world scale
     * is fixed at 1.
     */
    val world = World(view.camera, 1f)
    val game = Game()
}
