package state

import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * Where the opening of a landscape stands.
 */
class LandscapeOpenState {
    /**
     * A new state reads as loading and not successful.
     */
    var isSuccess = false
    var isLoading = true
    var isContentUri = false
    var landscapeInfo: LandscapeInfo? = null
}
