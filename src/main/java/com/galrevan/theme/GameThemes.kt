/*
 * Defines a fixed catalog of GameTheme instances and resolves a theme id to one of them. Each
 * theme is built from two strings and sixteen colors passed by position, and is held as a property
 * of a singleton object. The themes are collected into a private list that get scans in
 * declaration order, returning Default when nothing matches, so callers that store a theme id can
 * pass it back without handling a missing theme. Every color is an ARGB Long: in every theme the
 * third and last colors are translucent and the other fourteen are opaque (0xFF alpha).
 */
package com.galrevan.theme

import androidx.compose.ui.graphics.Color

/**
 * Kotlin initializes an object's properties in declaration order, so each theme val must stay
 * above allThemes; one declared below it would still be null when the list is built.
 */
object GameThemes {
    /**
     * Default is both get's fallback and LocalGameTheme's initial value, so changing it also
     * affects composables with no theme provided and lookups with an unrecognized id. Its third
     * color has alpha 0xEE, which is 238/255, about 93% opaque; its last has alpha 0x55, which is
     * 85/255, about 33%.
     */
    val Default = GameTheme(
        "default",
        "Default Wasteland",
        Color(0xFF15100C),
        Color(0xFF2B1A10),
        Color(0xEE140E0A),
        Color(0xFF9D6B34),
        Color(0xFFC8792F),
        Color(0xFF8E4F21),
        Color(0xFF4D3A2A),
        Color(0xFF9D2F2F),
        Color(0xFF4CAF50),
        Color(0xFFFFBD62),
        Color(0xFFF5EADB),
        Color(0xFFCDB99F),
        Color(0xFF62B7FF),
        Color(0xFFE05A3B),
        Color(0xFFFFBD62),
        Color(0x55FFBD62),
    )

    /**
     * Several colors repeat within this theme: 0xFF2FB3 is the fourth, fifth and fourteenth
     * argument, and 0x00D9FF is the seventh and thirteenth. Editing one hue may therefore mean
     * updating every matching argument.
     */
    val Neon80s = GameTheme(
        "neon-80s",
        "80s Neon Arcade",
        Color(0xFF110022),
        Color(0xFF05000D),
        Color(0xEE16002C),
        Color(0xFFFF2FB3),
        Color(0xFFFF2FB3),
        Color(0xFF9D1778),
        Color(0xFF00D9FF),
        Color(0xFFFF305A),
        Color(0xFF38FF8B),
        Color(0xFFFFF05A),
        Color(0xFFFFF6FF),
        Color(0xFFC89BFF),
        Color(0xFF00D9FF),
        Color(0xFFFF2FB3),
        Color(0xFFFFF05A),
        Color(0x5500D9FF),
    )

    val ZombieTag = GameTheme(
        "zombie-tag",
        "Zombie Tag",
        Color(0xFF100F0D),
        Color(0xFF090909),
        Color(0xEE241A16),
        Color(0xFF741717),
        Color(0xFF8F1418),
        Color(0xFF4A0B0D),
        Color(0xFF7FA24F),
        Color(0xFFC1282D),
        Color(0xFF7FA24F),
        Color(0xFFC58B41),
        Color(0xFFE4DDD0),
        Color(0xFFA99F91),
        Color(0xFF7FA24F),
        Color(0xFFC1282D),
        Color(0xFFBFA46B),
        Color(0x557FA24F),
    )

    val TacticalCamo = GameTheme(
        "tactical-camo",
        "Tactical Camo",
        Color(0xFF161A15),
        Color(0xFF0D0F0D),
        Color(0xEE292F26),
        Color(0xFF657048),
        Color(0xFF6C7C4E),
        Color(0xFF47553A),
        Color(0xFFA49670),
        Color(0xFF8D3D36),
        Color(0xFFB8C98C),
        Color(0xFFD0C3A0),
        Color(0xFFE4E0D1),
        Color(0xFFA7A390),
        Color(0xFFB8C98C),
        Color(0xFF8D3D36),
        Color(0xFFD0C3A0),
        Color(0x55B8C98C),
    )

