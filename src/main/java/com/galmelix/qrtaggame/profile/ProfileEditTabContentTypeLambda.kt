/*
 * Adapts a per-item content-type function into a lookup by index over a fixed item list.
 */
package com.galmelix.qrtaggame.profile

internal class ProfileEditTabContentTypeLambda(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
