// Stand-in for Firebase Authentication (firebase-auth is not served): the signed-in account.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseUser internal constructor(val uid: String, val email: String?) {
    private var idToken = FirebaseAuth.randomId(ID_TOKEN_LENGTH)

    /** This sign-in's ID token: the same one each time, a new one with [forceRefresh]. */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = synchronized(this) {
        if (forceRefresh) idToken = FirebaseAuth.randomId(ID_TOKEN_LENGTH)
        Tasks.forResult(GetTokenResult(idToken))
    }

    private companion object {
        const val ID_TOKEN_LENGTH = 64
    }
}
