// In-memory stand-in for Cloud Firestore (firebase-firestore is not served): a document of the
// in-memory store, read and written at once; the returned Tasks are already complete.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class DocumentReference internal constructor(internal val firestore: FirebaseFirestore, val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(collectionPath: String): CollectionReference =
        CollectionReference(firestore, "$path/${collectionPath.trim('/')}")

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(id, firestore.store.read(path)))

    /** Replaces the document with [data], or with [options] merge() changes only the fields in it. */
    fun set(data: Map<String, Any?>, options: SetOptions = SetOptions.OVERWRITE): Task<Void?> =
        firestore.store.write(DocumentWrite.set(path, data, options))

    /** Changes the given fields (keys may be dotted paths); fails with NOT_FOUND when the document does not exist. */
    fun update(data: Map<String, Any?>): Task<Void?> = firestore.store.write(DocumentWrite.update(path, data))

    fun update(field: String, value: Any?, vararg moreFieldsAndValues: Any?): Task<Void?> =
        update(
            linkedMapOf(field to value) +
                moreFieldsAndValues.toList().chunked(2).associate { (name, item) -> name.toString() to item },
        )

    fun delete(): Task<Void?> = firestore.store.write(DocumentWrite.delete(path))

    /** Calls [listener] now and after every write that changes this document (a missing one too). */
    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        firestore.store.listen({ firestore.store.read(path) }) { current, _ -> listener.onEvent(DocumentSnapshot(id, current), null) }

    override fun equals(other: Any?): Boolean = other is DocumentReference && other.path == path

    override fun hashCode(): Int = path.hashCode()
}
