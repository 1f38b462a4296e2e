// Stand-in for Firebase Installations (com.google.firebase:firebase-installations, not served
// here): hands out one installation id per process.
package com.google.firebase.installations

import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseInstallations private constructor() {
    private val id: String by lazy { UUID.randomUUID().toString().replace("-", "").take(22) }

    fun getId(): Task<String> = Task.forResult(id)

    companion object {
        private val instance = FirebaseInstallations()

        @JvmStatic
        fun getInstance() = instance
    }
}
