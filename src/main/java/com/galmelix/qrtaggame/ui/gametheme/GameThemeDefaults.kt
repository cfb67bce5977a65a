/*
 * Defines a fixed set of GameTheme color palettes, one value per visual theme, plus a lookup over
 * them. Each palette uses named arguments, so every color role is set explicitly, and the Haunted
 * entry also sets the entitlement and style fields. The private list decides which palettes exist
 * and in what order. all() exposes that list, and get() resolves a stored theme id to a palette,
 * falling back to the default palette when nothing matches. GameThemeEntitlements relies on get()
 * and on the default id when it decides ownership.
 */
package com.galmelix.qrtaggame.ui.gametheme

import androidx.compose.ui.graphics.Color

object GameThemeDefaults {
    /**
     * This is the fallback palette: get() returns it when no id matches, and
     * GameThemeEntitlements.normalizeThemeId returns its id for null or blank input. Colors use
     * Compose's 0xAARRGGBB layout, so every field is fully opaque except glow, whose 0x55 alpha
     * byte makes it translucent. Here glow reuses the RGB of gold and warningColor.
     */
    val default = GameTheme(
        id = "default",
        displayName = "Default Wasteland",
        primaryColor = Color(0xFFC8792F),
        primaryDarkColor = Color(0xFF8E4F21),
        secondaryColor = Color(0xFF4D3A2A),
        backgroundColor = Color(0xFF15100C),
        surfaceColor = Color(0xFF2B1A10),
        surfaceAlt = Color(0xFF1E1E1E),
        borderColor = Color(0xFF9D6B34),
        textColor = Color(0xFFF5EADB),
        mutedTextColor = Color(0xFFCDB99F),
        safe = Color(0xFF4CAF50),
        warningColor = Color(0xFFFFBD62),
        dangerColor = Color(0xFF9D2F2F),
        info = Color(0xFF62B7FF),
        hostile = Color(0xFFE05A3B),
        gold = Color(0xFFFFBD62),
        glow = Color(0x55FFBD62),
    )

    /**
     * Every id in this object is lowercase and hyphenated, which is the shape normalizeThemeId
     * produces, so a normalized id still matches in get(). In this palette glow repeats the RGB of
     * secondaryColor and info.
     */
    val neon80s = GameTheme(
        id = "neon-80s",
        displayName = "80s Neon Arcade",
        primaryColor = Color(0xFFFF2FB3),
        primaryDarkColor = Color(0xFF9D1778),
        secondaryColor = Color(0xFF00D9FF),
        backgroundColor = Color(0xFF110022),
        surfaceColor = Color(0xFF05000D),
        surfaceAlt = Color(0xFF16002C),
        borderColor = Color(0xFFFF2FB3),
        textColor = Color(0xFFFFF6FF),
        mutedTextColor = Color(0xFFC89BFF),
        safe = Color(0xFF38FF8B),
        warningColor = Color(0xFFFFF05A),
        dangerColor = Color(0xFFFF305A),
        info = Color(0xFF00D9FF),
        hostile = Color(0xFFFF2FB3),
        gold = Color(0xFFFFF05A),
        glow = Color(0x5500D9FF),
    )

    /**
     * Several roles share one value here: secondaryColor, safe and info are the same color, and
     * glow is that color made translucent.
     */
    val zombieTag = GameTheme(
        id = "zombie-tag",
        displayName = "Zombie Tag",
        primaryColor = Color(0xFF8F1418),
        primaryDarkColor = Color(0xFF4A0B0D),
        secondaryColor = Color(0xFF7FA24F),
        backgroundColor = Color(0xFF100F0D),
        surfaceColor = Color(0xFF090909),
        surfaceAlt = Color(0xFF241A16),
        borderColor = Color(0xFF741717),
        textColor = Color(0xFFE4DDD0),
        mutedTextColor = Color(0xFFA99F91),
        safe = Color(0xFF7FA24F),
        warningColor = Color(0xFFC58B41),
        dangerColor = Color(0xFFC1282D),
        info = Color(0xFF7FA24F),
        hostile = Color(0xFFC1282D),
        gold = Color(0xFFBFA46B),
        glow = Color(0x557FA24F),
    )

