// Small working replacement of the maker's UI library (rs.lib.mp.ui): a view model that is
// disposed once.
package rs.lib.mp.ui

abstract class ViewModel {
    var isDisposed = false
        private set

    fun dispose() {
        if (isDisposed) return
        isDisposed = true
        onDispose()
    }

    abstract fun onDispose()
}
