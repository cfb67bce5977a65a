/*
 * Exposes AuthViewModel.createAccount as a two-string function by delegating to a bound reference.
 */
package com.galmelix.qrtaggame.app

import com.galmelix.qrtaggame.auth.AuthViewModel

internal class CreateAccountFunction(
    authViewModel: AuthViewModel
) : (String, String) -> Unit by authViewModel::createAccount
