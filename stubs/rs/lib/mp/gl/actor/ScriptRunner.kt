// Plain stand-in for the engine's script runner: the actor controller under another name.
package rs.lib.mp.gl.actor

typealias ScriptRunner = ActorController
