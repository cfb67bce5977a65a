/*
 * Draws a floating BUG button in the bottom-start corner and, when it is tapped, a report dialog
 * where the player picks a category and severity, writes a note, and opts into a screenshot and a
 * debug log. All form state lives in remembered MutableState holders inside
 * BugReportButtonOverlay. The holders themselves, not their values, are handed to
 * submitBugReportAction and captureBugReportScreenshotAction, which run in the composition's
 * coroutine scope and write their results back into the same state. The submit checks run
 * synchronously in a fixed order before any coroutine starts, and a separate confirmation dialog
 * has to be passed before a screenshot is captured. bugReportSubmitMessage turns an upload result
 * into the text shown to the player.
 */
package com.galmelix.qrtaggame.bugreport

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.galmelix.qrtaggame.logging.CrashContextReporter
import com.galmelix.qrtaggame.ui.gametheme.GameTheme
import kotlinx.coroutines.launch

/**
 * Minimum gap between two accepted submissions, in milliseconds: 30_000 is 30 seconds.
 */
private const val BUG_REPORT_COOLDOWN_MILLIS = 30_000L

/**
 * The overlay renders nothing while enabled is false. snapshotProvider is called on every
 * recomposition and again inside each click handler, so handlers act on the current screen and
 * user rather than on the value seen at the last recomposition. The default repository is
 * remembered, so one instance serves every report sent from this overlay.
 */
