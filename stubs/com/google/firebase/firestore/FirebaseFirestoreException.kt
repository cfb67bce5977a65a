// In-memory stand-in for Cloud Firestore (firebase-firestore is not served): the error a write or
// a transaction fails with.
package com.google.firebase.firestore

import com.google.firebase.FirebaseException

class FirebaseFirestoreException(message: String, val code: Code) : FirebaseException(message) {
    enum class Code {
        /** The transaction's reads kept changing under it, through every attempt. */
        ABORTED,

        /** An update of a document that does not exist. */
        NOT_FOUND,
    }
}
