package building

/** Makes the rooms of a house, and finds its windows. */
open class WindowFactory(val house: House) {
    fun newRoom(): Room {
        val room = Room()
        house.addChild(room)
        return room
    }

    /**
     * The house's window of that name. A window of the house picture that no room has made yet
     * (such as w1) is made in the house's first room on first use.
     */
    fun findWindow(name: String): Window {
        // Names are matched first, so repeated calls return the same window.
        house.windows().firstOrNull { it.name == name }?.let { return it }
        // With no room yet, one is made, so every window has a room.
        val room = house.rooms().firstOrNull() ?: newRoom()
        val window = Window(room, name)
        room.add(window)
        return window
    }
}
