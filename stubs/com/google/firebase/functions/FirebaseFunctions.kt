// Stand-in for Cloud Functions for Firebase (firebase-functions is not served): the game's server
// functions are not here, so every call is answered locally.
package com.google.firebase.functions

class FirebaseFunctions private constructor() {
    fun getHttpsCallable(name: String): HttpsCallableReference = HttpsCallableReference(name)

    companion object {
        private val instance = FirebaseFunctions()

        /** Every region answers the same local calls. */
        @JvmStatic
        fun getInstance(region: String): FirebaseFunctions = instance
    }
}