@Composable
fun BugReportButtonOverlay(
    gameTheme: GameTheme,
    enabled: Boolean,
    snapshotProvider: () -> BugReportSnapshot,
    modifier: Modifier = Modifier,
    repository: BugReportRepository = remember { BugReportRepository() },
) {
    // This returns before any of the remember calls below. So while the overlay is disabled none
    // of the dialog state is held, and enabling it again starts every field from its default.
    if (!enabled) return

    // The context and scope are captured here because the launched actions run outside composition
    // and cannot read composition locals themselves.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Most fields are kept twice: the MutableState holder, which is passed to the suspend actions
    // so their later writes land in live state, and a delegated var that the UI reads and writes
    // directly.
    val showReportDialogState = remember { mutableStateOf(false) }
    var showReportDialog by showReportDialogState
    var showScreenshotPrompt by remember { mutableStateOf(false) }
    val categoryState = remember { mutableStateOf("Gameplay") }
    var category by categoryState
    val severityState = remember { mutableStateOf("Annoying") }
    var severity by severityState
    val descriptionInputState = remember { mutableStateOf("") }
    var descriptionInput by descriptionInputState
    // Defaults to checked. It is unrelated to attachDebugLog below, which defaults to unchecked.
    val includeDebugLogState = remember { mutableStateOf(true) }
    var includeDebugLog by includeDebugLogState
    val screenshotDraftState = remember { mutableStateOf<BugReportScreenshotDraft?>(null) }
    var screenshotDraft by screenshotDraftState
    val attachDebugLogState = remember { mutableStateOf(false) }
    var attachDebugLog by attachDebugLogState
    val submittingState = remember { mutableStateOf(false) }
    var submitting by submittingState
    val capturingScreenshotState = remember { mutableStateOf(false) }
    var capturingScreenshot by capturingScreenshotState
    // Despite its name, this holds neutral status text as well, such as "Screenshot removed." or a
    // diagnostic notice, and it is rendered in green.
    val screenshotErrorState = remember { mutableStateOf<String?>(null) }
    var screenshotError by screenshotErrorState
    val submitErrorState = remember { mutableStateOf<String?>(null) }
    var submitError by submitErrorState
    // Starts at 0, so for the first report now minus 0 is far above the cooldown and the report is
    // never blocked.
    val lastSubmittedAtMillisState = remember { mutableLongStateOf(0L) }
    var lastSubmittedAtMillis by lastSubmittedAtMillisState
    // Read only for layout here; each handler fetches its own fresh snapshot.
    val snapshot = snapshotProvider()

    // The Home screen gets more bottom padding (92 dp instead of 18 dp). The match ignores case,
    // so "home" or "HOME" also gets 92 dp.
    val bottomSpacing = if (snapshot.currentScreen.equals("Home", ignoreCase = true)) 92.dp else 18.dp

    Box(
        modifier = modifier,
        contentAlignment = Alignment.BottomStart,
    ) {
        // Opening clears both message lines but keeps the category, severity, description and
        // attachment choices from last time. A draft closed with Cancel is therefore still there
        // when the dialog reopens.
        FloatingActionButton(
            onClick = {
                CrashContextReporter.setBugReportFlowState("opened")
                BugReportEventBuffer.record("bug_report_opened", snapshotProvider().currentScreen)
                screenshotError = null
                submitError = null
                showReportDialog = true
            },
            modifier = Modifier
                .padding(start = 16.dp, bottom = bottomSpacing)
                .size(54.dp),
            containerColor = Color(0xFF2B1115),
            contentColor = Color(0xFFFFD8DD),
        ) {
            Text(
                text = "BUG",
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.ExtraBold,
            )
        }
    }

    // The report dialog and the screenshot prompt are driven by separate flags; the prompt's
    // Attach button closes both.
    if (showReportDialog) {
        // Tapping outside or pressing back is ignored while a submit or capture is running, so the
        // busy UI cannot be dismissed midway.
        Dialog(
            onDismissRequest = {
                if (!submitting && !capturingScreenshot) showReportDialog = false
            },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(18.dp),
                shape = RoundedCornerShape(24.dp),
                colors = CardDefaults.cardColors(
                    containerColor = Color(0xFF151015),
                    contentColor = Color.White,
                ),
            ) {
                // The column scrolls because the form, with both attachment cards and the
                // messages, can be taller than a small screen.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(18.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(
                        text = "Report a Bug",
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.ExtraBold,
                        color = Color(0xFFFFE66D),
                    )
                    Text(
                        text = "Tell us what broke. The app will attach a small, budget-safe snapshot only when you submit.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = Color(0xFFE9DDE7),
                    )
                    // Category and severity start as "Gameplay" and "Annoying" and change only
                    // through these dropdowns.
                    BugReportDropdown(
                        label = "Category",
                        selected = category,
                        options = BugReportOptions.categories,
                        onSelected = { category = it },
                    )
                    BugReportDropdown(
                        label = "Severity",
                        selected = severity,
                        options = BugReportOptions.severities,
                        onSelected = { severity = it },
                    )
                    // Input is cut to 2,000 characters as it is typed: pasting 2,500 characters
                    // keeps the first 2,000.
                    OutlinedTextField(
                        value = descriptionInput,
                        onValueChange = { descriptionInput = it.take(2_000) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("What happened?") },
                        placeholder = { Text("Example: Map screen froze when I tapped Start.") },
                        minLines = 4,
                        maxLines = 7,
                        enabled = !submitting && !capturingScreenshot,
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Feeds includeDebugInfo in the submit call; it controls the debug info in
                        // the report itself, not a file attachment.
                        Checkbox(
                            checked = includeDebugLog,
                            onCheckedChange = { includeDebugLog = it },
                            enabled = !submitting && !capturingScreenshot,
                        )
                        Text(
                            text = "Include recent debug info",
                            style = MaterialTheme.typography.bodyMedium,
                            color = Color(0xFFE9DDE7),
                        )
                    }
                    // Removing a draft only drops it from memory; it also clears any submit error
                    // and shows a green status line instead.
                    BugReportScreenshotSection(
                        draft = screenshotDraft,
                        busy = submitting || capturingScreenshot,
                        onAttach = { showScreenshotPrompt = true },
                        onRemove = {
                            screenshotDraft = null
                            screenshotError = "Screenshot removed."
                            submitError = null
                            CrashContextReporter.setScreenshotAttachState("removed")
                            BugReportEventBuffer.record(
                                "bug_report_screenshot_removed",
                                snapshotProvider().currentScreen,
                            )
                        },
                    )
                    // This checkbox decides whether a debug log file is attached. The checkbox
                    // above, includeDebugLog, feeds the report's includeDebugInfo, so the two names cross.
                    BugReportDebugLogSection(
                        attachDebugLog = attachDebugLog,
                        busy = submitting || capturingScreenshot,
                        onToggle = { attachDebugLog = it },
                    )
                    Text(
                        text = "Attachments are optional. Exact GPS coordinates, auth tokens, and full phone logs are never attached.",
                        style = MaterialTheme.typography.bodySmall,
                        color = Color(0xFFBFAFB9),
                    )
                    // Status line, green; it shares its state with the capture action's status
                    // output.
                    screenshotError?.let {
                        Text(
                            text = it,
                            style = MaterialTheme.typography.bodyMedium,
                            color = Color(0xFF9BE79B),
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    // Error line, red; the submit checks below and the launched actions write it.
                    submitError?.let {
                        Text(
                            text = it,
                            style = MaterialTheme.typography.bodyMedium,
                            color = Color(0xFFFF9AA8),
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    Spacer(modifier = Modifier.height(4.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Cancel only hides the dialog; the form contents stay for the next
                        // opening.
                        TextButton(
                            onClick = { showReportDialog = false },
                            modifier = Modifier.weight(1f),
                            enabled = !submitting && !capturingScreenshot,
                        ) {
                            Text("Cancel")
                        }
                        // The checks run in this order: clean the text, reject blank text, try it
                        // as a diagnostic command, enforce the cooldown, require a signed-in user.
                        // Each failed check sets a message and returns without starting any work.
                        // Because the diagnostic step comes before the cooldown and sign-in
                        // checks, a command is handled even when those checks would fail.
                        Button(
                            onClick = {
                                val now = System.currentTimeMillis()
                                val input = sanitizeBugReportDescription(descriptionInput)
                                if (input.isBlank()) {
                                    // Reached when the cleaned text is empty or whitespace only,
                                    // so a note that becomes blank after cleaning is rejected as
                                    // well.
                                    submitError = "Add a short note first."
                                    return@Button
                                }
                                val diagnosticNotice = CrashContextReporter.handleGuardedDiagnosticCommand(
                                    input,
                                    snapshotProvider().currentScreen,
                                )
                                if (diagnosticNotice != null) {
                                    // A non-null notice means the text was taken as a guarded
                                    // diagnostic command. The notice is shown as status, the field
                                    // is emptied, and no report is sent or counted toward the
                                    // cooldown.
                                    screenshotError = diagnosticNotice
                                    submitError = null
                                    descriptionInput = ""
                                    return@Button
                                }
                                if (now - lastSubmittedAtMillis < BUG_REPORT_COOLDOWN_MILLIS) {
                                    // Worked example: last accepted submit at 100_000 and now at
                                    // 120_000 gives 20_000, which is below 30_000, so the report
                                    // is refused. At 130_000 the gap is exactly 30_000 and the
                                    // report is allowed. This composable never writes
                                    // lastSubmittedAtMillis itself; its holder is passed to the
                                    // action.
                                    submitError = "Give it a few seconds before sending another report."
                                    return@Button
                                }
                                val currentSnapshot = snapshotProvider()
                                if (currentSnapshot.userId.isBlank()) {
                                    // Uses the same fresh snapshot that is later sent, so the user
                                    // checked here is the user in the report.
                                    submitError = "Bug reports need you to be signed in first."
                                    return@Button
                                }

                                submitting = true
                                submitError = null
                                screenshotError = null
                                CrashContextReporter.setBugReportFlowState("submitting")
                                CrashContextReporter.setScreenshotAttachState(
                                    if (screenshotDraft != null) "queued" else "none",
                                )
                                CrashContextReporter.setDebugLogAttachState(
                                    if (attachDebugLog) "queued" else "none",
                                )
                                BugReportEventBuffer.record(
                                    "bug_report_submit_started",
                                    currentSnapshot.currentScreen,
                                    category,
                                )

                                scope.launch {
                                    // The submitting flag and the crash-context states are set
                                    // synchronously just above, so the next recomposition disables
                                    // every control before the coroutine runs. Nothing in this
                                    // file sets submitting back to false; its holder goes to the
                                    // action together with the description, message and attachment
                                    // holders. Note that screenshotErrorState is passed as
                                    // statusMessage and submitErrorState as errorMessage.
                                    submitBugReportAction(
                                        repository = repository,
                                        context = context,
                                        cleanDescription = input,
                                        snapshot = currentSnapshot,
                                        category = categoryState,
                                        severity = severityState,
                                        includeDebugInfo = includeDebugLogState,
                                        screenshotDraft = screenshotDraftState,
                                        attachDebugLog = attachDebugLogState,
                                        lastSubmitAtMillis = lastSubmittedAtMillisState,
                                        statusMessage = screenshotErrorState,
                                        description = descriptionInputState,
                                        errorMessage = submitErrorState,
                                        submitting = submittingState,
                                    )
                                }
                            },
                            modifier = Modifier.weight(1f),
                            enabled = !submitting && !capturingScreenshot,
                        ) {
                            // The label is chosen in order: while sending it always reads
                            // "Sending...". Otherwise, with both a screenshot draft and the log
                            // box ticked it reads "Submit + Files", and with only one of them it
                            // names that one.
                            Text(
                                text = when {
                                    submitting -> "Sending..."
                                    screenshotDraft != null && attachDebugLog -> "Submit + Files"
                                    screenshotDraft != null -> "Submit + Screenshot"
                                    attachDebugLog -> "Submit + Log"
                                    else -> "Submit"
                                },
                            )
                        }
                    }
                }
            }
        }
    }

    // Shown above the report dialog while it is open, since the flag is set from the screenshot
    // card's Attach button.
    if (showScreenshotPrompt) {
        // Dismissal is blocked only while a capture runs; the prompt closes itself before capture
        // starts.
        Dialog(
            onDismissRequest = { if (!capturingScreenshot) showScreenshotPrompt = false },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(22.dp),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(
                    containerColor = Color(0xFF1E161E),
                    contentColor = Color.White,
                ),
            ) {
                Column(
                    modifier = Modifier.padding(18.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(
                        text = "Attach Screenshot?",
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.ExtraBold,
                        color = Color(0xFFFFE66D),
                    )
                    Text(
                        text = "Screenshot may include player names, join codes, QR codes, scores, or other visible game info. Only attach it if you are okay sending what is currently visible.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = Color(0xFFE9DDE7),
                    )
                    Text(
                        text = "The screenshot is compressed to JPEG, capped under 1 MB, and uploaded only when you submit this report.",
                        style = MaterialTheme.typography.bodySmall,
                        color = Color(0xFFBFAFB9),
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        TextButton(
                            onClick = { showScreenshotPrompt = false },
                            modifier = Modifier.weight(1f),
                            enabled = !capturingScreenshot,
                        ) {
                            Text("Cancel")
                        }
                        // Both dialogs are closed and capturingScreenshot is set before the
                        // coroutine launches. The screen name is read once here, so the event and
                        // the capture action receive the same value.
                        Button(
                            onClick = {
                                showScreenshotPrompt = false
                                showReportDialog = false
                                capturingScreenshot = true
                                screenshotError = null
                                submitError = null
                                val currentScreen = snapshotProvider().currentScreen
                                CrashContextReporter.setScreenshotAttachState("capturing")
                                BugReportEventBuffer.record(
                                    "bug_report_screenshot_capture_started",
                                    currentScreen,
                                )
                                scope.launch {
                                    // The draft is stored only in memory until submit. Nothing is
                                    // uploaded at this point. The report dialog always comes back
                                    // and the busy flag is always cleared.
                                    captureBugReportScreenshotAction(
                                        context = context,
                                        screen = currentScreen,
                                        screenshotDraft = screenshotDraftState,
                                        statusMessage = screenshotErrorState,
                                        errorMessage = submitErrorState,
                                        capturingScreenshot = capturingScreenshotState,
                                        dialogOpen = showReportDialogState,
                                    )
                                }
                            },
                            modifier = Modifier.weight(1f),
                            enabled = !capturingScreenshot,
                        ) {
                            Text(if (capturingScreenshot) "Capturing..." else "Attach")
                        }
                    }
                }
            }
        }
    }
}

/**
 * Stateless card that reflects the current draft. The parent passes busy as submitting or
 * capturing, which disables its buttons for the whole time either job runs.
 */
@Composable
private fun BugReportScreenshotSection(
    draft: BugReportScreenshotDraft?,
    busy: Boolean,
    onAttach: () -> Unit,
    onRemove: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color(0xFF211821),
            contentColor = Color.White,
        ),
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = "Optional screenshot",
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Bold,
                color = Color(0xFFFFD8DD),
            )
            // The draft's own dimensions and size label are shown, for example "Attached:
            // 1080×2400, 412 KB." when sizeLabel is "412 KB".
            Text(
                text = if (draft == null) {
                    "No screenshot attached."
                } else {
                    "Attached: ${draft.width}×${draft.height}, ${draft.sizeLabel}."
                },
                style = MaterialTheme.typography.bodySmall,
                color = Color(0xFFE9DDE7),
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedButton(
                    onClick = onAttach,
                    modifier = Modifier.weight(1f),
                    enabled = !busy,
                ) {
                    // The same button replaces an existing draft; a new capture writes over the
                    // draft held in the parent.
                    Text(if (draft == null) "Attach screenshot" else "Replace screenshot")
                }
                // Remove appears only when a draft exists, so onRemove is never offered with
                // nothing to remove.
                if (draft != null) {
                    TextButton(
                        onClick = onRemove,
                        modifier = Modifier.weight(1f),
                        enabled = !busy,
                    ) {
                        Text("Remove")
                    }
                }
            }
        }
    }
}

