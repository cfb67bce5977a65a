/*
 * Trophy key function that returns null for every item it receives.
 */
package com.galmelix.qrtaggame.profile

internal object ProfileTrophiesDefaultKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
