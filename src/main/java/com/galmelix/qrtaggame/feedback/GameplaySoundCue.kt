/*
 * Lists the sound cues the controller plays, each loaded from one raw sample.
 */
package com.galmelix.qrtaggame.feedback

enum class GameplaySoundCue {
    CountdownTick,
    GameStart,
    GhostAttack,
    PlayerTagged,
    TrapLoop,
    TeamScore,
    OpponentScore,
    ObjectivePickup,
    ObjectiveComplete,
    WarningPulse,
    Shield,
}
