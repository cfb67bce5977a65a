// In-memory stand-in for Cloud Firestore (firebase-firestore is not served): a collection of the
// in-memory store, also a query over all its documents.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.security.SecureRandom

class CollectionReference internal constructor(firestore: FirebaseFirestore, val path: String) : Query(firestore, path) {
    val id: String get() = path.substringAfterLast('/')

    /** A new document with a generated 20-character id; nothing is written yet. */
    fun document(): DocumentReference =
        document(String(CharArray(AUTO_ID_LENGTH) { AUTO_ID_CHARACTERS[random.nextInt(AUTO_ID_CHARACTERS.length)] }))

    fun document(documentPath: String): DocumentReference = DocumentReference(firestore, "$path/${documentPath.trim('/')}")

    /** Writes [data] to a new document with a generated id. */
    fun add(data: Map<String, Any?>): Task<DocumentReference> {
        val document = document()
        document.set(data)
        return Tasks.forResult(document)
    }

    private companion object {
        const val AUTO_ID_LENGTH = 20
        const val AUTO_ID_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        val random = SecureRandom()
    }
}
