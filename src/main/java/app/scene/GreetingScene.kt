package app.scene

import app.dog.Dog
import character.Character
import character.SpineVillageActor

/**
 * The dog lying by a grandparent on the bench greets them: it is petted by the one it lies by,
 * who answered its request, with the bench's "bench/pet_dog" clip.
 */
class GreetingScene(
    private val dog: SpineVillageActor,
    private val partner: SpineVillageActor,
    private val human: Character,
) : PairedScene() {
    /**
     * The clip index depends only on the human: 16 for GRANDPA, 17 otherwise. The dog must be a
     * Dog, or the cast throws.
     */
    override fun start() {
        (dog as Dog).addAction(dog.AnimationCommand(if (human == Character.GRANDPA) 16 else 17))
        partner.addPlayAnimation("bench/pet_dog")
    }
}
