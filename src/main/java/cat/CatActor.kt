package cat

/** The cat as grandma's bench meets it: the base of the cat's scripts, which sends its requests. */
typealias CatActor = app.cat.actor.CatActorBase
