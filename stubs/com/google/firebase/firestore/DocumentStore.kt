// In-memory stand-in for Cloud Firestore (firebase-firestore is not served): the process-wide
// document store behind FirebaseFirestore, with its writes, field transforms and snapshot listeners.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Documents by path ("servers/s1/players/p1") mapped to their fields. Stored values are normalized
 * copies (Long for integral numbers, Double for fractional ones, Timestamp for dates, new maps and
 * lists) and a stored map is never changed in place: every write stores new maps, so a caller's
 * later mutation cannot leak in and snapshots can compare values safely.
 *
 * Listeners are called synchronously on the writing thread, after the write is stored and outside
 * the store's lock. Each listener is told only when what it watches has changed since its last
 * call, and it always gets the current state, so nested or concurrent writes never hand it an
 * older state after a newer one.
 */
internal class DocumentStore {
    private val documents = HashMap<String, Map<String, Any?>>()
    // Bumped on every write of a path (deletes too), so a transaction can tell if what it read
    // has changed before it commits.
    private val versions = HashMap<String, Long>()
    private var lastVersion = 0L
    private val registrations = CopyOnWriteArrayList<Registration<*>>()
    private val deliveryLock = Any()

    fun read(path: String): Map<String, Any?>? = synchronized(this) { documents[path] }

    fun readWithVersion(path: String): Pair<Map<String, Any?>?, Long> =
        synchronized(this) { documents[path] to (versions[path] ?: 0L) }

    /** The documents directly inside [collectionPath], as (id, fields) pairs. */
    fun collection(collectionPath: String): List<Pair<String, Map<String, Any?>>> = synchronized(this) {
        documents.filterKeys { it.substringBeforeLast('/', "") == collectionPath }
            .map { (path, fields) -> path.substringAfterLast('/') to fields }
    }

    /**
     * Applies [writes] in order as one atomic change and tells the listeners. With [readVersions]
     * (a transaction's reads) nothing is written and false is returned when any of those documents
     * has changed since it was read. A write that fails (an update of a missing document) throws,
     * and then nothing is written.
     */
    fun commit(writes: List<DocumentWrite>, readVersions: Map<String, Long> = emptyMap()): Boolean {
        synchronized(this) {
            if (readVersions.any { (path, version) -> (versions[path] ?: 0L) != version }) return false
            val now = Timestamp.now()
            val staged = LinkedHashMap<String, Map<String, Any?>?>()
            for (write in writes) {
                val current = if (write.path in staged) staged[write.path] else documents[write.path]
                staged[write.path] = write.apply(current, now)
            }
            for ((path, fields) in staged) {
                if (fields == null) documents.remove(path) else documents[path] = fields
                versions[path] = ++lastVersion
            }
        }
        notifyListeners()
        return true
    }

    /** One non-transactional write as a finished Task; an update of a missing document fails it. */
    fun write(write: DocumentWrite): Task<Void?> {
        try {
            commit(listOf(write))
        } catch (error: FirebaseFirestoreException) {
            return Tasks.forException(error)
        }
        return Tasks.forResult(null)
    }

    /**
     * Registers a listener that gets [state] (read under the store's lock) now and after every
     * change of it; [deliver] is handed the new state and the one delivered before (null at first).
     */
    fun <T> listen(state: () -> T, deliver: (T, T?) -> Unit): ListenerRegistration {
        val registration = Registration(state, deliver)
        synchronized(deliveryLock) {
            registrations.add(registration)
            registration.refresh()
        }
        return registration
    }

    private fun notifyListeners() {
        synchronized(deliveryLock) { registrations.forEach { it.refresh() } }
    }

    private inner class Registration<T>(
        private val state: () -> T,
        private val deliver: (T, T?) -> Unit,
    ) : ListenerRegistration {
        @Volatile private var active = true
        private var delivered: T? = null
        private var hasDelivered = false

        fun refresh() {
            if (!active) return
            val current = synchronized(this@DocumentStore) { state() }
            if (hasDelivered && current == delivered) return
            val previous = delivered
            delivered = current
            hasDelivered = true
            deliver(current, previous)
        }

        override fun remove() {
            active = false
            registrations.remove(this)
        }
    }
}

/** One change of one document: [apply] turns its current fields (null: missing) into the new ones. */
internal class DocumentWrite(
    val path: String,
    val apply: (current: Map<String, Any?>?, now: Timestamp) -> Map<String, Any?>?,
) {
    companion object {
        fun set(path: String, data: Map<String, Any?>, options: SetOptions) = DocumentWrite(path) { current, now ->
            setFields(if (options.merge) current else null, data, now, options.merge)
        }

        /** Keys are field paths: "a.b" changes b inside the map a, and a map value replaces the field whole. */
        fun update(path: String, data: Map<String, Any?>) = DocumentWrite(path) { current, now ->
            if (current == null) {
                throw FirebaseFirestoreException("No document to update: $path", FirebaseFirestoreException.Code.NOT_FOUND)
            }
            val fields = LinkedHashMap(current)
            data.forEach { (fieldPath, value) -> updateField(fields, fieldPath.split('.'), value, now) }
            fields
        }

        fun delete(path: String) = DocumentWrite(path) { _, _ -> null }
    }
}

