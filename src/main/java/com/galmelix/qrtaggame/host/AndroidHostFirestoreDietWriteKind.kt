/*
 * Names three kinds of Firestore write: scoreboard, objective and location.
 */
package com.galmelix.qrtaggame.host

internal enum class AndroidHostFirestoreDietWriteKind {
    Scoreboard,
    Objective,
    Location,
}
