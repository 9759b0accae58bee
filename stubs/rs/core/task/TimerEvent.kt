// Small working replacement of the maker's core library (rs.core): what a finished timer sends.
package rs.core.task

class TimerEvent(@JvmField val timer: Timer)
