package com.galmelix.qrtaggame.host

/**
 * Yields zombies from the 3×3 block of cells around (cellX, cellY); masking keeps a negative y out
 * of the x bits.
 */
private fun nearbyZombies(
    cellX: Int,
    cellY: Int,
    spatialIndex: Map<Long, List<AndroidHostZombieExtractionEngine.MutableZombie>>,
): Sequence<AndroidHostZombieExtractionEngine.MutableZombie> = sequence {
    for (dx in -1..1) {
        for (dy in -1..1) {
            // Cell key: x in the high 32 bits, y in the low 32 bits.
            val key = ((cellX + dx).toLong() shl 32) xor ((cellY + dy).toLong() and 0xffffffffL)
            spatialIndex[key].orEmpty().forEach { yield(it) }
        }
    }
}