    /**
     * safe and info share one color, and glow is that color made translucent. dangerColor and
     * hostile share one value, and so do gold and warningColor.
     */
    val tacticalCamo = GameTheme(
        id = "tactical-camo",
        displayName = "Tactical Camo",
        primaryColor = Color(0xFF6C7C4E),
        primaryDarkColor = Color(0xFF47553A),
        secondaryColor = Color(0xFFA49670),
        backgroundColor = Color(0xFF161A15),
        surfaceColor = Color(0xFF0D0F0D),
        surfaceAlt = Color(0xFF292F26),
        borderColor = Color(0xFF657048),
        textColor = Color(0xFFE4E0D1),
        mutedTextColor = Color(0xFFA7A390),
        safe = Color(0xFFB8C98C),
        warningColor = Color(0xFFD0C3A0),
        dangerColor = Color(0xFF8D3D36),
        info = Color(0xFFB8C98C),
        hostile = Color(0xFF8D3D36),
        gold = Color(0xFFD0C3A0),
        glow = Color(0x55B8C98C),
    )

    /**
     * primaryColor, borderColor and info are identical, and glow derives from them. Unlike the
     * default palette, gold here reuses safe rather than warningColor.
     */
    val tronSciFi = GameTheme(
        id = "tron-sci-fi",
        displayName = "Bright Sci-Fi / Tron",
        primaryColor = Color(0xFF39E7FF),
        primaryDarkColor = Color(0xFF1AB3D7),
        secondaryColor = Color(0xFFFF56D8),
        backgroundColor = Color(0xFF07101E),
        surfaceColor = Color(0xFF03060C),
        surfaceAlt = Color(0xFF08121F),
        borderColor = Color(0xFF39E7FF),
        textColor = Color(0xFFDFF8FF),
        mutedTextColor = Color(0xFF90B8D0),
        safe = Color(0xFF67FFCF),
        warningColor = Color(0xFFFFD96B),
        dangerColor = Color(0xFFFF647E),
        info = Color(0xFF39E7FF),
        hostile = Color(0xFFFF56D8),
        gold = Color(0xFF67FFCF),
        glow = Color(0x5539E7FF),
    )

    /**
     * gold matches safe and hostile matches dangerColor. glow takes the RGB of secondaryColor and
     * info.
     */
    val candyApocalypse = GameTheme(
        id = "candy-apocalypse",
        displayName = "Candy Apocalypse",
        primaryColor = Color(0xFFFF74C3),
        primaryDarkColor = Color(0xFF9546C9),
        secondaryColor = Color(0xFF61EBFF),
        backgroundColor = Color(0xFF34113F),
        surfaceColor = Color(0xFF1A1030),
        surfaceAlt = Color(0xFF5C1B5F),
        borderColor = Color(0xFFFFA1D6),
        textColor = Color(0xFFFFF7FF),
        mutedTextColor = Color(0xFFFFD9F5),
        safe = Color(0xFFC4FF50),
        warningColor = Color(0xFFFFD166),
        dangerColor = Color(0xFFFF5B91),
        info = Color(0xFF61EBFF),
        hostile = Color(0xFFFF5B91),
        gold = Color(0xFFC4FF50),
        glow = Color(0x5561EBFF),
    )

    /**
     * This has the same shape as tronSciFi: primary, border and info share one color that glow
     * also uses, and hostile repeats secondaryColor.
     */
    val laserTagArena = GameTheme(
        id = "laser-tag-arena",
        displayName = "Laser Tag Arena",
        primaryColor = Color(0xFF00FFFF),
        primaryDarkColor = Color(0xFF3F99FF),
        secondaryColor = Color(0xFFFF2B7A),
        backgroundColor = Color(0xFF0B0716),
        surfaceColor = Color(0xFF07070E),
        surfaceAlt = Color(0xFF181030),
        borderColor = Color(0xFF00FFFF),
        textColor = Color(0xFFEFF7FF),
        mutedTextColor = Color(0xFFB5C8FF),
        safe = Color(0xFF88FF4C),
        warningColor = Color(0xFFFFD75B),
        dangerColor = Color(0xFFFF5A7E),
        info = Color(0xFF00FFFF),
        hostile = Color(0xFFFF2B7A),
        gold = Color(0xFF88FF4C),
        glow = Color(0x5500FFFF),
    )

