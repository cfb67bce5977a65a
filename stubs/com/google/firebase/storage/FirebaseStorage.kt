// Stand-in for Cloud Storage for Firebase (firebase-storage is not served): uploaded bytes held in
// memory for this process, by path.
package com.google.firebase.storage

class FirebaseStorage private constructor() {
    internal class StoredObject(val bytes: ByteArray, val metadata: StorageMetadata)

    internal val objects = HashMap<String, StoredObject>()

    /** The root of the bucket. */
    val reference: StorageReference get() = StorageReference(this, "")

    companion object {
        private val instance = FirebaseStorage()

        @JvmStatic
        fun getInstance(): FirebaseStorage = instance
    }
}
