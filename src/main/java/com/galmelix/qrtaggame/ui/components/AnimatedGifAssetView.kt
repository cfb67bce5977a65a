/*
 * Composable helpers that show a GIF from the app's assets folder, either animated or as a still
 * first frame, by wrapping classic Android views in `AndroidView`. `AnimatedGifAssetView` chooses
 * between an `ImageDecoder`-based `ImageView` and a `WebView` that renders a small HTML page built
 * by `animatedGifHtml`. Each `update` block stores a string key in the view's `tag` and returns
 * early when the key is unchanged. This is what stops every recomposition from re-reading and
 * re-decoding the asset. A failed load leaves the view empty with a translucent white background.
 */
package com.galmelix.qrtaggame.ui.components

import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.os.Build
import android.webkit.WebView
import android.widget.ImageView
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import java.nio.ByteBuffer

/**
 * Shows an animated asset GIF. The native path is used only when the caller asks for it and the
 * device is on API 28 or later; every other call falls back to the WebView.
 */
@Composable
fun AnimatedGifAssetView(
    assetPath: String,
    modifier: Modifier = Modifier,
    playKey: Any? = null,
    preferNative: Boolean = false,
    autoPlay: Boolean = true,
) {
    // `ImageDecoder` and `AnimatedImageDrawable` exist only from API 28 (P), so `preferNative`
    // alone is not enough to take the native path.
    if (preferNative && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        NativeAnimatedGifAssetView(
            assetPath = assetPath,
            modifier = modifier,
            playKey = playKey,
            autoPlay = autoPlay,
        )
    } else {
        // `autoPlay` is not forwarded here, so the WebView path always animates. Changing
        // `playKey` reloads the page, which starts the GIF again from its beginning.
        WebAnimatedGifAssetView(
            assetPath = assetPath,
            modifier = modifier,
            playKey = playKey,
        )
    }
}

/**
 * Shows only a still image of a GIF asset. `BitmapFactory` decodes just the first frame of a GIF
 * into an ordinary bitmap.
 */
@Composable
fun GifFirstFrameAssetView(
    assetPath: String,
    modifier: Modifier = Modifier,
) {
    // The view is configured once in `factory`. `update` runs on every recomposition and reloads
    // only when the path-based tag changes.
    AndroidView(
        factory = { context ->
            ImageView(context).apply {
                setBackgroundColor(Color.TRANSPARENT)
                adjustViewBounds = true
                scaleType = ImageView.ScaleType.FIT_CENTER
            }
        },
        modifier = modifier,
        update = { imageView ->
            val normalizedPath = assetPath.replace("\\", "/").trimStart(*charArrayOf())
            val viewTag = "first-frame::$normalizedPath"
            if (imageView.tag == viewTag) return@AndroidView

            imageView.tag = viewTag
            imageView.setImageDrawable(null)

            runCatching {
                // `decodeStream` returns null for data it cannot decode rather than throwing. A
                // null result and an exception both end in the same translucent fallback.
                imageView.context.assets.open(normalizedPath).use { inputStream ->
                    BitmapFactory.decodeStream(inputStream)
                }
            }.onSuccess { bitmap ->
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap)
                } else {
                    // An alpha of 70 out of 255 gives a faint white box that marks where the
                    // missing image would be.
                    imageView.setBackgroundColor(Color.argb(70, 255, 255, 255))
                }
            }.onFailure {
                imageView.setBackgroundColor(Color.argb(70, 255, 255, 255))
            }
        },
    )
}

/**
 * Uses `ImageDecoder` so the asset becomes an `AnimatedImageDrawable` that loops forever. The tag
 * also encodes `autoPlay`, so toggling it produces a new tag and reloads the asset rather than
 * only pausing it.
 */
