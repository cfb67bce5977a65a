// In-memory stand-in for Cloud Firestore (firebase-firestore is not served): the handle of a
// snapshot listener.
package com.google.firebase.firestore

fun interface ListenerRegistration {
    /** Stops the listener; it gets no further snapshots. */
    fun remove()
}
