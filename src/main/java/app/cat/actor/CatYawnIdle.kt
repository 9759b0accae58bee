/*
 * Places the cat 100 units left of waypoint 23 and 300 further in z, facing direction 1. Each time
 * the queue empties, the yawn clip is queued to play at once, so the cat keeps yawning for as long
 * as the script runs.
 */
package app.cat.actor

import action.PlayAnimationAction
import actors.ActorHandle

class CatYawnIdle(actor: ActorHandle): CatActorBase(actor) {
	init {
		setDebugLog(true)
	}

	override fun onComplete() {
		addAction(PlayAnimationAction("idle/yawns_in_profile", true))
	}

	override fun onActivate() {
		initSpineActor()
		val up = getWaypointsSet().getPoint(23).copy()
		val view = glActor
		view.setWorldX(up.getXy()[0] - 100f)
		view.setWorldZ(up.getXy()[1] + 300f)
		view.setDirection(1)
		setDirection(view.getDirection())
		updateDirection()
		view.setVisible(true)
	}
}
