// Small working replacement of the maker's core library (rs.core): an error with an id.
package rs.core

class RsError(val id: String, message: String) : Exception(message) {
    override fun toString(): String = "RsError(id=$id, message=$message)"
}
