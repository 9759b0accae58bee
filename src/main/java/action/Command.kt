/*
 * Lets code name the Action type as Command; both names mean one type.
 */
package action

typealias Command = Action
