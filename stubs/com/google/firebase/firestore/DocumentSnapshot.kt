// In-memory stand-in for Cloud Firestore (firebase-firestore is not served): one document as it was
// when read.
package com.google.firebase.firestore

import com.google.firebase.Timestamp

/**
 * Holds its own copy of the fields, so later writes do not change it. Field names may be dotted
 * paths into maps ("a.b"). A typed getter returns null for a missing or null field and throws when
 * the field holds another type; getLong and getDouble take any number.
 */
class DocumentSnapshot internal constructor(val id: String, fields: Map<String, Any?>?) {
    @Suppress("UNCHECKED_CAST")
    private val fields = fields?.let { normalizeValue(it) as Map<String, Any?> }

    val metadata = SnapshotMetadata()

    /** A copy of all fields, or null when the document does not exist. */
    @Suppress("UNCHECKED_CAST")
    val data: Map<String, Any?>?
        get() = fields?.let { normalizeValue(it) as Map<String, Any?> }

    fun exists(): Boolean = fields != null

    fun get(field: String): Any? {
        val value = fields?.let { fieldAt(it, field) }
        return if (value === MissingField) null else normalizeValue(value)
    }

    fun getString(field: String): String? = typed(field)

    fun getBoolean(field: String): Boolean? = typed(field)

    fun getLong(field: String): Long? = typed<Number>(field)?.toLong()

    fun getDouble(field: String): Double? = typed<Number>(field)?.toDouble()

    fun getTimestamp(field: String): Timestamp? = typed(field)

    private inline fun <reified T> typed(field: String): T? {
        val value = get(field) ?: return null
        return value as? T ?: throw RuntimeException("Field '$field' is not a ${T::class.java.name}")
    }
}
