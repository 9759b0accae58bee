package app.dog

import action.Action
import action.EndAction
import action.GoState
import action.LeaveAction
import action.PlayAnimationAction
import action.SetFlagAction
import character.Character
import geom.Vec2
import people.Person
import util.WeightedPicker
import actors.ActorHandle
import nav.Direction.sign

/**
 * Idle routine around bench node 34. Direction 1 and direction 2 follow different branches.
 */
class BenchIdleScript(actor: ActorHandle) : Dog(actor) {
    /**
     * Humans greeted during this run. It is cleared on start, so each start may visit them again.
     */
    private val visitedHumans = ArrayList<Character>()

    init {
        visibleOnExit = false
    }

    override fun onIdle() {
        // While music plays, this branch replaces both direction branches.
        if (playerState.hasFlag("music_play")) {
            playMusicListen()
            return
        }
        when (actor.direction) {
            1 -> {
                idleFromLeft()
            }
            2 -> {
                idleFromRight()
            }
        }
    }

    override fun onStart() {
        visitedHumans.clear()
    }

    private fun walkAndIdle(distance: Int) {
        execute(AllowHeadCommand(false))
        addMoveToNode(34, this.distanceToBench + distance, 50f)
        playRandomIdle()
    }

    private fun playStandingIdle() {
        execute(AllowHeadCommand(false))
        execute(SetFlagAction(true))
        addMoveToNode(34, 100f, 50f)
        execute(TurnAction(1))
        execute(SetFlagAction(false))
        execute(LeaveAction())
    }

    private fun playMusicListen() {
        var targetX = 100f
        if (actor.direction == 2) {
            targetX = -180f
        }
        // The dog moves to the offset only when it is still on the far side of it for its heading.
        if (actor.direction == 2 && actor.worldX < benchArea.position[0] + targetX || actor.direction == 1 && actor.worldX > benchArea.position[0] + targetX) {
            execute(AllowHeadCommand(false))
            addMoveToNode(34, targetX, 50f)
        }
        pathToWaypoint("idle/seat_start", true)
        originOffset(MusicListenScript(spineActor))
    }

    private fun startLyingDown(human: Character) {
        // Lying down is only reached from direction 1, the same precondition pickUnvisitedHuman
        // checks.
        check(actor.direction == 1)
        val state = GoState(34, Vec2(getHumanWidth(human), 50f))
        state.exact = true
        execute(state)
        pathToWaypoint("idle/lie_down", false)
        // nextInt excludes its upper bound, so the wait is 0 to 4 whole seconds.
        waitMillis(random.nextInt(0, 5) * 1000L)
        addScript(InteractionScript(spineActor, human)) {
            // The human is recorded when the interaction finishes, so later idles skip them.
            visitedHumans.add(human)
        }
    }

    private fun playRandomIdle() {
        // There is a 20% chance of a one-shot animation with no wait or getting up. Otherwise the
        // weights are 1:1:2:8, so lie_down has an 8/12 chance.
        val flag = random.nextFloat() < 0.2f
        val action: Action = if(flag) {
            WeightedPicker(
                arrayOf(
                    1f to PlayAnimationAction("idle/shakes_off", true),
                    0.5f to PlayAnimationAction("idle/peeing", true)
                ))
                .pick()
        } else {
            WeightedPicker(
                arrayOf(
                    1f to IdleCommand(),
                    1f to ScratchCommand(random.nextInt(1, 3)),
                    2f to PlayAnimationAction("idle/seat_start"),
                    8f to PlayAnimationAction("idle/lie_down")
                ))
                .pick()
        }
        execute(action)
        if (!flag) {
            // Rests 2 to 10 seconds before getting up.
            val time = (random.nextDouble(2.0, 10.0) * 1000L).toLong()
            waitMillis(time)
            pathToWaypoint("idle/getting_up")
        }
    }

    private fun randomWalkDistance(): Int {
        // Magnitude 50 to 249, with the sign of the direction.
        return random.nextInt(50, 250) * sign(actor.direction)
    }

    private fun idleFromRight() {
        val distance = randomWalkDistance()
        // The dog walks only if the new offset stays under 50 past the bench. Otherwise it stands,
        // turns and leaves.
        if (distanceToBench + distance < 50f) {
            walkAndIdle(distance)
        } else {
            playStandingIdle()
        }
    }

    private fun idleFromLeft() {
        val human = pickUnvisitedHuman()
        if (human != null) {
            // The first unvisited human is always taken. After one visit the chance drops to 50%.
            val chance = if (visitedHumans.isEmpty()) 1f else 0.5f
            if (random.nextFloat() < chance) {
                startLyingDown(human)
                return
            }
        }
        val distance = randomWalkDistance()
        // If the walk would take it beyond -200 from the bench, the script ends instead.
        if (distanceToBench + distance > -200f) {
            walkAndIdle(distance)
        } else {
            execute(EndAction())
        }
    }

    private val distanceToBench: Float
        get() = actor.worldX - benchArea.position[0]

    private val benchArea: Vec2
        get() = waypointsSet.getNode(34).position

    private fun getHumanWidth(human: Character): Float {
        // getValue throws NoSuchElementException for a human without a bench offset.
        val humanWidth = Person.benchOffsets.getValue(human)
        // An offset of 60 gives 78.
        return humanWidth + 18.0f
    }

    private fun getHumanBenchX(human: Character): Float {
        return benchArea.position[0] + getHumanWidth(human)
    }

    private fun pickUnvisitedHuman(): Character? {
        check(actor.direction == 1)
        val pairs = ArrayList<Pair<Float, Character>>()
        if (playerState.hasFlag("grandpa_bench")) {
            val human = Character.GRANDPA
            // Only humans whose bench spot is still left of the dog and who have not been visited
            // qualify, all at weight 1. pickOrNull returns null when none qualify.
            if (actor.worldX > getHumanBenchX(human) && !visitedHumans.contains(human)) {
                pairs.add(Pair(1f, human))
            }
        }
        if (playerState.hasFlag("grandma_bench")) {
            val human = Character.GRANDMA
            if (actor.worldX > getHumanBenchX(human) && !visitedHumans.contains(human)) {
                pairs.add(Pair(1f, human))
            }
        }
        return WeightedPicker(pairs.toTypedArray()).pickOrNull()
    }
}
