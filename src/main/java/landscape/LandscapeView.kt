package landscape

import android.view.MotionEvent
import actors.ActorHandle
import events.EventBus
import map.WaypointGraph
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.InteractionEvent
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.Stage
import rs.lib.mp.spine.SpineManager
import sound.SoundManager

/**
 * The view of one landscape on a renderer's stage: its display container, camera, context (ticker,
 * light, season, weather), sounds, waypoint graph and assets. It starts the ticker, and
 * a press on the stage reaches the nearest actor under it as a tap.
 */
class LandscapeView(val renderer: Renderer, val assetsPath: String) {
    val stage: Stage
        get() = renderer.stage
    val container = Container()
    val context = LandscapeContext(renderer.ticker)
    val camera: Camera
    val soundManager = SoundManager()
    val spineManager = SpineManager()
    var graph = WaypointGraph()
    val eventBus = EventBus()

    /** The landscape shown (the village). */
    var landscape: Any? = null
    var isDisposed = false
        private set

    /**
     * Only presses count as taps, so moves, releases and cancels are ignored.
     */
    private val onMotion = rs.core.event.EventListener<RsMotionEvent> { e -> if (e.isDown()) tap(e.x, e.y) }

    init {
        // A stage with no size gets 1080 by 1920 before the camera reads it.
        if (stage.width == 0f) {
            stage.width = DEFAULT_WIDTH
            stage.height = DEFAULT_HEIGHT
        }
        // Created after the size is set, because Camera places its focus from the stage size.
        camera = Camera(stage)
        container.name = "landscape"
        stage.addChild(container)
        stage.onMotion.add(onMotion)
        renderer.ticker.start()
    }

    fun requireStage(): Stage = stage

    fun getViewWidth(): Float = stage.width

    /** Sends an Android touch on the main view to the stage's motion listeners. */
    fun onTouch(e: MotionEvent): Boolean {
        // Any other action, including extra fingers going down or up, becomes CANCEL.
        val action = when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> RsMotionEvent.DOWN
            MotionEvent.ACTION_MOVE -> RsMotionEvent.MOVE
            MotionEvent.ACTION_UP -> RsMotionEvent.UP
            else -> RsMotionEvent.CANCEL
        }
        stage.onMotion.dispatch(RsMotionEvent(action, e.x, e.y))
        // The touch is always reported as handled.
        return true
    }

    /** Tells the nearest actor under a stage point that it was tapped; false when none is there. */
    fun tap(x: Float, y: Float): Boolean {
        // Only direct ActorHandle children are tested, and the one with the smallest worldZ wins.
        val actor = container.children.filterIsInstance<ActorHandle>()
            .filter { it.hitTest(x, y) }
            .minByOrNull { it.worldZ } ?: return false
        actor.onTap.dispatch(InteractionEvent(actor, x, y))
        return true
    }

    fun dispose() {
        // Disposing runs only once, and later calls return immediately.
        if (isDisposed) return
        isDisposed = true
        stage.onMotion.remove(onMotion)
        container.dispose()
    }

    companion object {
        const val DEFAULT_WIDTH = 1080f
        const val DEFAULT_HEIGHT = 1920f
    }
}
