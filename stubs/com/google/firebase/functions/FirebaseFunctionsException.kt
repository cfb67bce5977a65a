// Stand-in for Cloud Functions for Firebase (firebase-functions is not served): the error a server
// function call fails with.
package com.google.firebase.functions

import com.google.firebase.FirebaseException

class FirebaseFunctionsException(message: String, val code: Code) : FirebaseException(message) {
    enum class Code {
        /** No function of that name. */
        NOT_FOUND,
    }
}
