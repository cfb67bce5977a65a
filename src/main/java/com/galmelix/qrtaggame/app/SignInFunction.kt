/*
 * Exposes AuthViewModel.signIn as a two-string function by delegating to a bound reference.
 */
package com.galmelix.qrtaggame.app

import com.galmelix.qrtaggame.auth.AuthViewModel

internal class SignInFunction(
    authViewModel: AuthViewModel
) : (String, String) -> Unit by authViewModel::signIn