    val TronSciFi = GameTheme(
        "tron-sci-fi",
        "Bright Sci-Fi / Tron",
        Color(0xFF07101E),
        Color(0xFF03060C),
        Color(0xEE08121F),
        Color(0xFF39E7FF),
        Color(0xFF39E7FF),
        Color(0xFF1AB3D7),
        Color(0xFFFF56D8),
        Color(0xFFFF647E),
        Color(0xFF67FFCF),
        Color(0xFFFFD96B),
        Color(0xFFDFF8FF),
        Color(0xFF90B8D0),
        Color(0xFF39E7FF),
        Color(0xFFFF56D8),
        Color(0xFF67FFCF),
        Color(0x5539E7FF),
    )

    val CandyApocalypse = GameTheme(
        "candy-apocalypse",
        "Candy Apocalypse",
        Color(0xFF34113F),
        Color(0xFF1A1030),
        Color(0xEE5C1B5F),
        Color(0xFFFFA1D6),
        Color(0xFFFF74C3),
        Color(0xFF9546C9),
        Color(0xFF61EBFF),
        Color(0xFFFF5B91),
        Color(0xFFC4FF50),
        Color(0xFFFFD166),
        Color(0xFFFFF7FF),
        Color(0xFFFFD9F5),
        Color(0xFF61EBFF),
        Color(0xFFFF5B91),
        Color(0xFFC4FF50),
        Color(0x5561EBFF),
    )

    val LaserTagArena = GameTheme(
        "laser-tag-arena",
        "Laser Tag Arena",
        Color(0xFF0B0716),
        Color(0xFF07070E),
        Color(0xEE181030),
        Color(0xFF00FFFF),
        Color(0xFF00FFFF),
        Color(0xFF3F99FF),
        Color(0xFFFF2B7A),
        Color(0xFFFF5A7E),
        Color(0xFF88FF4C),
        Color(0xFFFFD75B),
        Color(0xFFEFF7FF),
        Color(0xFFB5C8FF),
        Color(0xFF00FFFF),
        Color(0xFFFF2B7A),
        Color(0xFF88FF4C),
        Color(0x5500FFFF),
    )

    /**
     * Unlike the other themes, the third color here uses alpha 0xDD (221/255, about 87%) rather
     * than 0xEE. Its first two colors are light and its thirteenth is dark, the reverse of most
     * themes in this object.
     */
    val CartoonChaos = GameTheme(
        "cartoon-chaos",
        "Saturday Morning Cartoon",
        Color(0xFF7CE7FF),
        Color(0xFFFFE270),
        Color(0xDDFFFFFF),
        Color(0xFF201B43),
        Color(0xFFFFB84A),
        Color(0xFFFF8A24),
        Color(0xFF4DBFFF),
        Color(0xFFFF5B7E),
        Color(0xFF53E36D),
        Color(0xFFFFF06A),
        Color(0xFF1F1740),
        Color(0xFF4F4780),
        Color(0xFF4DBFFF),
        Color(0xFFFF5599),
        Color(0xFFFFF06A),
        Color(0x554DBFFF),
    )

    val ToxicSlimeLab = GameTheme(
        "toxic-slime-lab",
        "Toxic Slime Lab",
        Color(0xFF243400),
        Color(0xFF071108),
        Color(0xEE213009),
        Color(0xFFB6FF00),
        Color(0xFFD4FF00),
        Color(0xFF4FDC54),
        Color(0xFF00FFBF),
        Color(0xFFFF923F),
        Color(0xFFD4FF00),
        Color(0xFFFFBF42),
        Color(0xFFF8FFE0),
        Color(0xFFC3DF95),
        Color(0xFF00FFBF),
        Color(0xFFFF923F),
        Color(0xFFD4FF00),
        Color(0x55D4FF00),
    )

    val RetroArcade = GameTheme(
        "retro-arcade",
        "Retro Arcade Cabinet",
        Color(0xFF1B0F2D),
        Color(0xFF0A0714),
        Color(0xEE261442),
        Color(0xFF00FFF7),
        Color(0xFFFF0099),
        Color(0xFF6D37D6),
        Color(0xFF00FFF7),
        Color(0xFFFF796C),
        Color(0xFF87FF42),
        Color(0xFFFFD53B),
        Color(0xFFECF8FF),
        Color(0xFFB8D5E8),
        Color(0xFF00FFF7),
        Color(0xFFFF0099),
        Color(0xFFFFD53B),
        Color(0x5500FFF7),
    )

