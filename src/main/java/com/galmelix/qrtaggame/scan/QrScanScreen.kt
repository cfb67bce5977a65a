/*
 * Shows a full-screen QR scanning screen: it asks for the camera permission, shows a themed header
 * carrying a status message, and, once the permission is granted, shows a camera preview under
 * decorative overlays with a cancel button below. The preview comes from the LocalQrCameraPreview
 * composition local, and by default QrCameraPreview binds CameraX with an ML Kit QR decoder. Each
 * decoded frame's raw values flow into the scan handler in QrScanScreen. That handler either
 * passes the first value to onRawQrScanned or looks for a game invite, and writes status text into
 * scanMessage, which the header shows. The Canvas helpers at the end only paint the frame, the
 * shading and the reticle.
 */
package com.galmelix.qrtaggame.scan

import android.Manifest
import android.content.pm.PackageManager
import android.util.Size
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size as ComposeSize
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.galmelix.qrtaggame.copy.PlayerCopy
import com.galmelix.qrtaggame.localization.playerStringResource
import com.galmelix.qrtaggame.ui.gametheme.GameTheme
import com.galmelix.qrtaggame.ui.oyd.OydActionButton
import com.galmelix.qrtaggame.ui.oyd.OydBadge
import com.galmelix.qrtaggame.ui.oyd.OydButtonTone
import com.galmelix.qrtaggame.ui.oyd.oydReadableTextColor
import java.util.concurrent.Executors

/** The camera preview that every scan screen shows; the app's is the device camera. */
val LocalQrCameraPreview = staticCompositionLocalOf<@Composable ((List<String>) -> Boolean, (String) -> Unit) -> Unit> {
    { onQrValuesScanned, onScanMessage -> QrCameraPreview(onQrValuesScanned, onScanMessage) }
}

/**
 * When onRawQrScanned is supplied it takes every decoded value unchecked and onInviteScanned is
 * never reached. Otherwise only values that parseGameInvite accepts are handed on. The camera area
 * is composed only while hasCameraPermission is true, so the preview and its camera binding start
 * once the permission state flips to granted.
 */
