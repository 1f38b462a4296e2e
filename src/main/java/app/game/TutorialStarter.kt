/*
 * Starts a tutorial for a level. It marks the tutorial panel as started with input blocked, starts
 * loading the level's page data, and sets the button directions.
 */
package app.game

import app.gamelevel.GridCell
import kotlinx.coroutines.Deferred

class TutorialStarter(val game: GameScreen, val gameLevel: GridCell) :
	GameScreen.JobProvider {

	/**
	 * Loading skips to the flagged last page; the returned job completes once all pages are
	 * loaded.
	 */
	override fun createJob(): Deferred<Unit> {
		with(game.tutorialPanel) {
			inputBlocked = true
			isStarted = true

			val job = levelState.loadTutorialDataAsync(this@TutorialStarter.gameLevel.ordinalId, true)
			this.gameLevel = this@TutorialStarter.gameLevel

			val isRight = true
			hintButton.direction = isRight
			skipButton.direction = !isRight
			returnButton.direction = isRight
			completeButton.direction = !isRight

			return job
		}
	}
}
