package app.menu

/**
 * Why the storage permission wizard asks for a storage folder.
 */
enum class WizardMode {
    /**
     * Ordinals follow this order, so reordering constants changes them.
     */
    SAVE_LANDSCAPE, MIGRATION, RESTORATION
}
