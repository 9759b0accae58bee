/*
 * Gives a YoStorage its landscape storage under the name landscapeStorage.
 */
package yo.lib.mp.model

import yo.lib.mp.model.storage.LandscapeStorage
import yo.lib.mp.model.storage.YoStorage

val YoStorage.landscapeStorage: LandscapeStorage
    get() = landscape
