package app.dialog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import tuple.Tuple8

/**
 * Waits for the tier-1 dialog set and returns it.
 */
public suspend fun CoroutineScope.dialogScreenCoroutine1(
    f: Deferred<Tuple8<ConsoleLog,
            MarkerPanel, TechniquePanel, GameBoard, AdNetwork, ScorePanel, TimerPanel, ResultPanel>>
) = f.await()
