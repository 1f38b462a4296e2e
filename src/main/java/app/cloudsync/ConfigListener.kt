/*
 * Defines the callback that hands over a game-end listener together with a RemoteConfig.
 */
package app.cloudsync

import game.services.sync.GameEndListener

interface ConfigListener {
    fun onConfigReady(gameEndListener: GameEndListener, remoteConfig: RemoteConfig)
}
