package character

import layer.Hill

/**
 * The second hill layer.
 */
class HillTwo(offset: Float) : Hill("hill2", offset)
