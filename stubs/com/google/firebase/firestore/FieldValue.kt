// In-memory stand-in for Cloud Firestore (firebase-firestore is not served): the special values a
// write can hold, applied by the store when it writes.
package com.google.firebase.firestore

/** A value that asks the store to change a field rather than to hold itself. */
sealed class FieldValue {
    internal object Delete : FieldValue()
    internal object ServerTimestamp : FieldValue()
    internal class Increment(val operand: Number) : FieldValue()
    internal class ArrayUnion(val elements: List<Any?>) : FieldValue()

    companion object {
        /** Removes the field (in update and in set with merge). */
        @JvmStatic
        fun delete(): FieldValue = Delete

        /** The time of the write, stored as a Timestamp. */
        @JvmStatic
        fun serverTimestamp(): FieldValue = ServerTimestamp

        /** Adds to the field's number; a missing or non-number field becomes the operand. */
        @JvmStatic
        fun increment(l: Long): FieldValue = Increment(l)

        @JvmStatic
        fun increment(d: Double): FieldValue = Increment(d)

        /** Appends each element the field's list does not hold yet; a non-list field becomes a new list. */
        @JvmStatic
        fun arrayUnion(vararg elements: Any?): FieldValue = ArrayUnion(elements.map(::normalizeValue))
    }
}