/**
 * Stateless: the checkbox value and its changes belong to the parent's attachDebugLog state, and
 * the box is disabled while busy.
 */
@Composable
private fun BugReportDebugLogSection(
    attachDebugLog: Boolean,
    busy: Boolean,
    onToggle: (Boolean) -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color(0xFF211821),
            contentColor = Color.White,
        ),
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(
                    checked = attachDebugLog,
                    onCheckedChange = onToggle,
                    enabled = !busy,
                )
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "Attach compact debug log",
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.Bold,
                        color = Color(0xFFFFD8DD),
                    )
                    Text(
                        text = "Optional .txt file under 64 KB with app, mode, connection, location summary, and recent events. No full logcat or exact GPS.",
                        style = MaterialTheme.typography.bodySmall,
                        color = Color(0xFFE9DDE7),
                    )
                }
            }
        }
    }
}

/**
 * Builds the player-facing result text. An attachment counts as failed only when it was requested
 * and the result says it was not uploaded, so an unrequested attachment never produces a failure
 * line.
 */
internal fun bugReportSubmitMessage(
    screenshotRequested: Boolean,
    debugLogRequested: Boolean,
    result: com.galmelix.qrtaggame.bugreport.BugReportSubmitResult,
): String {
    // Each failure gets the result's error text after a colon when one exists. For example, with
    // the screenshot requested, not uploaded and error "timeout", the entry is "screenshot did not
    // attach: timeout"; with a null error it is just "screenshot did not attach".
    val failures = buildList {
        if (screenshotRequested && !result.screenshotUploaded) {
            add("screenshot did not attach${result.screenshotError?.let { ": $it" } ?: ""}")
        }
        if (debugLogRequested && !result.debugLogUploaded) {
            add("debug log did not attach${result.debugLogError?.let { ": $it" } ?: ""}")
        }
    }
    // Failures win over the success texts. If both attachments fail with no error text, the
    // message is "Bug report sent, but screenshot did not attach and debug log did not attach."
    // Only when nothing failed is the success text chosen by what was requested.
    return when {
        failures.isNotEmpty() -> "Bug report sent, but ${failures.joinToString(" and ")}."
        screenshotRequested && debugLogRequested -> "Bug report sent with screenshot and debug log. Thank you!"
        screenshotRequested -> "Bug report sent with screenshot. Thank you!"
        debugLogRequested -> "Bug report sent with debug log. Thank you!"
        else -> "Bug report sent. Thank you!"
    }
}

/**
 * Generic single-choice picker: the button shows the current value and the menu lists every option
 * in the given order.
 */
@Composable
private fun BugReportDropdown(
    label: String,
    selected: String,
    options: List<String>,
    onSelected: (String) -> Unit,
) {
    // The open state is local to each dropdown, so the category and severity menus open and close
    // independently.
    var expanded by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelLarge,
            color = Color(0xFFFFD8DD),
        )
        Box(modifier = Modifier.fillMaxWidth()) {
            OutlinedButton(
                onClick = { expanded = true },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(selected)
            }
            DropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false },
                modifier = Modifier
                    .fillMaxWidth(0.88f)
                    .background(Color(0xFF211821)),
            ) {
                // Picking an option reports it to the parent and closes the menu; picking the
                // option that is already selected still calls onSelected.
                options.forEach { option ->
                    DropdownMenuItem(
                        text = { Text(option) },
                        onClick = {
                            onSelected(option)
                            expanded = false
                        },
                    )
                }
            }
        }
    }
}
