/*
 * Returns the number of started games that playData counts.
 */
package app.game

suspend fun clearedGamesCountTask(playData: PlayData):Int {
    return playData.countStartedGames()
}
