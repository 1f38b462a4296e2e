/*
 * One listener class serves several Play Games tasks, and kind, fixed at construction, decides
 * what a completion means. A sign-in result either connects the manager or counts a failed attempt
 * and disconnects it. A leaderboard intent is started for a result, and a failure goes to the
 * manager's exception handling.
 */
package game.services.sync

import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task

/**
 * The answers of the games services, told apart by kind: 0 sign-in result, 1 leaderboards intent,
 * 2 leaderboards failure, 3 activation hint, 4 signed out.
 */
class GameServicesCallback(private val manager: GameServicesManager, private val kind: Int) :
    OnCompleteListener<Any?>, OnSuccessListener<Intent>, OnFailureListener {

    override fun onComplete(task: Task<Any?>) {
        // Any kind other than 0 and 3, including 4, treats completion as a disconnect.
        when (kind) {
            0 -> if (task.isSuccessful) {
                manager.onConnected2(task.result as GoogleSignInAccount, false)
            } else {
                // The count rises before the report, so the message carries the new count, e.g. 1
                // after the first failure.
                manager.signInAttempts++
                manager.handleException2(task.exception, "signInSilently() failed. attempts: ${manager.signInAttempts}", false)
                manager.onDisconnected2()
            }
            3 -> manager.logInfo("activationHint: ${if (task.isSuccessful) task.result else task.exception}")
            else -> manager.onDisconnected2()
        }
    }

    override fun onSuccess(result: Intent) {
        // The leaderboard screen's result comes back to the activity's onActivityResult under this
        // request code.
        manager.activity.startActivityForResult(result, RC_LEADERBOARD_UI)
    }

    override fun onFailure(e: Exception) {
        manager.handleException2(e, "There was an issue with leaderboards.", true)
    }

    companion object {
        const val RC_LEADERBOARD_UI = 9004
    }
}
