/*
 * Maps Kotlin property names for the host-side screens onto Android string resource ids, grouped
 * into nested singleton objects by screen area: shared actions, the lobby, the map, game-mode
 * cards, in-game remote controls and the setup form. Nothing here loads or formats text. A caller
 * hands an id to a lookup such as Compose's stringResource or Context.getString, which resolves it
 * against the current locale. Each property reads a generated R.string field when its object is
 * first accessed, so adding, renaming or deleting a key in strings.xml must be mirrored here or
 * the build fails on an unresolved reference. The values are declared as plain Int, so the
 * compiler cannot tell these ids apart from other integers at call sites.
 */
package com.galmelix.qrtaggame.copy

import com.galmelix.qrtaggame.R

/**
 * Stable UI-copy layer for the host flow.
 *
 * Compose keys live in `strings.xml`; this object only exposes their resource ids.
 */
object HostCopy {
    /**
     * Generic action and state words that any host screen can reference; editing the text behind
     * one of these keys changes every screen that uses it.
     */
    object Common {
        val back: Int = R.string.host_common_back
        val close: Int = R.string.host_common_close
        val cancel: Int = R.string.host_common_cancel
        /**
         * Paired with hide below, as enabled is paired with disabled. Both members of each pair
         * need their keys in strings.xml, since a missing key stops this object from compiling.
         */
        val show: Int = R.string.host_common_show
        val hide: Int = R.string.host_common_hide
        val enabled: Int = R.string.host_common_enabled
        val disabled: Int = R.string.host_common_disabled
        val creating: Int = R.string.host_common_creating
    }

    /**
     * Text for the lobby screen; every key here carries the host_lobby_ prefix, which makes the
     * property-to-key mapping easy to search in both directions.
     */
    object Lobby {
        val noActiveLobby: Int = R.string.host_lobby_no_active_lobby
        val backHome: Int = R.string.host_lobby_back_home
        val fallbackTitle: Int = R.string.host_lobby_fallback_title
        val title: Int = R.string.host_lobby_title
        val summary: Int = R.string.host_lobby_summary
        val players: Int = R.string.host_lobby_players
        /**
         * Three separate group headings follow: ghostGroup, noTeamsGroup and teamGroup. Which
         * heading a player list uses is decided by the calling screen, not here.
         */
        val ghostGroup: Int = R.string.host_lobby_ghost_group
        val noTeamsGroup: Int = R.string.host_lobby_no_teams_group
        val teamGroup: Int = R.string.host_lobby_team_group
        val creatingHostPlayer: Int = R.string.host_lobby_creating_host_player
        val processingJoin: Int = R.string.host_lobby_processing_join
        val serverLine: Int = R.string.host_lobby_server_line
        val joinCodeLine: Int = R.string.host_lobby_join_code_line
        val hostLabel: Int = R.string.host_lobby_host_label
    }

    /**
     * Text for the play-zone map and its controls; every key uses the host_map_ prefix.
     */
    object Map {
        val radius: Int = R.string.host_map_radius
        val diameter: Int = R.string.host_map_diameter
        val zoom: Int = R.string.host_map_zoom
        val tapToMoveCtf: Int = R.string.host_map_tap_to_move_ctf
        /**
         * The key spells openstreetmap in lower case while the property uses camel case, so a
         * rename has to search for both spellings.
         */
        val openStreetMapCredit: Int = R.string.host_map_openstreetmap_credit
        /**
         * zoomOut, zoomAuto and zoomIn are three separate keys, so each zoom control can be
         * translated on its own.
         */
        val zoomOut: Int = R.string.host_map_zoom_out
        val zoomAuto: Int = R.string.host_map_zoom_auto
        val zoomIn: Int = R.string.host_map_zoom_in
        val noCenter: Int = R.string.host_map_no_center
        val center: Int = R.string.host_map_center
        val boundaryHelp: Int = R.string.host_map_boundary_help
        val ctfPlacementHelp: Int = R.string.host_map_ctf_placement_help
        val resetCtfMarkers: Int = R.string.host_map_reset_ctf_markers
    }

