package com.galmelix.qrtaggame.game

// Orders host-inaccessible report prompts by the time they were received, oldest first.
internal val hostInaccessibleReportPromptReceivedAtComparator =
    Comparator<HostInaccessibleReportPrompt> { first, second ->
        compareValues(first.receivedAtMillis, second.receivedAtMillis)
    }