    /**
     * Like CartoonChaos, this theme pairs light first and second colors with a dark thirteenth
     * color, so these two are the only entries with that inverted arrangement.
     */
    val SuperheroCity = GameTheme(
        "superhero-city",
        "Superhero City",
        Color(0xFF83CCFF),
        Color(0xFFF2F7FF),
        Color(0xEEFFFFFF),
        Color(0xFF11224C),
        Color(0xFFFF5A4F),
        Color(0xFFD91D43),
        Color(0xFF57B8FF),
        Color(0xFFFF5369),
        Color(0xFF23CE68),
        Color(0xFFFFD84F),
        Color(0xFF12224C),
        Color(0xFF4F6397),
        Color(0xFF1B66E4),
        Color(0xFFD91D43),
        Color(0xFFFFD84F),
        Color(0x5557B8FF),
    )

    /**
     * The color 0xFFD97A is repeated as the fourth, fifth, tenth and fifteenth argument here.
     */
    val PirateTreasure = GameTheme(
        "pirate-treasure",
        "Pirate Treasure Map",
        Color(0xFF015E73),
        Color(0xFF0A2F3B),
        Color(0xEE3F2515),
        Color(0xFFFFD97A),
        Color(0xFFFFD97A),
        Color(0xFFCD8B2C),
        Color(0xFF38E5FF),
        Color(0xFFFF775F),
        Color(0xFF90FF7C),
        Color(0xFFFFD97A),
        Color(0xFFFFF6DD),
        Color(0xFFDCCDA4),
        Color(0xFF38E5FF),
        Color(0xFFFF775F),
        Color(0xFFFFD97A),
        Color(0x5538E5FF),
    )

    val AlienInvasion = GameTheme(
        "alien-invasion",
        "Alien Invasion",
        Color(0xFF141336),
        Color(0xFF070711),
        Color(0xEE181743),
        Color(0xFF80FFB2),
        Color(0xFF80FFB2),
        Color(0xFF28C4A2),
        Color(0xFFAE55FF),
        Color(0xFFFF7EA1),
        Color(0xFFBBFF62),
        Color(0xFFFFDC68),
        Color(0xFFF2FFFB),
        Color(0xFFB8E8DE),
        Color(0xFF80FFB2),
        Color(0xFFAE55FF),
        Color(0xFFBBFF62),
        Color(0x5580FFB2),
    )

    /**
     * Haunted is the only theme that passes four extra trailing arguments, a Boolean and three
     * strings. The other themes omit them, so GameTheme must accept both argument counts.
     */
    val Haunted = GameTheme(
        "haunted",
        "Haunted",
        Color(0xFF111016),
        Color(0xFF050507),
        Color(0xEE1A1820),
        Color(0xFF6F607F),
        Color(0xFF8E63C7),
        Color(0xFF3A244F),
        Color(0xFFC9C2D7),
        Color(0xFF9E4A64),
        Color(0xFFAFC8B1),
        Color(0xFFD9D0AE),
        Color(0xFFF0EDF4),
        Color(0xFFB9B1C3),
        Color(0xFFC8C6D6),
        Color(0xFF9E4A64),
        Color(0xFFCDB7E8),
        Color(0x558E63C7),
        true,
        "theme_haunted",
        "haunted",
        "haunted_ghost",
    )

    /**
     * Order matters because firstOrNull returns the earliest match: if two themes ever share an
     * id, the earlier one wins. A theme left out of this list can never be returned by get, even
     * though it is still reachable as a property.
     */
    private val allThemes = listOf(
        Default,
        Neon80s,
        ZombieTag,
        TacticalCamo,
        TronSciFi,
        CandyApocalypse,
        LaserTagArena,
        CartoonChaos,
        ToxicSlimeLab,
        RetroArcade,
        SuperheroCity,
        PirateTreasure,
        AlienInvasion,
        Haunted,
    )

    /** Looks up a theme by id, falling back to [Default] for unknown ids. */
    fun get(themeId: String?): GameTheme = allThemes.firstOrNull { it.id == themeId } ?: Default
}
