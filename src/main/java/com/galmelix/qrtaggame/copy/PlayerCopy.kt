/*
 * Groups the player-facing text of the app into one tree of Android string resource IDs, nested by
 * screen or game mode. Each property holds only the Int ID generated in R.string. The text is read
 * later, when a caller passes the ID to a Context or Compose string lookup, so the active locale
 * picks the wording at that moment. Nothing here changes after initialization, and no call order
 * is needed. Several properties in different groups point to the same resource, so editing that
 * one string changes the text for every alias at once.
 */
package com.galmelix.qrtaggame.copy

import com.galmelix.qrtaggame.R

/**
 * A Kotlin object is a single instance created on first access, and each nested object is its own
 * singleton, initialized the first time one of its properties is read. The properties are plain
 * vals rather than const, so reads go through generated getters. Renaming or deleting a resource
 * in the string files breaks compilation here until the matching reference is updated.
 */
object PlayerCopy {
    /**
     * Shared labels used across screens. PostGame.viewFieldJournal and PostGame.leaveGame hold the
     * same IDs as fieldJournal and leaveServer, so changing either resource also changes the
     * post-game buttons.
     */
    object Common {
        val back = R.string.copy_common_back
        val cancel = R.string.copy_common_cancel
        val close = R.string.copy_common_close
        val you = R.string.copy_common_you
        val alive = R.string.copy_common_alive
        val dead = R.string.copy_common_dead
        val score = R.string.copy_common_score
        val time = R.string.copy_common_time
        val radar = R.string.copy_common_radar
        val fieldJournal = R.string.copy_common_field_journal
        val leaveServer = R.string.copy_common_leave_server
        /**
         * Callers must use the capitalized name Commands, exactly as declared, because Kotlin
         * property names are case-sensitive.
         */
        val Commands = R.string.copy_common_commands
    }

    /**
     * The ID in playerRadar is also held by TeamElimination.nearbySurvivorsTitle, so the dashboard
     * radar heading and that team elimination title always show the same text.
     */
    object Dashboard {
        val title = R.string.copy_dashboard_title
        val playerRadar = R.string.copy_dashboard_player_radar
        val showMyQr = R.string.copy_dashboard_show_my_qr
        val scanQr = R.string.copy_dashboard_scan_qr
        val backHome = R.string.copy_dashboard_back_home
        val teamScores = R.string.copy_dashboard_team_scores
        val recentEvents = R.string.copy_dashboard_recent_events
    }

    /**
     * timeLeftLabel points at a zombie tag resource outside the copy_ prefix used by most entries,
     * so a search of the resources by that prefix will not find it.
     */
    object Gameplay {
        val timeLeftLabel = R.string.zombie_tag_time_label
    }

    /**
     * Ghost hunt labels, including several for trap states such as deployed, charging, ready,
     * fired and fizzled. Only the IDs are stored here. The state that picks one of them is decided
     * wherever these are read.
     */
    object GhostHunt {
        val freezeHint = R.string.copy_ghost_freeze_hint
        val gpsWeakHint = R.string.copy_ghost_gps_weak_hint
        val signalWeakHint = R.string.copy_ghost_signal_weak_hint
        val holdToTrap = R.string.copy_ghost_hold_to_trap
        val trapDeployed = R.string.copy_ghost_trap_deployed
        val health = R.string.copy_ghost_health
        val time = R.string.copy_ghost_time
        val trapFired = R.string.copy_ghost_trap_fired
        val containmentDischarged = R.string.copy_ghost_containment_discharged
        val trapReady = R.string.copy_ghost_trap_ready
        val unknownName = R.string.copy_ghost_unknown_name
        val trapFizzled = R.string.copy_ghost_trap_fizzled
        val holdSteady = R.string.copy_ghost_hold_steady
        val catchingName = R.string.copy_ghost_catching_name
        val trapCharging = R.string.copy_ghost_trap_charging
        val chargingHelp = R.string.copy_ghost_charging_help
        val progressContained = R.string.copy_ghost_progress_contained
        val readyHelp = R.string.copy_ghost_ready_help
        val targetHelp = R.string.copy_ghost_target_help
        val noSignal = R.string.copy_ghost_no_signal
    }

