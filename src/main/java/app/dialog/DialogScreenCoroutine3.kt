package app.dialog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import tuple.Tuple8

/**
 * Waits for the tier-3 dialog set and returns it.
 */
public suspend fun CoroutineScope.dialogScreenCoroutine3(
    f: Deferred<Tuple8<CounterPanel,
            BoardPanel, LivesDialogScreen, LivesPanel, ClockPanel, RewardPanel, AdType, NotePanel>>
) = f.await()
