/*
 * Adapts the host view model's current-session resume call into a no-argument function value.
 */
package com.galmelix.qrtaggame.app

import com.galmelix.qrtaggame.host.AndroidHostViewModel

private class HostSessionResumer(
    private val androidHostViewModel: AndroidHostViewModel
) : () -> Unit {
    override fun invoke() {
        androidHostViewModel.resumeCurrentHostSession()
    }
}
