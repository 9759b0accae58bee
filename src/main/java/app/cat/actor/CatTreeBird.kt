/*
 * Starts the cat 120 units left of waypoint 8, facing direction 2, partway into the tree-climb
 * clip with the bird. Its empty onComplete means nothing else is queued when the queue empties.
 */
package app.cat.actor

import actors.ActorHandle

class CatTreeBird(actor: ActorHandle): CatActorBase(actor) {
	init {
		setDebugLog(true)
	}

	override fun onComplete() {
	}

	override fun onActivate() {
		initSpineActor()
		val up = getWaypointsSet().getPoint(8).copy()
		glActor.setWorldX(up.getXy()[0] - 120f)
		glActor.setWorldZ(up.getXy()[1])
		glActor.setDirection(2)
		setDirection(2)
		updateDirection()
		glActor.setVisible(true)
		// start at frame 120 of a 30 fps animation
		val fps = 30f
		// 120 frames at 30 frames per second makes a track time of 4 seconds.
		val trackTime = 120 / fps
		val trackEntry = playAnimation(
			0, "scene/tree/tree_up_bird_1a",
			false, false
		) ?: throw IllegalStateException("Required value was null.")
		trackEntry.setTrackTime(trackTime)
	}
}