    /**
     * Home screen labels. The facebookPlaceholder and instagramPlaceholder entries are ordinary
     * string IDs like the rest, and whatever text they show comes entirely from the resource
     * files.
     */
    object Home {
        val joinGame = R.string.copy_home_join_game
        val enterChaos = R.string.copy_home_enter_chaos
        val hostGame = R.string.copy_home_host_game
        val shop = R.string.copy_home_shop
        val shopTeaser = R.string.copy_home_shop_teaser
        val copyright = R.string.copy_home_copyright
        val safetyTitle = R.string.copy_home_safety_title
        val safetyBody = R.string.copy_home_safety_body
        val socialsTitle = R.string.copy_home_socials_title
        val discord = R.string.copy_home_social_discord
        val facebookPlaceholder = R.string.copy_home_social_facebook_placeholder
        val instagramPlaceholder = R.string.copy_home_social_instagram_placeholder
        val profileFallbackAvatar = R.string.copy_home_profile_fallback_avatar
    }

    /**
     * Labels for the join flow. backHome here uses its own resource, separate from
     * Dashboard.backHome, so the two can be worded differently without affecting each other.
     */
    object Join {
        val confirmTitle = R.string.copy_join_confirm_title
        val noInvite = R.string.copy_join_no_invite
        val serverLabel = R.string.copy_join_server_label
        val gameModeLabel = R.string.copy_join_game_mode_label
        val themeLabel = R.string.copy_join_theme_label
        val readyTitle = R.string.copy_join_ready_title
        val displayNameLabel = R.string.copy_join_display_name_label
        val avatarLabel = R.string.copy_join_avatar_label
        val chooseAvatar = R.string.copy_join_choose_avatar
        val waitingForResponse = R.string.copy_join_waiting_for_response
        val loadingServer = R.string.copy_join_loading_server
        val backHome = R.string.copy_join_back_home
        val joinButton = R.string.copy_join_button
    }

    /**
     * Lobby labels for the waiting room. Any counts shown with playerCount or groupCount must be
     * formatted by the code that resolves the ID.
     */
    object Lobby {
        val title = R.string.copy_lobby_title
        val eyebrow = R.string.copy_lobby_eyebrow
        val waitingForHost = R.string.copy_lobby_waiting_for_host
        val noPlayers = R.string.copy_lobby_no_players
        /**
         * This entry is an R.string ID, not an R.plurals ID, so Android's quantity-based plural
         * selection does not apply to it. Any numeric argument is only filled in by a formatted
         * getString-style call.
         */
        val playerCount = R.string.copy_lobby_player_count
        val groupCount = R.string.copy_lobby_group_count
    }

    /**
     * Login screen labels. Each action has a paired subtitle entry: logIn with logInSubtitle, and
     * createAccount with createAccountSubtitle.
     */
    object Login {
        val headerBadge = R.string.copy_login_header_badge
        val subtitle = R.string.copy_login_subtitle
        val emailLabel = R.string.copy_login_email_label
        val passwordLabel = R.string.copy_login_password_label
        val logIn = R.string.copy_login_log_in
        val logInSubtitle = R.string.copy_login_log_in_subtitle
        val createAccount = R.string.copy_login_create_account
        val createAccountSubtitle = R.string.copy_login_create_account_subtitle
        val loadingLabel = R.string.copy_login_loading_label
        val footerNote = R.string.copy_login_footer_note
    }

    /**
     * Labels tied to specific game modes that do not have a group of their own.
     */
    object Mode {
        val scanCenterTargetQr = R.string.copy_mode_scan_center_target_qr
        val lastPing = R.string.copy_mode_last_ping
        /**
         * Holds the same host_mode resource ID as TeamElimination.gameplayTitle, so the
         * player-side label and that title cannot differ unless one of them is moved to a new
         * resource.
         */
        val teamEliminationPlayerLabel = R.string.host_mode_team_elimination_title
    }

