package app.dialog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import tuple.Tuple8

/**
 * Waits for the tier-2 dialog set and returns it.
 */
public suspend fun CoroutineScope.dialogScreenCoroutine2(
    f: Deferred<Tuple8<ClearedDialog,
            GameListener, StatsPanel, Destination, ActionPad, HelpPanel, AdsSettings, MainScreen>>
) = f.await()
