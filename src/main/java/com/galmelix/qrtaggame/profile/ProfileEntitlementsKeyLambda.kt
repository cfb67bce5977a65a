/*
 * Resolves entitlement list keys by index by applying the key function to items[index].
 */
package com.galmelix.qrtaggame.profile

internal class ProfileEntitlementsKeyLambda(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
