/*
 * A content-type function that ignores its argument and returns null for every item.
 */
package com.galmelix.qrtaggame.profile

object NoContentTypeAlt : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
