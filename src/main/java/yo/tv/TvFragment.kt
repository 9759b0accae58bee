package yo.tv

import androidx.fragment.app.Fragment

/**
 * The TV main screen, with the old landscape organizer. The TV screens are not part of this
 * program.
 */
abstract class TvFragment : Fragment() {
    /**
     * landscapeId may be null; what that means is up to each subclass.
     */
    abstract fun openOrganizer(landscapeId: String?)
}
