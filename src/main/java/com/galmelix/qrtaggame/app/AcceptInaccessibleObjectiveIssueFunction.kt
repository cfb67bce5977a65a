package com.galmelix.qrtaggame.app

import com.galmelix.qrtaggame.host.AndroidHostViewModel

// Forwards the objective issue id to the view model's accept handler.
internal class AcceptInaccessibleObjectiveIssueFunction(
    hostViewModel: AndroidHostViewModel
) : (String) -> Unit by hostViewModel::acceptInaccessibleObjectiveIssue
