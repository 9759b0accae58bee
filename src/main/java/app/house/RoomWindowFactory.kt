/*
 * Builds rooms and windows for a house. When a room gets a name, createRoom also gives it a window
 * of that name that has a WindowListener.
 */
package app.house

import building.House
import building.Room
import building.Window
import building.WindowFactory
import timing.WindowListener

class RoomWindowFactory(house: House) : WindowFactory(house) {
    /**
     * Unlike addNamedWindow, it sets no listener on the new window.
     */
    fun addWindow(room: Room, name: String): Window {
        val window = Window(room, name)
        room.add(window)
        return window
    }

    /**
     * An unnamed room gets no window.
     */
    fun createRoom(name: String? = null): Room {
        val room = newRoom()
        room.name = name
        if (name != null) {
            addNamedWindow(room, name)
        }
        return room
    }

    fun addNamedWindow(room: Room, windowName: String): Window {
        val window = Window(room, windowName)
        room.add(window)
        val listener = WindowListener(window)
        window.setListener(listener)
        return window
    }
}
