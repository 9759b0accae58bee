package character

import landscape.LandscapeView
import map.MapController
import street.Street
import street.StreetLife
import village.scene.StreetScene

/**
 * The village landscape: its view with the hills backdrop, the viewport and projector of the
 * view's camera, the tile side it is seen from, its map and assets.
 */
class VillageLandscape(val view: LandscapeView) {
    class Viewport(private val view: LandscapeView) {
        val width: Float
            get() = view.stage.width
    }

    /** Projects world points to the screen through the view's camera. */
    class Projector(private val view: LandscapeView) {
        fun projectX(x: Float, z: Float): Float = view.camera.projectX(x, z)

        fun projectY(y: Float, z: Float): Float = view.camera.projectY(y, z)
    }

    val viewport = Viewport(view)
    val projector = Projector(view)
    val tileSide = TileSide(TileSide.Facing.SOUTH)
    val mapController = MapController()
    val backdrop = HillsBackdrop()

    /** The house front, at the house's depth, and the life on the street before it. */
    val house = StreetScene("$ASSETS_PATH/house")
    /**
     * The street's ends are the screen's edges projected back to the world at streetZ. They are
     * computed once here, so a later change in stage width does not move them.
     */
    val streetLife = StreetLife(Street(view.camera.screenToWorldX(0f, streetZ), view.camera.screenToWorldX(view.stage.width, streetZ), streetZ))
    private var traceVisible = false

    /**
     * The view must point at this landscape and its graph before anything reads them. The backdrop
     * is added before the house so the house draws over it.
     */
    init {
        view.landscape = this
        view.graph = mapController.graph
        view.container.addChild(backdrop)
        // The house takes the camera's scale at the door's depth.
        house.scale = view.camera.getScale(homeWorldZ)
        view.container.addChild(house)
        house.start(view.context.ticker)
        streetLife.attach(view)
    }

    /** The village's life: its actors, props and their controllers, started once the landscape is ready. */
    val lifePart = LifePart(this)

    /**
     * Kotlin runs property initializers and init blocks in source order, so lifePart is built
     * after the view, graph and house are set, and is started here only then.
     */
    init {
        lifePart.start()
    }

    fun assetsPath(): String = view.assetsPath

    fun getRenderer() = view.renderer

    fun spineManager() = view.spineManager

    fun getContext() = view.context

    fun isTraceVisible(): Boolean = traceVisible

    /** When lasting changes were made in the village (the snowman built), GMT milliseconds. */
    class Timestamps {
        /**
         * Zero until a change is stamped.
         */
        var gmtTimestamp = 0L
    }

    private val timestamps = Timestamps()

    fun timestamps(): Timestamps = timestamps

    /** Frees the textures a scene loaded for a while (the kite's atlas); the view keeps none. */
    fun releaseAssets() {
    }

    /**
     * Street life is disposed before the view it is attached to.
     */
    fun dispose() {
        streetLife.dispose()
        view.dispose()
    }

    companion object {
        /** The id the main controller opens the village by. */
        const val ID = "village"
        const val ASSETS_PATH = "landscape/village"

        /** The far edge of the street in front of the house; actors there keep nearer. */
        const val streetZ = 430f

        /** The depth of the house door (waypoint 2). */
        const val homeWorldZ = 640f

        /** The depth an actor is drawn at while it goes in or out of the house door. */
        const val homePseudoZ = 645f

        /** The depth by the house door where grandma sets the milk bowl down, and her drawn depth there. */
        fun baseZ(): Float = homeWorldZ

        /**
         * Five units deeper than the door's depth of 640.
         */
        fun pseudoZ(): Float = homePseudoZ
    }
}