    /**
     * Notification text, split by name into short titles and longer bodies prefixed with message.
     * Many events have both, for example flagTaken with messageFlagTaken. deathTitle is the only
     * entry here whose resource is named copy_death rather than copy_notification.
     */
    object Notifications {
        val deathTitle = R.string.copy_death_title
        val achievementUnlocked = R.string.copy_notification_achievement_unlocked
        val playerJoined = R.string.copy_notification_player_joined
        val playerLeft = R.string.copy_notification_player_left
        val gameStarted = R.string.copy_notification_game_started
        val gamePaused = R.string.copy_notification_game_paused
        val gameResumed = R.string.copy_notification_game_resumed
        val gameOver = R.string.copy_notification_game_over
        val serverCancelled = R.string.copy_notification_server_cancelled
        val serverOffline = R.string.copy_notification_server_offline
        val systemMessage = R.string.copy_notification_system_message
        val notice = R.string.copy_notification_notice
        val objectiveClaimed = R.string.copy_notification_title_objective_claimed
        val ghostHuntStarted = R.string.copy_notification_title_ghost_hunt_started
        val ghostCaptured = R.string.copy_notification_title_ghost_captured
        val ghostAttackSelf = R.string.copy_notification_title_ghost_attack_self
        val ghostAttackOther = R.string.copy_notification_title_ghost_attack_other
        val flagTaken = R.string.copy_notification_title_flag_taken
        val flagReturned = R.string.copy_notification_title_flag_returned
        val flagCaptured = R.string.copy_notification_title_flag_captured
        val respawnSelf = R.string.copy_notification_title_respawn_self
        val respawnOther = R.string.copy_notification_title_respawn_other
        val tagScored = R.string.copy_notification_title_tag_scored
        val someoneTagged = R.string.copy_notification_title_someone_tagged
        val otherEliminated = R.string.copy_notification_title_other_eliminated
        val messagePlayerJoined = R.string.copy_notification_message_player_joined
        val messagePlayerLeft = R.string.copy_notification_message_player_left
        val messageAchievementUnlocked = R.string.copy_notification_message_achievement_unlocked
        val messageObjectiveClaimed = R.string.copy_notification_message_objective_claimed
        val messageGhostCaptured = R.string.copy_notification_message_ghost_captured
        val messageGhostAttack = R.string.copy_notification_message_ghost_attack
        val messageGhostHuntStarted = R.string.copy_notification_message_ghost_hunt_started
        val messageFlagTaken = R.string.copy_notification_message_flag_taken
        val messageFlagCaptured = R.string.copy_notification_message_flag_captured
        val messageFlagReturned = R.string.copy_notification_message_flag_returned
        val messageRespawnSelf = R.string.copy_notification_message_respawn_self
        val messageRespawnOther = R.string.copy_notification_message_respawn_other
        val messageYouTagged = R.string.copy_notification_message_you_tagged
        val messageTaggedYou = R.string.copy_notification_message_tagged_you
        val messagePlayerTaggedOther = R.string.copy_notification_message_player_tagged_other
        val messageYouTaggedDefault = R.string.copy_notification_message_you_tagged_default
        val messageYouAreOut = R.string.copy_notification_message_you_are_out
        val messageEliminatedBy = R.string.copy_notification_message_eliminated_by
        val messageGameStarted = R.string.copy_notification_message_game_started
        val messageGamePaused = R.string.copy_notification_message_game_paused
        val messageGameResumed = R.string.copy_notification_message_game_resumed
        val messageGameFinished = R.string.copy_notification_message_game_finished
        /**
         * Three separate cancellation bodies for the lobby, game and server cases. The caller
         * picks one, and each can be translated on its own.
         */
        val messageServerCancelledLobby = R.string.copy_notification_message_server_cancelled_lobby
        val messageServerCancelledGame = R.string.copy_notification_message_server_cancelled_game
        val messageServerCancelledServer = R.string.copy_notification_message_server_cancelled_server
        val messageServerOffline = R.string.copy_notification_message_server_offline
        /**
         * There are two variants of the dead-player message: a general one, and one used for
         * capture the flag. Which one is shown depends entirely on the caller.
         */
        val messageDeadCannotTag = R.string.copy_notification_message_dead_cannot_tag
        val messageCtfDeadCannotTag = R.string.copy_notification_message_ctf_dead_cannot_tag
        val messageAchievementEarned = R.string.copy_notification_message_achievement_earned
    }

    /**
     * Post-game summary labels. pointsLine and statusLine are plain string IDs, so any score or
     * status values have to be supplied when the ID is formatted.
     */
    object PostGame {
        val gameOver = R.string.copy_postgame_game_over
        val noResults = R.string.copy_postgame_no_results
        val closeJournal = R.string.copy_postgame_close_journal
        val pointsLine = R.string.copy_postgame_points_line
        val statusLine = R.string.copy_postgame_status_line
        /**
         * viewFieldJournal and leaveGame only reuse IDs from Common. Giving the post-game screen
         * different wording means creating new resources, not just changing these shared strings.
         */
        val viewFieldJournal = R.string.copy_common_field_journal
        val leaveGame = R.string.copy_common_leave_server
    }

