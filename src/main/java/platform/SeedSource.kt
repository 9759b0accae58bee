package platform

import runtime.Platform

/** Seeds for the actors' random generators, drawn in turn from the platform's start seed. */
object SeedSource {
    /**
     * The same start seed gives the same seeds in the same call order.
     */
    private val seeds = java.util.Random(Platform.randomSeed().toLong())

    fun next(): Int = seeds.nextInt()
}
