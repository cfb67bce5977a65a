// Stand-in for Cloud Functions for Firebase (firebase-functions is not served): a server function
// by name, answered locally; the returned Tasks are already complete.
package com.google.firebase.functions

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class HttpsCallableReference internal constructor(private val name: String) {
    /**
     * verifyGooglePlayPurchase answers that the purchase is not verified, with the product of the
     * request; any other function fails with NOT_FOUND.
     */
    fun call(data: Any?): Task<HttpsCallableResult> = when (name) {
        "verifyGooglePlayPurchase" -> {
            val request = data as? Map<*, *> ?: emptyMap<Any?, Any?>()
            Tasks.forResult(
                HttpsCallableResult(
                    mapOf(
                        "ok" to false,
                        "status" to "not_verified",
                        "productId" to request["productId"],
                        "productType" to request["productType"],
                        "message" to "The purchase could not be verified.",
                    ),
                ),
            )
        }
        else -> Tasks.forException(FirebaseFunctionsException("Function $name not found.", FirebaseFunctionsException.Code.NOT_FOUND))
    }
}
