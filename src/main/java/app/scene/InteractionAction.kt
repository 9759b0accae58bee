package app.scene

import action.EndAction
import action.PlayAnimationAction
import app.grandma.GrandmaBench
import app.grandpa.GrandpaArtist

/**
 * Binds an actor to its partner for a scene they play together (grandpa painting grandma on her
 * bench as the Mona Lisa): the partner is held until the owner finishes the scene. Once the
 * owner's walk out to the easel is queued, it hands the artist the painting's steps: the start,
 * the seven idles around the six paint steps, the finish. The sitter takes her pose as he starts,
 * holds it while he paints and reacts as he finishes. Each step is read from where the two are,
 * so an answer that replaces this binding (she answers the cat too) goes on with the same painting.
 * She is held in her pose: clips other actors queue on her (the dog's greeting) wait behind it.
 */
class InteractionAction(val owner: Any, partner: Any?, val mode: PairedScene.StartMode) : PairedScene() {
    var partner: Any? = partner
        private set

    override fun update() {
        // Only a GrandpaArtist owner gets the painting and the sitter's steps; other owners do
        // nothing here.
        val artist = owner as? GrandpaArtist ?: return
        // Not while he paints, nor once he is on his way home
        if (artist.stateClass != GrandpaArtist.ArtistAnimationAction::class &&
            artist.cmdQueue.none { it is GrandpaArtist.ArtistAnimationAction || it is EndAction }
        ) {
            // The steps are queued once. The check above blocks requeueing while he paints, while
            // steps are queued, or once an EndAction is queued.
            artist.addAction(artist.ArtistAnimationAction("artist/monalisa/start"))
            // Idle and paint steps alternate: each paint step follows the idle of the same index,
            // and the last idle closes the sequence.
            for (i in GrandpaArtist.paintAnimations.indices) {
                artist.addAction(artist.ArtistAnimationAction(GrandpaArtist.idleAnimations[i]))
                artist.addAction(artist.ArtistAnimationAction(GrandpaArtist.paintAnimations[i]))
            }
            artist.addAction(artist.ArtistAnimationAction(GrandpaArtist.idleAnimations.last()))
            artist.addAction(artist.ArtistAnimationAction("artist/monalisa/finish"))
        }
        val sitter = partner as? GrandmaBench ?: return
        if (sitter.isFinished) return
        val clip = artist.trackNames[0]
        val pose = GrandmaBench.MONA_LISA
        // Any "monalisa/" track counts as already posing.
        val posing = sitter.trackNames[0].startsWith("monalisa/")
        if (clip == "artist/monalisa/finish") {
            val reacting = sitter.trackNames[0] == "monalisa/reaction" ||
                sitter.cmdQueue.any { it is GrandmaBench.BenchAction && it.index == pose.last }
            // The reaction is queued only once. Her pending pose steps are dropped so that she
            // does not pose again after it.
            if (posing && !reacting) {
                sitter.removeCmd { it is GrandmaBench.BenchAction && it.index in pose }
                // Inserted before other actors' clips, so the reaction plays before, for example,
                // the dog's greeting.
                sitter.cmdQueue.add(othersClips(sitter), sitter.BenchAction(pose.last))
            }
        } else if (clip == "artist/monalisa/start" || clip in GrandpaArtist.idleAnimations || clip in GrandpaArtist.paintAnimations) {
            // She only gets a pose step when nothing of hers waits ahead of others' clips. The
            // first pose index starts the pose and the next one holds it.
            if (othersClips(sitter) == 0) sitter.cmdQueue.add(0, sitter.BenchAction(if (posing) pose.first + 1 else pose.first))
        }
    }

    /** Where the clips other actors queued on her begin in her queue (its end if there are none). */
    private fun othersClips(sitter: GrandmaBench): Int =
        sitter.cmdQueue.indexOfFirst { it is PlayAnimationAction }.let { if (it < 0) sitter.cmdQueue.size else it }

    override fun finish() {
        // Dropping the partner makes later update calls stop before touching the sitter.
        partner = null
        dispose()
    }
}
