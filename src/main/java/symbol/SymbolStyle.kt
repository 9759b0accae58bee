package symbol

/** The drawing style of a street symbol: the engine's default (nothing is drawn here). */
class SymbolStyle {
    companion object {
        /**
         * A new default style each call; no instance is shared.
         */
        fun create() = SymbolStyle()
    }
}