    /**
     * Profile, stats and trophy tab labels. The four language option labels are resolved under the
     * current locale like every other entry, so how each option's name is shown depends on the
     * translations present in the resource files.
     */
    object Profile {
        val tabProfile = R.string.copy_profile_tab_profile
        val tabStats = R.string.copy_profile_tab_stats
        val tabTrophies = R.string.copy_profile_tab_trophies
        val languageLabel = R.string.copy_profile_language_label
        val languageEnglish = R.string.copy_profile_language_english
        val languageBadEnglish = R.string.copy_profile_language_bad_english
        val languageFrench = R.string.copy_profile_language_french
        val languageSpanish = R.string.copy_profile_language_spanish
        val languageHint = R.string.copy_profile_language_hint
        val defaultThemeLabel = R.string.copy_profile_default_theme_label
        val defaultThemeHint = R.string.copy_profile_default_theme_hint
        val displayNameLabel = R.string.copy_profile_display_name_label
        val avatarLabel = R.string.copy_profile_avatar_label
        val saveButton = R.string.copy_profile_save_button
        val logoutButton = R.string.copy_profile_logout_button
        val lifetimeStatsTitle = R.string.copy_profile_lifetime_stats_title
        val lifetimeStatsSubtitle = R.string.copy_profile_lifetime_stats_subtitle
        val movementLabel = R.string.copy_profile_movement_label
        val trophiesTitle = R.string.copy_profile_trophies_title
        val trophiesSubtitle = R.string.copy_profile_trophies_subtitle
        val earnedLabel = R.string.copy_profile_earned_label
        val stillLockedLabel = R.string.copy_profile_still_locked_label
        val soundEffectsLabel = R.string.copy_profile_sound_effects_label
        /**
         * soundEffectsLabel and hapticsLabel hold only the label text. The settings they describe
         * are stored and read elsewhere.
         */
        val hapticsLabel = R.string.copy_profile_haptics_label
    }

    /**
     * QR screen labels. permanentHint is also held by TeamElimination.yourQrHelper, and
     * scanPlayerTitle by TeamElimination.scanPlayerQrButton, so editing either resource changes
     * both screens.
     */
    object Qr {
        val myPlayerQr = R.string.copy_qr_my_player_qr
        val noPlayerQr = R.string.copy_qr_no_player_qr
        val permanentHint = R.string.copy_qr_permanent_hint
        val scanPlayerTitle = R.string.copy_qr_scan_player_title
    }

    object Radar {
        val title = R.string.copy_radar_title
    }

    /**
     * Scanner screen labels. cameraPermissionNeeded and cameraNeeded are two distinct resources,
     * so rewording one leaves the other unchanged.
     */
    object Scan {
        val cameraPermissionNeeded = R.string.copy_scan_camera_permission_needed
        val grantCameraPermission = R.string.copy_scan_grant_camera_permission
        val scanZone = R.string.copy_scan_zone
        val cameraNeeded = R.string.copy_scan_camera_needed
        val centerQr = R.string.copy_scan_center_qr
    }