    /**
     * Five modes each get a title, subtitle and defaults key: team elimination, CTF, ghost, zombie
     * and zombie tag. These are followed by one shared setupSummary and one lobby hint per mode. A
     * new mode therefore needs entries in both groups.
     */
    object Modes {
        val teamEliminationTitle: Int = R.string.host_mode_team_elimination_title
        val teamEliminationSubtitle: Int = R.string.host_mode_team_elimination_subtitle
        val teamEliminationDefaults: Int = R.string.host_mode_team_elimination_defaults
        val ctfTitle: Int = R.string.host_mode_ctf_title
        val ctfSubtitle: Int = R.string.host_mode_ctf_subtitle
        val ctfDefaults: Int = R.string.host_mode_ctf_defaults
        val ghostTitle: Int = R.string.host_mode_ghost_title
        val ghostSubtitle: Int = R.string.host_mode_ghost_subtitle
        val ghostDefaults: Int = R.string.host_mode_ghost_defaults
        val zombieTitle: Int = R.string.host_mode_zombie_title
        val zombieSubtitle: Int = R.string.host_mode_zombie_subtitle
        val zombieDefaults: Int = R.string.host_mode_zombie_defaults
        val zombieTagTitle: Int = R.string.host_mode_zombie_tag_title
        val zombieTagSubtitle: Int = R.string.host_mode_zombie_tag_subtitle
        val zombieTagDefaults: Int = R.string.host_mode_zombie_tag_defaults
        val setupSummary: Int = R.string.host_mode_setup_summary
        /**
         * The lobby hints cover the same five modes in a different order, and team elimination
         * appears last under the shorter name lobbyHintTeam.
         */
        val lobbyHintCtf: Int = R.string.host_mode_lobby_hint_ctf
        val lobbyHintGhost: Int = R.string.host_mode_lobby_hint_ghost
        val lobbyHintZombie: Int = R.string.host_mode_lobby_hint_zombie
        val lobbyHintZombieTag: Int = R.string.host_mode_lobby_hint_zombie_tag
        val lobbyHintTeam: Int = R.string.host_mode_lobby_hint_team
    }

    /**
     * Controls the host uses while a game runs. The keys use the host_remote_ prefix even though
     * the object is named RemoteControls.
     */
    object RemoteControls {
        val title: Int = R.string.host_remote_title
        /**
         * startGame and start are distinct keys, so the longer and shorter start labels can be
         * translated independently.
         */
        val startGame: Int = R.string.host_remote_start_game
        val start: Int = R.string.host_remote_start
        val qr: Int = R.string.host_remote_qr
        val resume: Int = R.string.host_remote_resume
        val pause: Int = R.string.host_remote_pause
        val stop: Int = R.string.host_remote_stop
        /**
         * confirmStop is kept separate from stop, so the confirmation text and the button label
         * can differ.
         */
        val confirmStop: Int = R.string.host_remote_confirm_stop
        val rematch: Int = R.string.host_remote_rematch
        /**
         * Title, help and unavailable text for the join QR code form one set of three keys.
         */
        val joinQrTitle: Int = R.string.host_remote_join_qr_title
        val joinQrHelp: Int = R.string.host_remote_join_qr_help
        val joinQrUnavailable: Int = R.string.host_remote_join_qr_unavailable
        /**
         * pausedTitle and pausedBody split the pause notice into a heading key and a body key.
         */
        val pausedTitle: Int = R.string.host_remote_paused_title
        val pausedBody: Int = R.string.host_remote_paused_body
    }

