package com.galmelix.qrtaggame.app

import com.galmelix.qrtaggame.host.AndroidHostViewModel

// Forwards the objective issue id to the view model's decline handler.
internal class DeclineInaccessibleObjectiveIssueFunction(
    hostViewModel: AndroidHostViewModel
) : (String) -> Unit by hostViewModel::declineInaccessibleObjectiveIssue
