// Small working replacement of the maker's core library (rs.core): an event carrying a value.
package rs.core.event

open class DataEvent(@JvmField val data: Any?)