    /**
     * Shop and access-tier labels, the largest group in this file. The tier names (free, plus,
     * pro) and badges such as owned, locked and current are separate entries. The code that reads
     * them chooses which one fits the player's access.
     */
    object Shop {
        val title = R.string.copy_shop_title
        val eyebrow = R.string.copy_shop_eyebrow
        val subtitle = R.string.copy_shop_subtitle
        val featuredTitle = R.string.copy_shop_featured_title
        val featuredBody = R.string.copy_shop_featured_body
        val subscriptionsTitle = R.string.copy_shop_subscriptions_title
        val subscriptionsBody = R.string.copy_shop_subscriptions_body
        val ownedTitle = R.string.copy_shop_owned_title
        val ownedBody = R.string.copy_shop_owned_body
        val redeemTitle = R.string.copy_shop_redeem_title
        val redeemBody = R.string.copy_shop_redeem_body
        val comingSoon = R.string.copy_shop_coming_soon
        val noPurchases = R.string.copy_shop_no_purchases
        val tierBadge = R.string.copy_shop_tier_badge
        val ownedBadge = R.string.copy_shop_owned_badge
        val lockedBadge = R.string.copy_shop_locked_badge
        val freeTierLabel = R.string.copy_shop_free_tier_label
        val plusTierLabel = R.string.copy_shop_plus_tier_label
        val proTierLabel = R.string.copy_shop_pro_tier_label
        val currentBadge = R.string.copy_shop_current_badge
        val noAccessYet = R.string.copy_shop_no_access_yet
        /**
         * activeGrantCount is an R.string ID, not a plural resource, so any count it shows is
         * inserted through string formatting without quantity-based wording.
         */
        val activeGrantCount = R.string.copy_shop_active_grant_count
        val yourAccessEyebrow = R.string.copy_shop_your_access_eyebrow
        val loadingAccess = R.string.copy_shop_loading_access
        val currentTierLabel = R.string.copy_shop_current_tier_label
        val activeAccessLabel = R.string.copy_shop_active_access_label
        val refreshAccessButton = R.string.copy_shop_refresh_access_button
        val openProfileButton = R.string.copy_shop_open_profile_button
        val featuredEyebrow = R.string.copy_shop_featured_eyebrow
        val zombieTitle = R.string.copy_shop_zombie_title
        val zombieBody = R.string.copy_shop_zombie_body
        /**
         * The zombie product has three body variants: a neutral one, one for owners and one for
         * locked access. Keeping them separate lets each state be worded on its own.
         */
        val zombieOwnedBody = R.string.copy_shop_zombie_owned_body
        val zombieLockedBody = R.string.copy_shop_zombie_locked_body
        val redeemToUnlockButton = R.string.copy_shop_redeem_to_unlock_button
        val playStoreLaterSubtitle = R.string.copy_shop_play_store_later_subtitle
        val subscriptionsEyebrow = R.string.copy_shop_subscriptions_eyebrow
        val profileRedeemBadge = R.string.copy_shop_profile_redeem_badge
        val openRedeemButton = R.string.copy_shop_open_redeem_button
        val openRedeemSubtitle = R.string.copy_shop_open_redeem_subtitle
        val unknownAccessItem = R.string.copy_shop_unknown_access_item
    }

    /**
     * Team elimination labels. Many entries here reuse IDs from other groups, so changing one of
     * these shared resources also changes the other screens that use it. To change only one
     * screen, give that property a new resource.
     */
    object TeamElimination {
        val myQr = R.string.copy_team_my_qr
        val scan = R.string.copy_team_scan
        val enemyClose = R.string.copy_team_enemy_close
        val acquireTarget = R.string.copy_team_acquire_target
        val showBadge = R.string.copy_team_show_badge
        val teamFallback = R.string.copy_team_team_fallback
        val countEnemies = R.string.copy_team_count_enemies
        val countTeammates = R.string.copy_team_count_teammates
        /**
         * gameplayTitle and gameplaySubtitle read host_mode resources. The title ID is the same
         * one held by Mode.teamEliminationPlayerLabel.
         */
        val gameplayTitle = R.string.host_mode_team_elimination_title
        val gameplaySubtitle = R.string.host_mode_team_elimination_subtitle
        /**
         * yourQrTitle has the same ID as myQr, and showYourQrButton has the same ID as showBadge.
         * These are aliases, not separate strings.
         */
        val yourQrTitle = R.string.copy_team_my_qr
        val yourQrHelper = R.string.copy_qr_permanent_hint
        val showYourQrButton = R.string.copy_team_show_badge
        /**
         * nearbySurvivorsTitle reuses Dashboard.playerRadar, and nearbySurvivorsHelper reuses
         * acquireTarget from this same object.
         */
        val nearbySurvivorsTitle = R.string.copy_dashboard_player_radar
        val nearbySurvivorsHelper = R.string.copy_team_acquire_target
        /**
         * playersLabel points at copy_common_players, but Common has no property with that ID, so
         * this is the only place in the file where that resource is referenced.
         */
        val playersLabel = R.string.copy_common_players
        /**
         * heldLabel comes from a zombie extraction resource, and paintHeaderTitle below comes from
         * a host setup resource. Edits to those resources change this screen as well.
         */
        val heldLabel = R.string.zombie_extraction_gps_held
        val accuracyLabel = R.string.copy_team_accuracy_label
        val paintHeaderTitle = R.string.host_setup_teams
        val noTeamAssigned = R.string.copy_team_no_team_assigned
        val scanPlayerQrButton = R.string.copy_qr_scan_player_title
    }

