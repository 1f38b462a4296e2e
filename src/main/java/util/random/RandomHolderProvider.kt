/*
 * Supplies a Random by returning what its own RandomHolder's get yields.
 */
package util.random

import java.util.Random

class RandomHolderProvider : RandomProvider() {
    private val implStorage = RandomHolder()

    override fun random(): Random {
        return implStorage.get()
    }
}
