// In-memory stand-in for Cloud Firestore (firebase-firestore is not served): the callback of a
// snapshot listener.
package com.google.firebase.firestore

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}