    /**
     * Capture the flag labels, grouped by name into base and warm-up text, action labels, help
     * hints, status lines, target details, charging-modal text and objective role or status
     * labels. These are IDs only; choosing which hint or status fits the game state happens where
     * they are read.
     */
    object CaptureTheFlag {
        val baseCountdown = R.string.copy_ctf_base_countdown
        val warmupSubtext = R.string.copy_ctf_warmup_subtext
        val warmupReadyButton = R.string.copy_ctf_warmup_ready_button
        val warmupReadySent = R.string.copy_ctf_warmup_ready_sent
        val warmupReadyHelp = R.string.copy_ctf_warmup_ready_help
        val flagCaptured = R.string.copy_ctf_flag_captured
        val captureSignalFired = R.string.copy_ctf_capture_signal_fired
        val currentTarget = R.string.copy_ctf_current_target
        val noFlagStatus = R.string.copy_ctf_no_flag_status
        val enemyFlagStatus = R.string.copy_ctf_enemy_flag_status
        val actionRespawn = R.string.copy_ctf_action_respawn
        val actionScore = R.string.copy_ctf_action_score
        val actionSteal = R.string.copy_ctf_action_steal
        /**
         * The help entries cover separate blocking cases: no player, not started, warm-up, no GPS,
         * no objectives and too far. There are also hints for the respawn, score and hold actions,
         * so each case can be worded independently.
         */
        val helpNoPlayer = R.string.copy_ctf_help_no_player
        val helpNotStarted = R.string.copy_ctf_help_not_started
        val helpWarmup = R.string.copy_ctf_help_warmup
        val helpNoGps = R.string.copy_ctf_help_no_gps
        val helpNoObjectives = R.string.copy_ctf_help_no_objectives
        val helpTooFar = R.string.copy_ctf_help_too_far
        val helpRespawn = R.string.copy_ctf_help_respawn
        val helpScore = R.string.copy_ctf_help_score
        val helpHold = R.string.copy_ctf_help_hold
        val statusCooldown = R.string.copy_ctf_status_cooldown
        val statusComplete = R.string.copy_ctf_status_complete
        val statusAutoScore = R.string.copy_ctf_status_auto_score
        val statusHoldSteady = R.string.copy_ctf_status_hold_steady
        val targetLine = R.string.copy_ctf_target_line
        val targetWaiting = R.string.copy_ctf_target_waiting
        val baseTargetDetail = R.string.copy_ctf_base_target_detail
        val flagTargetDetail = R.string.copy_ctf_flag_target_detail
        val targetYourTeam = R.string.copy_ctf_target_your_team
        val targetEnemyTeam = R.string.copy_ctf_target_enemy_team
        val actionArmed = R.string.copy_ctf_action_armed
        /**
         * The modal text has separate charging titles and help for a normal charge and for a
         * respawn charge, plus one ready title and one ready help, so the two charge kinds can be
         * labeled differently.
         */
        val modalChargingTitle = R.string.copy_ctf_modal_charging_title
        val modalRespawnChargingTitle = R.string.copy_ctf_modal_respawn_charging_title
        val modalReadyTitle = R.string.copy_ctf_modal_ready_title
        val modalChargingHelp = R.string.copy_ctf_modal_charging_help
        val modalRespawnChargingHelp = R.string.copy_ctf_modal_respawn_charging_help
        val modalProgress = R.string.copy_ctf_modal_progress
        val modalReadyHelp = R.string.copy_ctf_modal_ready_help
        val chamberLocking = R.string.copy_ctf_chamber_locking
        val chamberReady = R.string.copy_ctf_chamber_ready
        val objectiveRoleFlag = R.string.copy_ctf_objective_role_flag
        val objectiveRoleBase = R.string.copy_ctf_objective_role_base
        val objectiveRoleDefault = R.string.copy_ctf_objective_role_default
        /**
         * The objective status entries include home base, carried, at home and away as separate
         * resources. The objective role entries next to them include a default for roles that are
         * neither flag nor base.
         */
        val objectiveStatusHomeBase = R.string.copy_ctf_objective_status_home_base
        val objectiveStatusCarried = R.string.copy_ctf_objective_status_carried
        val objectiveStatusAtHome = R.string.copy_ctf_objective_status_at_home
        val objectiveStatusAway = R.string.copy_ctf_objective_status_away
        /**
         * unknownDistance is a separate resource, so the text shown when no distance is available
         * can be translated on its own.
         */
        val unknownDistance = R.string.copy_ctf_unknown_distance
    }
}
