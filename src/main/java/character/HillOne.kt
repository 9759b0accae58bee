package character

import layer.Hill

/**
 * The farthest hill layer.
 */
class HillOne(offset: Float) : Hill("hill1", offset)
