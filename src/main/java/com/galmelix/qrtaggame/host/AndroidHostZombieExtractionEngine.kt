package com.galmelix.qrtaggame.host

/**
 * 0.9599310886 rad is 55 degrees.
 */
private const val ZOMBIE_EXTRACTION_ZOMBIE_BYPASS_ANGLE_RADIANS = 0.9599310886

private const val ZOMBIE_EXTRACTION_ZOMBIE_PERSONAL_RADIUS_METERS = 1.5

private const val ZOMBIE_EXTRACTION_ZOMBIE_STEERING_CELL_METERS = 3.0

/**
 * Trickle crates arrive every 20–30 s, 1–2 at a time.
 */
private const val ZOMBIE_EXTRACTION_CRATE_TRICKLE_DELAY_MIN_SECONDS = 20

private const val ZOMBIE_EXTRACTION_CRATE_TRICKLE_DELAY_MAX_SECONDS = 30

private const val ZOMBIE_EXTRACTION_CRATE_TRICKLE_SPAWN_MIN = 1

private const val ZOMBIE_EXTRACTION_CRATE_TRICKLE_SPAWN_MAX = 2
