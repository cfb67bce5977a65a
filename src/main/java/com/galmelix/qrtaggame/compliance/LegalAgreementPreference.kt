/*
 * Stores and checks the user's acceptance of the legal terms in private SharedPreferences. accept
 * writes the current version tag, and isAccepted compares the stored value against it, so changing
 * the tag makes every earlier acceptance read as not accepted.
 */
package com.galmelix.qrtaggame.compliance

import android.content.Context

private const val AcceptedLegalVersion = "2026-07-phase39c2b"

private const val LegalAgreementPrefs = "oyd_legal_agreement"

internal object LegalAgreementPreference {
    fun isAccepted(context: Context): Boolean {
        val preferences = context.getSharedPreferences(LegalAgreementPrefs, Context.MODE_PRIVATE)

        return preferences.getString("acceptedLegalVersion", "").orEmpty() == AcceptedLegalVersion
    }

    fun accept(context: Context) {
        context.getSharedPreferences(LegalAgreementPrefs, Context.MODE_PRIVATE)
            .edit()
            .putString("acceptedLegalVersion", AcceptedLegalVersion)
            .putLong("acceptedLegalAtMillis", System.currentTimeMillis())
            .apply()
    }
}
