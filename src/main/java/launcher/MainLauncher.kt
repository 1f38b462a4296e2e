package launcher

import android.content.Intent
import com.talderix.easysudokupro.core.App
import com.talderix.easysudokupro.core.MainActivity
import com.talderix.easysudokupro.splash.SplashScreenActivity.SplashLogoView

/**
 * The splash hands over: the measured view size goes to App.numberPair, the main activity starts
 * and the splash closes without a transition.
 */
fun startMainActivity(view: SplashLogoView, width: Int, height: Int) {
    App.instance.numberPair = Pair(width, height)
    val activity = view.activity
    activity.startActivity(Intent(activity, MainActivity::class.java))
    activity.overridePendingTransition(0, 0)
    activity.finish()
}