    /**
     * This is one of two palettes here with a light backgroundColor and surfaces and a dark
     * textColor and borderColor, so text contrast runs the opposite way to the other palettes.
     */
    val cartoonChaos = GameTheme(
        id = "cartoon-chaos",
        displayName = "Saturday Morning Cartoon",
        primaryColor = Color(0xFFFFB84A),
        primaryDarkColor = Color(0xFFFF8A24),
        secondaryColor = Color(0xFF4DBFFF),
        backgroundColor = Color(0xFF7CE7FF),
        surfaceColor = Color(0xFFFFE270),
        surfaceAlt = Color(0xFFFFFFFF),
        borderColor = Color(0xFF201B43),
        textColor = Color(0xFF1F1740),
        mutedTextColor = Color(0xFF4F4780),
        safe = Color(0xFF53E36D),
        warningColor = Color(0xFFFFF06A),
        dangerColor = Color(0xFFFF5B7E),
        info = Color(0xFF4DBFFF),
        hostile = Color(0xFFFF5599),
        gold = Color(0xFFFFF06A),
        glow = Color(0x554DBFFF),
    )

    /**
     * primaryColor, safe, gold and the RGB of glow are all the same value, so primary accents,
     * success and gold look alike in this palette.
     */
    val toxicSlimeLab = GameTheme(
        id = "toxic-slime-lab",
        displayName = "Toxic Slime Lab",
        primaryColor = Color(0xFFD4FF00),
        primaryDarkColor = Color(0xFF4FDC54),
        secondaryColor = Color(0xFF00FFBF),
        backgroundColor = Color(0xFF243400),
        surfaceColor = Color(0xFF071108),
        surfaceAlt = Color(0xFF213009),
        borderColor = Color(0xFFB6FF00),
        textColor = Color(0xFFF8FFE0),
        mutedTextColor = Color(0xFFC3DF95),
        safe = Color(0xFFD4FF00),
        warningColor = Color(0xFFFFBF42),
        dangerColor = Color(0xFFFF923F),
        info = Color(0xFF00FFBF),
        hostile = Color(0xFFFF923F),
        gold = Color(0xFFD4FF00),
        glow = Color(0x55D4FF00),
    )

    /**
     * hostile repeats primaryColor, and glow repeats the RGB of secondaryColor, borderColor and
     * info.
     */
    val retroArcade = GameTheme(
        id = "retro-arcade",
        displayName = "Retro Arcade Cabinet",
        primaryColor = Color(0xFFFF0099),
        primaryDarkColor = Color(0xFF6D37D6),
        secondaryColor = Color(0xFF00FFF7),
        backgroundColor = Color(0xFF1B0F2D),
        surfaceColor = Color(0xFF0A0714),
        surfaceAlt = Color(0xFF261442),
        borderColor = Color(0xFF00FFF7),
        textColor = Color(0xFFECF8FF),
        mutedTextColor = Color(0xFFB8D5E8),
        safe = Color(0xFF87FF42),
        warningColor = Color(0xFFFFD53B),
        dangerColor = Color(0xFFFF796C),
        info = Color(0xFF00FFF7),
        hostile = Color(0xFFFF0099),
        gold = Color(0xFFFFD53B),
        glow = Color(0x5500FFF7),
    )

    /**
     * This is the second light palette: surfaceAlt is opaque white and textColor nearly equals
     * borderColor. Here info differs from secondaryColor, while glow still follows secondaryColor.
     */
    val superheroCity = GameTheme(
        id = "superhero-city",
        displayName = "Superhero City",
        primaryColor = Color(0xFFFF5A4F),
        primaryDarkColor = Color(0xFFD91D43),
        secondaryColor = Color(0xFF57B8FF),
        backgroundColor = Color(0xFF83CCFF),
        surfaceColor = Color(0xFFF2F7FF),
        surfaceAlt = Color(0xFFFFFFFF),
        borderColor = Color(0xFF11224C),
        textColor = Color(0xFF12224C),
        mutedTextColor = Color(0xFF4F6397),
        safe = Color(0xFF23CE68),
        warningColor = Color(0xFFFFD84F),
        dangerColor = Color(0xFFFF5369),
        info = Color(0xFF1B66E4),
        hostile = Color(0xFFD91D43),
        gold = Color(0xFFFFD84F),
        glow = Color(0x5557B8FF),
    )

