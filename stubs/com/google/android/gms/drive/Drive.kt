// Stand-in for the Play services Drive API (not served here): only the app-folder scope that the
// games sign-in asks for.
package com.google.android.gms.drive

import com.google.android.gms.common.api.Scope

object Drive {
    @JvmField
    val SCOPE_APPFOLDER = Scope("https://www.googleapis.com/auth/drive.appdata")
}
