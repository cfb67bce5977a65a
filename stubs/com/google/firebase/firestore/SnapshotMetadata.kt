// In-memory stand-in for Cloud Firestore (firebase-firestore is not served): where a snapshot came
// from.
package com.google.firebase.firestore

class SnapshotMetadata internal constructor() {
    /** Always false: every snapshot comes from the store itself, never from a local cache. */
    val isFromCache: Boolean = false
}
