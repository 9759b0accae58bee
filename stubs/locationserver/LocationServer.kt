// Stand-in for the remote location server: turns a location id, a position or an IP address into
// a named place, from the local data file locationserver/places.csv (on the classpath).
package locationserver

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

object LocationServer {

    class Place(val id: String, val name: String, val latitude: Double, val longitude: Double, val ipRanges: List<String>)

    private val places: List<Place> by lazy {
        val text = LocationServer::class.java.getResourceAsStream("/locationserver/places.csv")!!.bufferedReader().readText()
        text.lines().filter { it.isNotBlank() && !it.startsWith("#") }.map {
            val f = it.split(",")
            Place(f[0], f[1], f[2].toDouble(), f[3].toDouble(), f.getOrElse(4) { "" }.split(" ").filter { r -> r.isNotBlank() })
        }
    }

    fun findById(id: String): Place? = places.firstOrNull { it.id == id }

    /** The nearest place within maxKm of the position, or null. */
    fun findNearest(latitude: Double, longitude: Double, maxKm: Double): Place? {
        val place = places.minByOrNull { distanceKm(latitude, longitude, it) } ?: return null
        return if (distanceKm(latitude, longitude, place) <= maxKm) place else null
    }

    /** The place whose IP range holds the (IPv4) address, or null. */
    fun findByIp(address: String): Place? {
        val ip = toInt(address) ?: return null
        return places.firstOrNull { place ->
            place.ipRanges.any {
                val bits = it.substringAfter("/").toInt()
                val mask = if (bits == 0) 0L else (0xFFFFFFFFL shl (32 - bits)) and 0xFFFFFFFFL
                (ip and mask) == (toInt(it.substringBefore("/"))!! and mask)
            }
        }
    }

    private fun toInt(address: String): Long? {
        val parts = address.split(".").map { it.toLongOrNull() ?: return null }
        if (parts.size != 4) return null
        return parts.fold(0L) { acc, p -> (acc shl 8) or p }
    }

    private fun distanceKm(latitude: Double, longitude: Double, place: Place): Double {
        val dLat = Math.toRadians(place.latitude - latitude)
        val dLon = Math.toRadians(place.longitude - longitude)
        val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(latitude)) * cos(Math.toRadians(place.latitude)) * sin(dLon / 2).pow(2)
        return 2 * 6371.0 * asin(sqrt(a))
    }
}
