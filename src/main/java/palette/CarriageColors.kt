package palette

/** The tints a baby carriage may have. */
object CarriageColors {
    /**
     * 0xRRGGBB with no alpha byte. Add 0xFF000000 where an opaque ARGB int is needed.
     */
    val all = intArrayOf(0x3B5B92, 0x8C2D3A, 0x2F6B4F, 0xD9C7A7, 0x555555, 0xC77DA8)
}
