// Small working replacement of the maker's core library (rs.core): what a task's signals send.
package rs.core.task

open class TaskEvent(@JvmField val task: Task)
