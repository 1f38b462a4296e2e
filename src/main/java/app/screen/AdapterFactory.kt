/*
 * One method picks the GameEffectScreen mode for a given game level.
 */
package app.screen

import app.game.GameEffectScreen
import app.gamelevel.BaseGameLevel

interface AdapterFactory {
    fun createAdapter(level: BaseGameLevel): GameEffectScreen.Mode
}
