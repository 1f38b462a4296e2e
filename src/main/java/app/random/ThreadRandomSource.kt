package app.random

import util.random.RandomProvider
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

/**
 * A random source that relies on ThreadLocalRandom.
 */
class ThreadRandomSource : RandomProvider() {

    /**
     * Fetched per call. The returned generator belongs to the calling thread.
     */
    override fun random(): Random = ThreadLocalRandom.current()
}