@Composable
fun QrScanScreen(
    gameTheme: GameTheme,
    onInviteScanned: (GameInvite) -> Unit,
    onRawQrScanned: ((String) -> Unit)? = null,
    title: String = "Join the Chaos",
    initialScanMessage: String = "Center the QR code in the scope.",
    onCancel: () -> Unit
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Read once, at first composition, because remember has no keys; after that only the
    // permission launcher's result changes it.
    var hasCameraPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        )
    }
    // Keyed on initialScanMessage, so a new value from the caller resets the header text and
    // discards any scan status shown so far.
    var scanMessage by remember(initialScanMessage) { mutableStateOf(initialScanMessage) }
    // The result is written straight into the state, so a denial keeps the permission poster and
    // grant button on screen, and a grant swaps in the camera area on the next recomposition.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { granted -> hasCameraPermission = granted }
    )

    // Keyed on Unit, so this runs once each time the screen enters composition. It asks
    // automatically only when the permission is missing; later requests come from the grant
    // button.
    LaunchedEffect(Unit) {
        if (!hasCameraPermission) {
            permissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    // The screen's result callback: the raw values decoded from one camera frame. Barcodes without
    // a raw value are left out rather than counted as invalid. It answers true once a code has
    // been handed to a callback.
    val onQrValuesScanned: (List<String>) -> Boolean = handleScan@{ rawValues ->
        for (raw in rawValues) {
            // With a raw callback the first value wins and the loop ends there. For example, ["a",
            // "b"] hands on only "a" and returns true.
            if (onRawQrScanned != null) {
                scanMessage = "QR code found."
                onRawQrScanned(raw)
                return@handleScan true
            }
            // A value that isn't an invite does not stop the loop. For ["junk", invite], the
            // message is first set to the invalid text and is then replaced by "Game QR found."
            // when the invite is handed on.
            val invite = parseGameInvite(raw)
            if (invite != null) {
                scanMessage = "Game QR found."
                onInviteScanned(invite)
                return@handleScan true
            }
            // This text stays on screen only if no later value in the same frame parses as an
            // invite.
            scanMessage = "That QR code is not a valid game invite."
        }
        // False for an empty list or a frame with only invalid values, so the preview keeps
        // decoding later frames. An empty list leaves the message unchanged.
        false
    }

    // The gradient runs from surfaceAlt at the top to backgroundColor at the bottom.
    // statusBarsPadding keeps the header clear of the status bar.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(gameTheme.surfaceAlt, gameTheme.backgroundColor)))
            .statusBarsPadding(),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        ScannerPosterHeader(
            title = title,
            message = scanMessage,
            theme = gameTheme,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 12.dp)
        )

        // Without the permission, the camera preview is not composed at all, so no camera is bound
        // until the user grants access.
        if (!hasCameraPermission) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                ScannerInfoPoster(
                    title = playerStringResource(PlayerCopy.Scan.cameraNeeded),
                    body = playerStringResource(PlayerCopy.Scan.cameraPermissionNeeded),
                    theme = gameTheme,
                    modifier = Modifier.fillMaxWidth()
                )
                // Each tap launches the system request again, and the answer goes through the same
                // onResult that updates hasCameraPermission.
                OydActionButton(
                    text = playerStringResource(PlayerCopy.Scan.grantCameraPermission),
                    gameTheme = gameTheme,
                    tone = OydButtonTone.Primary,
                    onClick = { permissionLauncher.launch(Manifest.permission.CAMERA) }
                )
                OydActionButton(
                    text = playerStringResource(PlayerCopy.Common.cancel),
                    gameTheme = gameTheme,
                    tone = OydButtonTone.Danger,
                    onClick = onCancel
                )
            }
        } else {
            // weight(1f) gives the camera box all the height left between the header and the
            // cancel button.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp)
            ) {
                // This back plate is padded 5dp at start and top, while the front box is padded
                // 5dp at end and bottom. The danger-coloured layer therefore shows as a 5dp strip
                // to the right of and below the preview, like a hard drop shadow.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(start = 5.dp, top = 5.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(gameTheme.dangerColor.copy(alpha = 0.92f))
                )
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(end = 5.dp, bottom = 5.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(Color.Black)
                        .border(4.dp, Color(0xFF050505), RoundedCornerShape(4.dp))
                ) {
                    // The preview drawn here is whichever one the composition local provides. It
                    // receives the scan handler and a lambda that writes camera and decoding
                    // messages into the header state. It is the first child, so everything after
                    // it is drawn over the camera image.
                    LocalQrCameraPreview.current(onQrValuesScanned) { scanMessage = it }

                    // The overlay is drawn before the frame, so the frame's outline and corner
                    // marks sit on top of the shading.
                    ScopeCameraOverlay(modifier = Modifier.fillMaxSize())
                    ScopeCameraFrame(modifier = Modifier.fillMaxSize(), theme = gameTheme)

                    OydBadge(
                        text = playerStringResource(PlayerCopy.Scan.centerQr),
                        gameTheme = gameTheme,
                        accentColor = gameTheme.warningColor,
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(bottom = 14.dp)
                    )
                }
            }

            // This cancel button calls the same onCancel as the one in the permission branch, so
            // leaving works the same way with or without camera access.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 12.dp)
            ) {
                OydActionButton(
                    text = playerStringResource(PlayerCopy.Common.cancel),
                    gameTheme = gameTheme,
                    tone = OydButtonTone.Danger,
                    onClick = onCancel
                )
            }
        }
    }
}

/**
 * The camera preview with ML Kit QR decoding. The camera is bound once, when the preview view is
 * created, and released when the preview leaves composition. The raw values of each decoded frame
 * go to onQrValuesScanned, which answers true once a code has been handed on; camera and decoding
 * problems go to onScanMessage.
 */
