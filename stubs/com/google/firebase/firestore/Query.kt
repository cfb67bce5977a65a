// In-memory stand-in for Cloud Firestore (firebase-firestore is not served): a query over one
// collection, run against the store on get() and on every change for a listener.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/**
 * Each call returns a new query with one more condition. orderBy leaves out documents that lack
 * the field; documents that tie (and all of them without orderBy) follow their ids, in the
 * direction of the last orderBy.
 */
open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val collectionPath: String,
    private val filters: List<Pair<String, Any?>> = emptyList(),
    private val orders: List<Pair<String, Direction>> = emptyList(),
    private val limit: Long? = null,
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun whereEqualTo(field: String, value: Any?): Query =
        Query(firestore, collectionPath, filters + (field to normalizeValue(value)), orders, limit)

    fun orderBy(field: String, direction: Direction = Direction.ASCENDING): Query =
        Query(firestore, collectionPath, filters, orders + (field to direction), limit)

    fun limit(limit: Long): Query = Query(firestore, collectionPath, filters, orders, limit)

    fun get(): Task<QuerySnapshot> = Tasks.forResult(snapshot(matches(), null))

    /** Calls [listener] now and after every write that changes the matching documents or their order. */
    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        firestore.store.listen(::matches) { current, previous -> listener.onEvent(snapshot(current, previous), null) }

    /** The matching documents as (id, fields) pairs, in order. */
    private fun matches(): List<Pair<String, Map<String, Any?>>> {
        val byId = Comparator<Pair<String, Map<String, Any?>>> { left, right -> left.first.compareTo(right.first) }
        val comparator = orders.foldRight(
            if (orders.lastOrNull()?.second == Direction.DESCENDING) byId.reversed() else byId,
        ) { (field, direction), next ->
            Comparator { left, right ->
                val order = compareFieldValues(fieldAt(left.second, field), fieldAt(right.second, field))
                val directed = if (direction == Direction.DESCENDING) -order else order
                if (directed != 0) directed else next.compare(left, right)
            }
        }
        val matching = firestore.store.collection(collectionPath)
            .filter { (_, fields) ->
                filters.all { (field, value) -> fieldAt(fields, field).let { it !== MissingField && valuesEqual(it, value) } } &&
                    orders.all { (field, _) -> fieldAt(fields, field) !== MissingField }
            }
            .sortedWith(comparator)
        return if (limit == null) matching else matching.take(limit.toInt())
    }

    private fun snapshot(
        current: List<Pair<String, Map<String, Any?>>>,
        previous: List<Pair<String, Map<String, Any?>>>?,
    ): QuerySnapshot {
        val before = previous.orEmpty().toMap()
        val currentIds = current.map { it.first }.toSet()
        val changes = current.filter { (id, fields) -> before[id] != fields }
            .map { (id, fields) -> DocumentChange(if (id in before) DocumentChange.Type.MODIFIED else DocumentChange.Type.ADDED, DocumentSnapshot(id, fields)) } +
            previous.orEmpty().filter { it.first !in currentIds }
                .map { (id, fields) -> DocumentChange(DocumentChange.Type.REMOVED, DocumentSnapshot(id, fields)) }
        return QuerySnapshot(current.map { (id, fields) -> DocumentSnapshot(id, fields) }, changes)
    }
}
