/*
 * Fills a backdrop named hills with one Hill per HillHeights offset, in offset order.
 */
package character

import landscape.Backdrop
import layer.Hill

class HillsBackdrop : Backdrop("hills") {
    init {
        for (i in HillHeights.offsets().indices) {
            val offset = HillHeights.offsets()[i]
            val item: Hill
            // Names count from 1: index 0 gives HillOne, index 1 HillTwo, and later indices an
            // anchored plain Hill.
            val hillName = "hill" + (i + 1)
            if (hillName == "hill1") {
                item = HillOne(offset)
            } else if (hillName == "hill2") {
                item = HillTwo(offset)
            } else {
                val hill = Hill(hillName, offset)
                hill.setOffset(offset)
                hill.isAnchored = true
                item = hill
            }
            this.addItem(item)
        }
    }
}
