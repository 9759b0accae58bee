package app.house

import building.House
import building.Window
import rs.core.log
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Ticker

/**
 * A house-front scene of the given height, read from the assets at path: the house (its rooms and
 * windows, made in onCreateWindows through the house's window factory) and the actors before it.
 * Once started, everything in it that changes with time (clock, sprites, doors, window lights) runs
 * on the landscape's ticker.
 */
open class HouseScene(val path: String, height: Float) : Container() {
    /** The house the rooms and windows are made in. */
    val house = House()
    private var ticker: Ticker? = null
    private val listeners = mutableListOf<Ticker.Listener>()

    init {
        name = path.substringAfterLast('/')
        this.height = height
        addChild(house)
    }

    fun addActor(actor: DisplayObject) {
        addChild(actor)
    }

    /** Makes the rooms and windows, then runs the scene on the ticker. */
    fun start(ticker: Ticker) {
        // Windows are made first, so that collect() finds them among the house's children.
        onCreateWindows()
        this.ticker = ticker
        // Listeners are gathered only here, so children added after start are never ticked.
        collect(this)
        listeners.forEach { ticker.add(it) }
        log("house front $name: ${house.windows().map { it.name }}")
    }

    private fun collect(o: DisplayObject) {
        if (o is Ticker.Listener) listeners.add(o)
        if (o is Container) o.children.forEach { collect(it) }
    }

    open fun onCreateWindows() {
    }

    override fun doDispose() {
        // If the scene never started, ticker is null and the list is empty, so nothing is removed.
        listeners.forEach { ticker?.remove(it) }
        super.doDispose()
    }
}
