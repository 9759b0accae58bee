// Plain stand-in for the engine's actor script: a script run on an actor (ActorHandle.runScript),
// ticked by the landscape's ticker from doInit/doStart until it finishes.
package rs.lib.mp.gl.actor

import actors.ActorHandle
import script.Script

open class ActorScript(val actor: ActorHandle) : Script()
