/*
 * Function value passing an inaccessible-objective issue id to the host view model's decline call.
 */
package com.galmelix.qrtaggame.app

import com.galmelix.qrtaggame.host.AndroidHostViewModel

private class InaccessibleObjectiveDecliner(
    private val androidHostViewModel: AndroidHostViewModel
) : (String) -> Unit {
    override fun invoke(issueId: String) {
        androidHostViewModel.declineInaccessibleObjectiveIssue(issueId)
    }
}
