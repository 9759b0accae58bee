// Plain stand-in for the engine's scripted actor: the actor controller under another name.
package rs.lib.mp.gl.actor

typealias ScriptedActor = ActorController
