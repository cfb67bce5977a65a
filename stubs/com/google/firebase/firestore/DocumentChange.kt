// In-memory stand-in for Cloud Firestore (firebase-firestore is not served): one document's change
// between two snapshots of a query.
package com.google.firebase.firestore

/** A REMOVED change holds the document as it was last seen. */
class DocumentChange internal constructor(val type: Type, val document: DocumentSnapshot) {
    enum class Type { ADDED, MODIFIED, REMOVED }
}