private fun setFields(base: Map<*, *>?, changes: Map<*, *>, now: Timestamp, merge: Boolean): Map<String, Any?> {
    val fields = LinkedHashMap<String, Any?>()
    base?.forEach { (key, value) -> fields[key.toString()] = value }
    for ((key, value) in changes) {
        val name = key.toString()
        if (value is FieldValue.Delete) fields.remove(name) else fields[name] = resolveValue(value, fields[name], now, merge)
    }
    return fields
}

private fun updateField(fields: MutableMap<String, Any?>, fieldPath: List<String>, value: Any?, now: Timestamp) {
    val name = fieldPath.first()
    if (fieldPath.size == 1) {
        if (value is FieldValue.Delete) fields.remove(name) else fields[name] = resolveValue(value, fields[name], now, merge = false)
        return
    }
    @Suppress("UNCHECKED_CAST")
    val child = LinkedHashMap((fields[name] as? Map<String, Any?>).orEmpty())
    updateField(child, fieldPath.drop(1), value, now)
    fields[name] = child
}

/** The value to store for [value] written over [current]; with [merge] a map is merged into the current one. */
private fun resolveValue(value: Any?, current: Any?, now: Timestamp, merge: Boolean): Any? = when (value) {
    is FieldValue.ServerTimestamp -> now
    is FieldValue.Increment -> {
        val operand = value.operand
        if (current is Long && operand is Long) current + operand
        else if (current is Number) current.toDouble() + operand.toDouble()
        else operand
    }
    is FieldValue.ArrayUnion -> {
        val list = (current as? List<*>).orEmpty().toMutableList()
        value.elements.forEach { element -> if (list.none { valuesEqual(it, element) }) list.add(element) }
        list
    }
    is Map<*, *> -> setFields(if (merge) current as? Map<*, *> else null, value, now, merge)
    else -> normalizeValue(value)
}

/**
 * A stored copy of [value]: integral numbers become Long, Float becomes Double, Date becomes
 * Timestamp, maps (with string keys) and lists are copied deeply. It also makes the copies that
 * snapshots hand out.
 */
internal fun normalizeValue(value: Any?): Any? = when (value) {
    is Int -> value.toLong()
    is Short -> value.toLong()
    is Byte -> value.toLong()
    is Float -> value.toDouble()
    is Date -> Timestamp(value)
    is Map<*, *> -> value.entries.associateTo(LinkedHashMap()) { (key, item) -> key.toString() to normalizeValue(item) }
    is Collection<*> -> value.map(::normalizeValue)
    is Array<*> -> value.map(::normalizeValue)
    else -> value
}

/** Numbers compare by value (1 equals 1.0), as Firestore compares them. */
internal fun valuesEqual(left: Any?, right: Any?): Boolean =
    if (left is Number && right is Number) compareNumbers(left, right) == 0 else left == right

private fun compareNumbers(left: Number, right: Number): Int =
    if (left is Long && right is Long) left.compareTo(right) else left.toDouble().compareTo(right.toDouble())

/** Firestore's order across types (null, booleans, numbers, timestamps, strings, others), then by value. */
internal fun compareFieldValues(left: Any?, right: Any?): Int {
    val byType = typeRank(left).compareTo(typeRank(right))
    if (byType != 0) return byType
    return when (left) {
        is Boolean -> left.compareTo(right as Boolean)
        is Number -> compareNumbers(left, right as Number)
        is Timestamp -> left.compareTo(right as Timestamp)
        is String -> left.compareTo(right as String)
        else -> 0
    }
}

private fun typeRank(value: Any?): Int = when (value) {
    null -> 0
    is Boolean -> 1
    is Number -> 2
    is Timestamp -> 3
    is String -> 4
    else -> 5
}

/** Marks a field that a document does not have, as distinct from one that holds null. */
internal object MissingField

/** The value at a dotted [fieldPath] inside [fields], or [MissingField]. */
internal fun fieldAt(fields: Map<String, Any?>, fieldPath: String): Any? {
    var value: Any? = fields
    for (name in fieldPath.split('.')) {
        val map = value as? Map<*, *> ?: return MissingField
        if (!map.containsKey(name)) return MissingField
        value = map[name]
    }
    return value
}