@Composable
private fun NativeAnimatedGifAssetView(
    assetPath: String,
    modifier: Modifier = Modifier,
    playKey: Any? = null,
    autoPlay: Boolean = true,
) {
    // A blank or null `playKey` falls back to the path. For example, a key of `"2"` on
    // `"gifs/a.gif"` with autoPlay true gives the tag `"gifs/a.gif::2::autoPlay=true"`.
    AndroidView(
        factory = { context ->
            ImageView(context).apply {
                setBackgroundColor(Color.TRANSPARENT)
                adjustViewBounds = true
                scaleType = ImageView.ScaleType.FIT_CENTER
            }
        },
        modifier = modifier,
        update = { imageView ->
            val normalizedPath = assetPath.replace("\\", "/").trimStart(*charArrayOf())
            val playIdentity = playKey?.toString()?.takeIf { it.isNotBlank() } ?: normalizedPath
            val viewTag = "$normalizedPath::$playIdentity::autoPlay=$autoPlay"
            if (imageView.tag == viewTag) {
                // Same asset already loaded: only sync the play state.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // The safe cast yields null for a still image. The `?.` calls below then do
                    // nothing.
                    val currentDrawable = imageView.drawable as? AnimatedImageDrawable
                    if (autoPlay) {
                        currentDrawable?.start()
                    } else {
                        currentDrawable?.stop()
                    }
                }
                // With the tag unchanged, the drawable is kept, and start or stop is simply
                // re-applied on each recomposition.
                return@AndroidView
            }

            imageView.tag = viewTag
            imageView.setImageDrawable(null)

            runCatching {
                // The old drawable was cleared just before this, so a failure here leaves no image
                // from the previous asset.
                val context = imageView.context
                // `use` closes the asset stream before decoding. The decoder then reads from the
                // in-memory copy of the bytes.
                val bytes = context.assets.open(normalizedPath).use { it.readBytes() }
                val source = ImageDecoder.createSource(ByteBuffer.wrap(bytes))
                val drawable = ImageDecoder.decodeDrawable(source)
                imageView.setImageDrawable(drawable)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && drawable is AnimatedImageDrawable) {
                    // GIFs otherwise follow the loop count stored in the file. This forces endless
                    // looping.
                    drawable.repeatCount = AnimatedImageDrawable.REPEAT_INFINITE
                    if (autoPlay) {
                        drawable.start()
                    } else {
                        drawable.stop()
                    }
                }
            }.onFailure {
                imageView.setBackgroundColor(Color.argb(70, 255, 255, 255))
            }
        },
    )
}

/**
 * Renders the GIF inside a WebView. The view is made transparent and non-interactive, so it
 * behaves like an image and does not take touches or focus.
 */
@Composable
private fun WebAnimatedGifAssetView(
    assetPath: String,
    modifier: Modifier = Modifier,
    playKey: Any? = null,
) {
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                setBackgroundColor(Color.TRANSPARENT)
                isVerticalScrollBarEnabled = false
                isHorizontalScrollBarEnabled = false
                isClickable = false
                isFocusable = false
                isFocusableInTouchMode = false
                isLongClickable = false
                overScrollMode = WebView.OVER_SCROLL_NEVER
                // The page is static HTML with no script.
                settings.javaScriptEnabled = false
                settings.loadsImagesAutomatically = true
                settings.allowFileAccess = true
                settings.allowContentAccess = true
                settings.mediaPlaybackRequiresUserGesture = false
            }
        },
        modifier = modifier,
        update = { webView ->
            val normalizedPath = assetPath.replace("\\", "/").trimStart(*charArrayOf())
            val playIdentity = playKey?.toString()?.takeIf { it.isNotBlank() } ?: normalizedPath
            val viewTag = "$normalizedPath::$playIdentity"
            if (webView.tag == viewTag) return@AndroidView

            webView.tag = viewTag
            webView.loadDataWithBaseURL(
                "file:///android_asset/",
                animatedGifHtml(normalizedPath),
                "text/html",
                "UTF-8",
                null,
            )
        },
    )
}

/**
 * Builds a page that centres the GIF with `object-fit: contain`. A faint glyph sits on a lower
 * layer (`z-index` 0) and shows through while the image loads or if it fails.
 */
private fun animatedGifHtml(assetPath: String): String {
    // Double quotes are removed so that the path cannot close the `src` attribute it is inserted
    // into.
    val imageUrl = "file:///android_asset/${assetPath.replace("\\", "/").replace("\"", "").trimStart(*charArrayOf())}"
    return """
        <!doctype html>
        <html>
            <head>
                <meta name="viewport" content="width=device-width, initial-scale=1.0" />
                <style>
                    html, body {
                        margin: 0;
                        padding: 0;
                        width: 100%;
                        height: 100%;
                        background: transparent;
                        overflow: hidden;
                    }
                    body {
                        position: relative;
                        display: flex;
                        align-items: center;
                        justify-content: center;
                    }
                    body::before {
                        content: '👻';
                        position: absolute;
                        inset: 0;
                        display: flex;
                        align-items: center;
                        justify-content: center;
                        font-size: 86px;
                        opacity: 0.28;
                        z-index: 0;
                    }
                    img {
                        position: relative;
                        z-index: 1;
                        display: block;
                        max-width: 100%;
                        max-height: 100%;
                        width: 100%;
                        height: 100%;
                        object-fit: contain;
                        border-radius: 22px;
                    }
                </style>
            </head>
            <body>
                <img src="$imageUrl" />
            </body>
        </html>
    """.trimIndent()
}
