package theme

import armature.SitArmature

/**
 * A walker's body: its armatures by name; sitting shows the "Sit" armature, else the walking one.
 */
class Body(private val armatures: Map<String, SitArmature>) {
    private var sitting = false

    fun findArmature(name: String): SitArmature? = armatures[name]

    fun setSitting(value: Boolean) {
        sitting = value
    }

    /**
     * Throws when the needed "Sit" or "Walk" armature is missing from the map.
     */
    fun getArmature(): SitArmature = checkNotNull(armatures[if (sitting) "Sit" else "Walk"])

    fun update(deltaTime: Long) {
        getArmature().update(deltaTime)
    }
}
