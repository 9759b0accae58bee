// Small working replacement of the maker's core library (rs.core): a timer that fires once.
package rs.core.task

class DelayTimer(delay: Long) : Timer(delay, 1)