@Composable
private fun QrCameraPreview(
    onQrValuesScanned: (List<String>) -> Boolean,
    onScanMessage: (String) -> Unit
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The analyzer outlives recompositions, so it reads the newest callbacks through these.
    val currentOnQrValuesScanned by rememberUpdatedState(onQrValuesScanned)
    val currentOnScanMessage by rememberUpdatedState(onScanMessage)
    // Frames are analysed one at a time on this single background thread, never on the main
    // thread. The executor is remembered so it survives recompositions, and it is shut down in
    // onDispose.
    val analysisExecutor = remember { Executors.newSingleThreadExecutor() }
    // The scanner is created later, inside the provider listener, but onDispose must close it.
    // This list lets disposal close whatever was created, and nothing if the provider never became
    // ready.
    val scannerHolder = remember { mutableListOf<BarcodeScanner>() }

    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { viewContext ->
            PreviewView(viewContext).apply {
                // FILL_CENTER scales the preview to fill the view and crops the overflow. The
                // analysis use case still receives whole camera frames, so a code outside the
                // visible area can still be decoded.
                scaleType = PreviewView.ScaleType.FILL_CENTER
            }.also { previewView ->
                // The camera is bound here, once, when the view is created.
                val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
                // The listener runs on the main executor after the provider future completes, so
                // get() inside it returns at once instead of blocking.
                cameraProviderFuture.addListener(
                    {
                        val cameraProvider = cameraProviderFuture.get()
                        // The Preview use case renders into the PreviewView's surface; it is bound
                        // together with the analysis use case below.
                        val preview = Preview.Builder().build().also {
                            it.setSurfaceProvider(previewView.surfaceProvider)
                        }
                        // Restricting the formats to QR means ML Kit reports no other barcode
                        // types, so the handler only ever sees QR values.
                        val options = BarcodeScannerOptions.Builder()
                            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                            .build()
                        val scanner = BarcodeScanning.getClient(options)
                        scannerHolder.add(scanner)
                        // Once a code has been handed to a callback, this flag makes
                        // later frames close at once without being decoded. The
                        // camera is bound once per screen, so a new screen scans afresh.
                        var hasScanned = false

                        // STRATEGY_KEEP_ONLY_LATEST drops frames that arrive while one is still in
                        // use, so analysis never queues a backlog. CameraX delivers no new frame
                        // until the current ImageProxy is closed, which is why every path below
                        // closes it.
                        val analysis = ImageAnalysis.Builder()
                            .setTargetResolution(Size(1280, 720))
                            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                            .build()
                        analysis.setAnalyzer(analysisExecutor) { imageProxy ->
                            if (hasScanned) {
                                imageProxy.close()
                                return@setAnalyzer
                            }

                            // A proxy without a media image cannot be decoded; it is closed and
                            // skipped so the next frame can arrive.
                            val mediaImage = imageProxy.image
                            if (mediaImage == null) {
                                imageProxy.close()
                                return@setAnalyzer
                            }

                            // Passing rotationDegrees lets ML Kit treat the frame as upright
                            // whatever the sensor orientation is.
                            val inputImage = InputImage.fromMediaImage(
                                mediaImage,
                                imageProxy.imageInfo.rotationDegrees
                            )
                            // process runs asynchronously, so the proxy stays open until the
                            // complete listener fires. That listener runs after success and after
                            // failure alike, closing each decoded frame once.
                            scanner.process(inputImage)
                                .addOnSuccessListener { barcodes ->
                                    // Once the screen has handed a code on, later frames
                                    // are no longer decoded.
                                    if (currentOnQrValuesScanned(barcodes.mapNotNull { it.rawValue })) {
                                        hasScanned = true
                                    }
                                }
                                .addOnFailureListener {
                                    // A decoding failure replaces the header text but does not set
                                    // hasScanned, so later frames are still tried.
                                    currentOnScanMessage("Could not read QR code.")
                                }
                                .addOnCompleteListener {
                                    imageProxy.close()
                                }
                        }

                        try {
                            // unbindAll clears any use cases already bound to the process-wide
                            // provider before this pair is bound. bindToLifecycle then starts and
                            // stops the camera with lifecycleOwner.
                            cameraProvider.unbindAll()
                            val selector = CameraSelector.DEFAULT_BACK_CAMERA
                            cameraProvider.bindToLifecycle(
                                lifecycleOwner,
                                selector,
                                preview,
                                analysis
                            )
                        } catch (ex: Exception) {
                            // Binding errors are shown in the header, with a fixed fallback when
                            // the exception has no message. No camera frames arrive in that case.
                            currentOnScanMessage(ex.message ?: "Could not start camera.")
                        }
                    },
                    ContextCompat.getMainExecutor(context)
                )
            }
        }
    )

    DisposableEffect(Unit) {
        // Releases the camera, the scanner and the analysis thread when the preview leaves composition. get()
        // waits if the provider is not ready yet.
        onDispose {
            // The camera is unbound first, so no new frames are handed to the analyzer. shutdown
            // then stops the executor from accepting more work, while tasks already submitted
            // still run. Finally every scanner created for this preview is closed.
            ProcessCameraProvider.getInstance(context).get().unbindAll()
            analysisExecutor.shutdown()
            scannerHolder.forEach { it.close() }
        }
    }
}

