// In-memory stand-in for Cloud Firestore (firebase-firestore is not served): how set() treats the
// fields a document already has.
package com.google.firebase.firestore

/** Without options set() replaces the document; merge() keeps the fields the data leaves out, deeply in maps. */
class SetOptions private constructor(internal val merge: Boolean) {
    companion object {
        internal val OVERWRITE = SetOptions(merge = false)
        private val MERGE = SetOptions(merge = true)

        @JvmStatic
        fun merge(): SetOptions = MERGE
    }
}