    /**
     * primaryColor, borderColor, warningColor and gold are one value, and glow follows
     * secondaryColor and info.
     */
    val pirateTreasure = GameTheme(
        id = "pirate-treasure",
        displayName = "Pirate Treasure Map",
        primaryColor = Color(0xFFFFD97A),
        primaryDarkColor = Color(0xFFCD8B2C),
        secondaryColor = Color(0xFF38E5FF),
        backgroundColor = Color(0xFF015E73),
        surfaceColor = Color(0xFF0A2F3B),
        surfaceAlt = Color(0xFF3F2515),
        borderColor = Color(0xFFFFD97A),
        textColor = Color(0xFFFFF6DD),
        mutedTextColor = Color(0xFFDCCDA4),
        safe = Color(0xFF90FF7C),
        warningColor = Color(0xFFFFD97A),
        dangerColor = Color(0xFFFF775F),
        info = Color(0xFF38E5FF),
        hostile = Color(0xFFFF775F),
        gold = Color(0xFFFFD97A),
        glow = Color(0x5538E5FF),
    )

    /**
     * glow, primaryColor, borderColor and info share one RGB, and hostile reuses secondaryColor.
     */
    val alienInvasion = GameTheme(
        id = "alien-invasion",
        displayName = "Alien Invasion",
        primaryColor = Color(0xFF80FFB2),
        primaryDarkColor = Color(0xFF28C4A2),
        secondaryColor = Color(0xFFAE55FF),
        backgroundColor = Color(0xFF141336),
        surfaceColor = Color(0xFF070711),
        surfaceAlt = Color(0xFF181743),
        borderColor = Color(0xFF80FFB2),
        textColor = Color(0xFFF2FFFB),
        mutedTextColor = Color(0xFFB8E8DE),
        safe = Color(0xFFBBFF62),
        warningColor = Color(0xFFFFDC68),
        dangerColor = Color(0xFFFF7EA1),
        info = Color(0xFF80FFB2),
        hostile = Color(0xFFAE55FF),
        gold = Color(0xFFBBFF62),
        glow = Color(0x5580FFB2),
    )

    /**
     * This is the only palette in this object that passes requiresEntitlement = true; the others
     * leave the entitlement and style parameters at GameTheme's defaults. Its id and
     * entitlementKey equal GameThemeEntitlements.HAUNTED_THEME_ID and HAUNTED_ENTITLEMENT_KEY, so
     * renaming either one means changing both files. lockedThemeLabel marks this palette "DLC".
     */
    val haunted = GameTheme(
        id = "haunted",
        displayName = "Haunted",
        primaryColor = Color(0xFF8E63C7),
        primaryDarkColor = Color(0xFF3A244F),
        secondaryColor = Color(0xFFC9C2D7),
        backgroundColor = Color(0xFF111016),
        surfaceColor = Color(0xFF050507),
        surfaceAlt = Color(0xFF1A1820),
        borderColor = Color(0xFF6F607F),
        textColor = Color(0xFFF0EDF4),
        mutedTextColor = Color(0xFFB9B1C3),
        safe = Color(0xFFAFC8B1),
        warningColor = Color(0xFFD9D0AE),
        dangerColor = Color(0xFF9E4A64),
        info = Color(0xFFC8C6D6),
        hostile = Color(0xFF9E4A64),
        gold = Color(0xFFCDB7E8),
        glow = Color(0x558E63C7),
        requiresEntitlement = true,
        entitlementKey = "theme_haunted",
        visualStyleId = "haunted",
        idleMascotId = "haunted_ghost",
        isAnimated = true,
    )

    /**
     * The order here is the order all() returns and the order get() searches. The ids are unique
     * now, but if an entry with a duplicate id were added, get() would always return the earlier
     * entry.
     */
    private val allThemes = listOf(
        default,
        neon80s,
        zombieTag,
        tacticalCamo,
        tronSciFi,
        candyApocalypse,
        laserTagArena,
        cartoonChaos,
        toxicSlimeLab,
        retroArcade,
        superheroCity,
        pirateTreasure,
        alienInvasion,
        haunted,
    )

    /**
     * Returns the same backing list on every call, typed as a read-only List, not a fresh copy.
     */
    fun all(): List<GameTheme> = allThemes

    /**
     * Matches the id exactly except for letter case, with no trimming or separator rewriting. For
     * example, "NEON-80S" finds neon80s, but "neon_80s" and " neon-80s" fall back to default. Null
     * and unknown ids also fall back to default, because equals with a null argument is false.
     * normalizeThemeId turns raw input into the hyphenated lowercase form these ids use.
     */
    fun get(themeId: String?): GameTheme =
        allThemes.firstOrNull { it.id.equals(themeId, ignoreCase = true) } ?: default
}