/**
 * Uses the same offset-shadow layering as the camera box. The front surface is a fixed colour not
 * taken from the theme, and oydReadableTextColor picks the ink for it. The title is uppercased and
 * kept to one line; the message gets two lines, and both end in an ellipsis when too long.
 */
@Composable
private fun ScannerPosterHeader(
    title: String,
    message: String,
    theme: GameTheme,
    modifier: Modifier = Modifier
) {
    val surface = Color(0xFFFFF1D2)
    val ink = oydReadableTextColor(surface)

    Box(modifier = modifier) {
        // The back plate has a fixed 88dp height, set independently of the content column in front
        // of it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 5.dp, top = 5.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(theme.dangerColor.copy(alpha = 0.90f))
                .height(88.dp)
        )
        // The column's end and bottom padding leave the 5dp shadow strip uncovered. The inner
        // padding is applied after the border, so the text sits inside the 4dp outline.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(end = 5.dp, bottom = 5.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(surface.copy(alpha = 0.98f))
                .border(4.dp, Color(0xFF050505), RoundedCornerShape(4.dp))
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            OydBadge(
                text = playerStringResource(PlayerCopy.Scan.scanZone),
                gameTheme = theme,
                accentColor = theme.primaryColor
            )
            Text(
                text = title.uppercase(),
                color = ink,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Black,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = message,
                color = ink.copy(alpha = 0.84f),
                style = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * The ink colour is chosen against the opaque surfaceColor even though the fill uses it at 0.94
 * alpha. The same ink also draws the 4dp border. The title is one ellipsized line, and the body
 * wraps without a line limit.
 */
@Composable
private fun ScannerInfoPoster(
    title: String,
    body: String,
    theme: GameTheme,
    modifier: Modifier = Modifier
) {
    val background = theme.surfaceColor.copy(alpha = 0.94f)
    val ink = oydReadableTextColor(theme.surfaceColor)
    Box(modifier = modifier) {
        // The warning-coloured back plate has a fixed 104dp height and shows 5dp to the right of
        // and below the content.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 5.dp, top = 5.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(theme.warningColor.copy(alpha = 0.92f))
                .height(104.dp)
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(end = 5.dp, bottom = 5.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(background)
                .border(4.dp, ink, RoundedCornerShape(4.dp))
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = title,
                modifier = Modifier.fillMaxWidth(),
                color = ink,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = body,
                modifier = Modifier.fillMaxWidth(),
                color = ink.copy(alpha = 0.88f),
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * Strokes are centred on their path, so the outer rectangle is inset by half its width to keep the
 * whole stroke inside the canvas. For example, a 3px stroke is inset 1.5px and covers pixels 0 to
 * 3 on each side. A second, fainter rectangle sits 3dp in with a 1dp stroke. The top and bottom
 * rules are centred on the canvas edges.
 */
@Composable
private fun ScopeCameraFrame(
    modifier: Modifier = Modifier,
    theme: GameTheme
) {
    androidx.compose.foundation.Canvas(modifier = modifier) {
        val lineColor = theme.borderColor.copy(alpha = 0.95f)
        val faintLine = theme.primaryColor.copy(alpha = 0.35f)
        val ruleLine = theme.textColor.copy(alpha = 0.22f)
        val outlineWidth = 1.5.dp.toPx()
        val inset = outlineWidth / 2f
        drawRect(
            color = lineColor,
            topLeft = Offset(inset, inset),
            size = ComposeSize(size.width - outlineWidth, size.height - outlineWidth),
            style = Stroke(width = outlineWidth)
        )
        drawRect(
            color = faintLine,
            topLeft = Offset(3.dp.toPx(), 3.dp.toPx()),
            size = ComposeSize(size.width - 6.dp.toPx(), size.height - 6.dp.toPx()),
            style = Stroke(width = 1.dp.toPx())
        )
        drawLine(
            color = ruleLine,
            start = Offset(0f, 0f),
            end = Offset(size.width, 0f),
            strokeWidth = 2.dp.toPx()
        )
        drawLine(
            color = ruleLine,
            start = Offset(0f, size.height),
            end = Offset(size.width, size.height),
            strokeWidth = 2.dp.toPx()
        )

        val cornerLength = 34.dp.toPx()
        val cornerStroke = 3.dp.toPx()
        // The sign pairs point each corner's arms inward from its canvas corner; for example (-1,
        // 1) at the top-right draws one arm leftward and one downward.
        drawCorner(lineColor, cornerLength, cornerStroke, 0f, 0f, 1f, 1f)
        drawCorner(lineColor, cornerLength, cornerStroke, size.width, 0f, -1f, 1f)
        drawCorner(lineColor, cornerLength, cornerStroke, 0f, size.height, 1f, -1f)
        drawCorner(lineColor, cornerLength, cornerStroke, size.width, size.height, -1f, -1f)
    }
}

/**
 * Draws an L-shaped mark from (x, y): a horizontal arm of length times dx and a vertical arm of
 * length times dy, with the signs choosing the direction. Square caps extend each arm by half the
 * stroke width at both ends, so the two arms overlap into a filled corner instead of leaving a
 * notch.
 */
private fun DrawScope.drawCorner(
    color: Color,
    length: Float,
    stroke: Float,
    x: Float,
    y: Float,
    dx: Float,
    dy: Float
) {
    drawLine(
        color = color,
        start = Offset(x, y),
        end = Offset(x + length * dx, y),
        strokeWidth = stroke,
        cap = StrokeCap.Square
    )
    drawLine(
        color = color,
        start = Offset(x, y),
        end = Offset(x, y + length * dy),
        strokeWidth = stroke,
        cap = StrokeCap.Square
    )
}

/**
 * The aperture circle's diameter is 88% of the shorter side, centred in the canvas. For a 400x600
 * canvas the diameter is 352, so the radius is 176 and the centre is (200, 300). Every reticle
 * measurement below is derived from that radius or from fixed dp sizes.
 */
@Composable
private fun ScopeCameraOverlay(modifier: Modifier = Modifier) {
    androidx.compose.foundation.Canvas(modifier = modifier) {
        val diameter = minOf(size.width, size.height) * 0.88f
        val radius = diameter / 2f
        val cx = size.width / 2f
        val cy = size.height / 2f
        val center = Offset(cx, cy)
        val apertureRect = Rect(cx - radius, cy - radius, cx + radius, cy + radius)
        val aperturePath = Path().apply { addOval(apertureRect) }

        // Inside the lens: a transparent centre that darkens toward the rim.
        drawContext.canvas.save()
        // The clip applies only to the gradient, and restore in finally removes it even if drawing
        // throws, so the shade and rim drawn later are not clipped to the circle. The four
        // gradient stops are evenly spaced: clear out to a third of the radius, 0.10 black at two
        // thirds, 0.34 at the rim. With radius 176, that is clear to about 59px and 0.10 at about
        // 117px.
        try {
            drawContext.transform.clipPath(aperturePath, ClipOp.Intersect)
            drawRect(
                brush = Brush.radialGradient(
                    colors = listOf(
                        Color.Transparent,
                        Color.Transparent,
                        Color.Black.copy(alpha = 0.10f),
                        Color.Black.copy(alpha = 0.34f)
                    ),
                    center = center,
                    radius = radius
                ),
                size = size
            )
        } finally {
            drawContext.canvas.restore()
        }

        // With EvenOdd filling, the region inside both the rectangle and the oval cancels out, so
        // the 0.54 black shade covers only the area outside the aperture.
        val shade = Path().apply {
            fillType = PathFillType.EvenOdd
            addRect(Rect(0f, 0f, size.width, size.height))
            addOval(apertureRect)
        }
        drawPath(
            path = shade,
            color = Color.Black.copy(alpha = 0.54f),
            blendMode = BlendMode.SrcOver
        )

        // Bubble-lens edge: dark rim and thin highlight.
        drawCircle(
            color = Color.Black.copy(alpha = 0.58f),
            radius = radius,
            center = center,
            style = Stroke(width = 3.dp.toPx())
        )
        // The highlight ring sits 2dp inside the dark rim's radius with a 1dp stroke, giving the
        // rim its thin light edge.
        drawCircle(
            color = Color.White.copy(alpha = 0.18f),
            radius = radius - 2.dp.toPx(),
            center = center,
            style = Stroke(width = 1.dp.toPx())
        )

        // Rifle reticle: open crosshair (center gap stays visible), graduated stadiameter marks,
        // corner brackets framing the usable scan window, and a small red dot at the exact center.
        val crossDark = Color.Black.copy(alpha = 0.72f)
        val crossLight = Color.White.copy(alpha = 0.36f)
        val crossStroke = 1.2.dp.toPx()
        fun crossLine(start: Offset, end: Offset, widthPx: Float = crossStroke) {
            drawLine(color = crossLight, start = start, end = end, strokeWidth = widthPx + 1.5.dp.toPx(), cap = StrokeCap.Square)
            drawLine(color = crossDark, start = start, end = end, strokeWidth = widthPx, cap = StrokeCap.Square)
        }

        val heavyStroke = 5.dp.toPx()
        val centerGap = 34.dp.toPx()
        val heavyLength = 42.dp.toPx()
        // These four thin arms run from the rim to centerGap from the centre. With the 400x600
        // example at one pixel per dp, the left arm runs from x=24 to x=166. The heavy posts that
        // follow are drawn over the outer 42dp of each arm, from x=24 to x=66.
        crossLine(Offset(cx - radius, cy), Offset(cx - centerGap, cy))
        crossLine(Offset(cx + centerGap, cy), Offset(cx + radius, cy))
        crossLine(Offset(cx, cy - radius), Offset(cx, cy - centerGap))
        crossLine(Offset(cx, cy + centerGap), Offset(cx, cy + radius))
        crossLine(Offset(cx - radius, cy), Offset(cx - radius + heavyLength, cy), widthPx = heavyStroke)
        crossLine(Offset(cx + radius - heavyLength, cy), Offset(cx + radius, cy), widthPx = heavyStroke)
        crossLine(Offset(cx, cy - radius), Offset(cx, cy - radius + heavyLength), widthPx = heavyStroke)
        crossLine(Offset(cx, cy + radius - heavyLength), Offset(cx, cy + radius), widthPx = heavyStroke)

        // The inner ring's radius is 23% of the aperture radius, about 40.5px when the radius is
        // 176.
        drawCircle(
            color = crossDark.copy(alpha = 0.62f),
            radius = radius * 0.23f,
            center = center,
            style = Stroke(width = crossStroke)
        )

        // Stadiameter graduations: small ticks at range-marked intervals on both axes.
        val tickSize = 9.dp.toPx()
        // Each distance is drawn on both sides of both axes, giving twelve tick lines, each 18dp
        // long. With radius 176 the ticks sit about 56.3, 84.5 and 116.2px from the centre, all
        // beyond the 34dp centre gap, so they cross the thin arms.
        listOf(radius * 0.32f, radius * 0.48f, radius * 0.66f).forEach { r ->
            listOf(-1f, 1f).forEach { side ->
                val d = r * side
                crossLine(Offset(cx + d, cy - tickSize), Offset(cx + d, cy + tickSize))
                crossLine(Offset(cx - tickSize, cy + d), Offset(cx + tickSize, cy + d))
            }
        }

        // Corner brackets framing the central scan window (where the QR should sit).
        val window = radius * 0.42f
        // With radius 176, window is about 73.9px, so the brackets outline a square about 148px
        // wide around the centre. Each bracket arm is 28dp long and points inward.
        val bracket = 28.dp.toPx()
        val bracketColor = Color.Red.copy(alpha = 0.72f)
        // Works like drawCorner, but the colour is fixed red and the stroke 2dp, and it closes
        // over bracket from the enclosing scope.
        fun bracketCorner(x: Float, y: Float, dx: Float, dy: Float) {
            drawLine(bracketColor, Offset(x, y), Offset(x + bracket * dx, y), strokeWidth = 2.dp.toPx(), cap = StrokeCap.Square)
            drawLine(bracketColor, Offset(x, y), Offset(x, y + bracket * dy), strokeWidth = 2.dp.toPx(), cap = StrokeCap.Square)
        }
        // The sign pairs mirror the bracket at each corner of the window so that both arms point
        // back toward the centre.
        bracketCorner(cx - window, cy - window, 1f, 1f)
        bracketCorner(cx + window, cy - window, -1f, 1f)
        bracketCorner(cx - window, cy + window, 1f, -1f)
        bracketCorner(cx + window, cy + window, -1f, -1f)

        // Aim point: small red dot at the exact centre.
        drawCircle(
            color = Color.Red.copy(alpha = 0.92f),
            radius = 4.5.dp.toPx(),
            center = center
        )
    }
}
