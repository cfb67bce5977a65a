// Stand-in for Cloud Storage for Firebase (firebase-storage is not served): a path in the
// in-memory bucket.
package com.google.firebase.storage

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class StorageReference internal constructor(private val storage: FirebaseStorage, private val path: String) {
    /** The reference at [pathString] below this one ("a/b" too). */
    fun child(pathString: String): StorageReference =
        StorageReference(storage, listOf(path, pathString.trim('/')).filter(String::isNotEmpty).joinToString("/"))

    /** Stores a copy of [bytes] with [metadata] at this path, replacing what was there; answers with the metadata. */
    fun putBytes(bytes: ByteArray, metadata: StorageMetadata): Task<StorageMetadata> {
        synchronized(storage.objects) { storage.objects[path] = FirebaseStorage.StoredObject(bytes.copyOf(), metadata) }
        return Tasks.forResult(metadata)
    }
}
