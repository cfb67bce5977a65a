// Stand-in for Cloud Storage for Firebase (firebase-storage is not served): the content type and
// custom metadata stored with an upload.
package com.google.firebase.storage

class StorageMetadata private constructor(
    internal val contentType: String?,
    internal val customMetadata: Map<String, String>,
) {
    class Builder {
        private var contentType: String? = null
        private val customMetadata = LinkedHashMap<String, String>()

        fun setContentType(contentType: String?): Builder = apply { this.contentType = contentType }

        fun setCustomMetadata(key: String, value: String): Builder = apply { customMetadata[key] = value }

        fun build(): StorageMetadata = StorageMetadata(contentType, LinkedHashMap(customMetadata))
    }
}
