/*
 * Tracks the manager's selected id. It takes the id once at construction, and after that updates
 * it only while options.enabled is true. While disabled, the id stays stale until a manager change
 * arrives with options enabled. dispose detaches the listener from the manager.
 */
package location

import location.model.LocationInfos
import rs.core.event.Event
import rs.core.event.EventListener

/**
 * A location that shows the manager's selected location; while enabled it follows the selection
 * and tells onChange.
 */
class Location(private val manager: LocationManager, val name: String) {
    class Options {
        @JvmField
        var enabled = false
    }

    @JvmField
    val options = Options()
    @JvmField
    val onChange = Event<Location>()
    private var id: String? = manager.getSelectedId()
    private val managerListener = EventListener<LocationManager> {
        // Fires onChange only when the id really differs, so saving the same selection again stays
        // silent.
        if (options.enabled && it.getSelectedId() != id) {
            id = it.getSelectedId()
            onChange.dispatch(this)
        }
    }

    init {
        manager.onChange.add(managerListener)
    }

    fun getId(): String? = id

    fun getResolvedId(): String? = id?.let { manager.resolveId(it) }

    /**
     * If no home is set, "#home" resolves to itself and gets a null info; an id the server does
     * not know makes LocationInfos.get throw.
     */
    fun getInfo(): LocationInfo? = getResolvedId()?.takeIf { !it.startsWith("#") }?.let { LocationInfos.get(it) }

    fun dispose() {
        manager.onChange.remove(managerListener)
    }
}
