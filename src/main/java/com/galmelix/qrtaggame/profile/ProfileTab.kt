/*
 * Enumerates five tabs, each holding the string resource for its label, with ordinals following
 * declaration order.
 */
package com.galmelix.qrtaggame.profile

import androidx.annotation.StringRes
import com.galmelix.qrtaggame.R

internal enum class ProfileTab(@param:StringRes val labelResId: Int) {
    Profile(R.string.copy_profile_tab_profile),
    Stats(R.string.copy_profile_tab_stats),
    Trophies(R.string.copy_profile_tab_trophies),
    Entitlements(R.string.copy_profile_tab_entitlements),
    Redeem(R.string.copy_profile_tab_redeem),
}
