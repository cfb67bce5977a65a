/*
 * Function value that forwards an inaccessible-objective issue id to the host view model for
 * acceptance.
 */
package com.galmelix.qrtaggame.app

import com.galmelix.qrtaggame.host.AndroidHostViewModel

private class InaccessibleObjectiveAccepter(
    private val androidHostViewModel: AndroidHostViewModel
) : (String) -> Unit {
    override fun invoke(issueId: String) {
        androidHostViewModel.acceptInaccessibleObjectiveIssue(issueId)
    }
}
