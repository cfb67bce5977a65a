/*
 * Lists three play-zone drag states: None, Move and Resize.
 */
package com.galmelix.qrtaggame.host

enum class PlayZoneDragMode {
    None,
    Move,
    Resize
}
