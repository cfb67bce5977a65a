package com.galmelix.qrtaggame.auth

import com.google.firebase.auth.FirebaseUser

/**
 * A null user means signed out. The error is the last failed request's message and stays null
 * while nothing has failed, so the login form shows no error card.
 */
data class AuthUiState(
    val user: FirebaseUser? = null,
    val loading: Boolean = false,
    val error: String? = null
)