    /**
     * The largest group, listed by section through the setup form: server, theme, game mode, the
     * CTF, ghost, zombie and zombie-tag settings, team settings, capacity, teams, play zone,
     * proximity tagging, and finally the create action.
     */
    object Setup {
        val title: Int = R.string.host_setup_title
        val subtitle: Int = R.string.host_setup_subtitle
        val sectionServer: Int = R.string.host_setup_section_server
        val sectionServerSubtitle: Int = R.string.host_setup_section_server_subtitle
        val serverName: Int = R.string.host_setup_server_name
        val durationMinutes: Int = R.string.host_setup_duration_minutes
        val sectionTheme: Int = R.string.host_setup_section_theme
        val themeSelected: Int = R.string.host_setup_theme_selected
        val sectionGameMode: Int = R.string.host_setup_section_game_mode
        val ctfSettings: Int = R.string.host_setup_ctf_settings
        val ctfSettingsSubtitle: Int = R.string.host_setup_ctf_settings_subtitle
        val capturesToWin: Int = R.string.host_setup_captures_to_win
        val droppedFlagReturnSeconds: Int = R.string.host_setup_dropped_flag_return_seconds
        val ctfPlacementHint: Int = R.string.host_setup_ctf_placement_hint
        val ghostSettings: Int = R.string.host_setup_ghost_settings
        val ghostSettingsSubtitle: Int = R.string.host_setup_ghost_settings_subtitle
        val ghostCoopHint: Int = R.string.host_setup_ghost_coop_hint
        val trapHoldSeconds: Int = R.string.host_setup_trap_hold_seconds
        val shieldSeconds: Int = R.string.host_setup_shield_seconds
        val ghostDefaultHint: Int = R.string.host_setup_ghost_default_hint
        val zombieSettings: Int = R.string.host_setup_zombie_settings
        val zombieSettingsSubtitle: Int = R.string.host_setup_zombie_settings_subtitle
        val zombieCoopHint: Int = R.string.host_setup_zombie_coop_hint
        /**
         * zombiePreset is the label for the choice, and the next three properties name its Casual,
         * Normal and Panic options.
         */
        val zombiePreset: Int = R.string.host_setup_zombie_preset
        val zombiePresetCasual: Int = R.string.host_setup_zombie_preset_casual
        val zombiePresetNormal: Int = R.string.host_setup_zombie_preset_normal
        val zombiePresetPanic: Int = R.string.host_setup_zombie_preset_panic
        val zombieRandomSummary: Int = R.string.host_setup_zombie_random_summary
        val zombieHealth: Int = R.string.host_setup_zombie_health
        val zombieShieldSeconds: Int = R.string.host_setup_zombie_shield_seconds
        /**
         * Each tuning value for zombies is split into paired Min and Max keys: start,
         * reinforcement, beacon and crate bonus. A new range setting follows the same pattern.
         */
        val zombieStartMin: Int = R.string.host_setup_zombie_start_min
        val zombieStartMax: Int = R.string.host_setup_zombie_start_max
        val zombieMinimumStart: Int = R.string.host_setup_zombie_minimum_start
        val zombieMaximumActive: Int = R.string.host_setup_zombie_maximum_active
        val zombieOpeningProtection: Int = R.string.host_setup_zombie_opening_protection
        val zombieReinforcementMin: Int = R.string.host_setup_zombie_reinforcement_min
        val zombieReinforcementMax: Int = R.string.host_setup_zombie_reinforcement_max
        val zombieReinforcementInterval: Int = R.string.host_setup_zombie_reinforcement_interval
        val zombieBeaconMin: Int = R.string.host_setup_zombie_beacon_min
        val zombieBeaconMax: Int = R.string.host_setup_zombie_beacon_max
        val zombieCrateBonusMin: Int = R.string.host_setup_zombie_crate_bonus_min
        val zombieCrateBonusMax: Int = R.string.host_setup_zombie_crate_bonus_max
        val zombieCratesPerPlayer: Int = R.string.host_setup_zombie_crates_per_player
        val zombieExtractionHold: Int = R.string.host_setup_zombie_extraction_hold
        /**
         * This property drops the _zombie suffix that its key carries, so searching by property
         * name will not find the key.
         */
        val proximityForcedOff: Int = R.string.host_setup_proximity_forced_off_zombie
        val zombieTagSettings: Int = R.string.host_setup_zombie_tag_settings
        val zombieTagSettingsSubtitle: Int = R.string.host_setup_zombie_tag_settings_subtitle
        val zombieTagModeHint: Int = R.string.host_setup_zombie_tag_mode_hint
        /**
         * The zombie-tag settings run from here through zombieTagProximityHint, all under the
         * host_setup_zombie_tag_ key prefix.
         */
        val zombieTagStartingRatio: Int = R.string.host_setup_zombie_tag_starting_ratio
        val zombieTagReleaseDelay: Int = R.string.host_setup_zombie_tag_release_delay
        val zombieTagShrinkPercent: Int = R.string.host_setup_zombie_tag_shrink_percent
        val zombieTagShrinkStartDelay: Int = R.string.host_setup_zombie_tag_shrink_start_delay
        val zombieTagShrinkInterval: Int = R.string.host_setup_zombie_tag_shrink_interval
        val zombieTagMinimumArena: Int = R.string.host_setup_zombie_tag_minimum_arena
        val zombieTagActiveCrates: Int = R.string.host_setup_zombie_tag_active_crates
        val zombieTagCrateLifetime: Int = R.string.host_setup_zombie_tag_crate_lifetime
        val zombieTagRotMask: Int = R.string.host_setup_zombie_tag_rot_mask
        val zombieTagDecoyMeat: Int = R.string.host_setup_zombie_tag_decoy_meat
        val zombieTagPanicShield: Int = R.string.host_setup_zombie_tag_panic_shield
        val zombieTagThemeHint: Int = R.string.host_setup_zombie_tag_theme_hint
        val zombieTagProximityHint: Int = R.string.host_setup_zombie_tag_proximity_hint
        val dlcLocked: Int = R.string.host_setup_dlc_locked
        val teamSettings: Int = R.string.host_setup_team_settings
        val teamSettingsSubtitle: Int = R.string.host_setup_team_settings_subtitle
        val teamSettingsHint: Int = R.string.host_setup_team_settings_hint
        val capacity: Int = R.string.host_setup_capacity
        val capacitySubtitle: Int = R.string.host_setup_capacity_subtitle
        val tierLine: Int = R.string.host_setup_tier_line
        val maxPlayers: Int = R.string.host_setup_max_players
        val maxPlayersHint: Int = R.string.host_setup_max_players_hint
        val teams: Int = R.string.host_setup_teams
        val teamsSubtitle: Int = R.string.host_setup_teams_subtitle
        /**
         * Name and color ids are exposed for exactly two teams. A third team would need new keys
         * in strings.xml and matching properties here.
         */
        val team1Name: Int = R.string.host_setup_team_1_name
        val team1Color: Int = R.string.host_setup_team_1_color
        val team2Name: Int = R.string.host_setup_team_2_name
        val team2Color: Int = R.string.host_setup_team_2_color
        val teamsHint: Int = R.string.host_setup_teams_hint
        val playZone: Int = R.string.host_setup_play_zone
        val playZoneSubtitle: Int = R.string.host_setup_play_zone_subtitle
        /**
         * centerReady and needsLocation are two status keys for the play zone, placed next to each
         * other.
         */
        val centerReady: Int = R.string.host_setup_center_ready
        val needsLocation: Int = R.string.host_setup_needs_location
        val playZoneName: Int = R.string.host_setup_play_zone_name
        val radiusMeters: Int = R.string.host_setup_radius_meters
        val useCurrentLocation: Int = R.string.host_setup_use_current_location
        val mapHelp: Int = R.string.host_setup_map_help
        val ctfMapHelp: Int = R.string.host_setup_ctf_map_help
        val proximityTagging: Int = R.string.host_setup_proximity_tagging
        val proximityTagScans: Int = R.string.host_setup_proximity_tag_scans
        /**
         * readyToCreate and needPlayZoneCenter are separate status keys that sit just before the
         * createLobby action.
         */
        val readyToCreate: Int = R.string.host_setup_ready_to_create
        val needPlayZoneCenter: Int = R.string.host_setup_need_play_zone_center
        val createLobby: Int = R.string.host_setup_create_lobby
    }
}
