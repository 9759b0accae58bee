package app.cat.actor

import action.PlayAnimationAction
import actors.ActorHandle

class CatYawnIdle(actor: ActorHandle): CatActorBase(actor) {
	init {
		isDebugEnabled = true
	}

	override fun runSpeed() {
		// The profile yawn idle is queued again each time the previous actions finish.
		addAction(PlayAnimationAction("idle/yawns_in_profile", true))
	}

	override fun doStart() {
		super.doStart()
		initSpineActor()
		// Placed 100 left of and 300 beyond waypoint 23, facing direction 1.
		val up = waypointsSet.getNode(23).position.copy()
		val view = glActor
		view.setWorldX(up.getXy()[0] - 100f)
		view.setWorldZ(up.getXy()[1] + 300f)
		view.setDirection(1)
		direction = view.getDirection()
		updateDirection()
		view.setVisible(true)
	}
}
