package scene

/** Flags of the scene shown: whether the New Year shot is posed. */
object SceneFlags {
    /**
     * JvmStatic gives Java callers a static getter and setter.
     */
    @JvmStatic
    var newYearActive = false
}
