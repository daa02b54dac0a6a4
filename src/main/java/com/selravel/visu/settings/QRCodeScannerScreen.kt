/*
 * Scans QR codes from the back camera, with CameraX supplying the frames and ZXing decoding them.
 * decodeQrCode is the plain decode step, and QrCodeAnalyzer runs it on the luminance plane of each
 * frame on a background executor. QRCodeScannerScreen asks for the camera permission and, once it
 * is granted, binds the preview and the analysis to the lifecycle owner; it then posts each
 * decoded text to the main thread. The screen owns one single-thread executor and the camera
 * binding, and it releases both on dispose. Scanning does not stop after a hit, so the same code
 * can be reported for many frames in a row.
 */
package com.selravel.visu.settings

import android.Manifest
import android.content.pm.PackageManager
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.lifecycle.awaitInstance
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.selravel.visu.R
import java.util.concurrent.Executors

/**
 * Reads the QR code in a picture, or returns null when the picture holds none.
 */
fun decodeQrCode(source: LuminanceSource): String? = try {
    // HybridBinarizer turns luminance into black and white, and TRY_HARDER spends more time per
    // frame to find a code. A new reader is made on every call, so no reader state is shared
    // between calls.
    QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.TRY_HARDER to true)).text
} catch (e: ReaderException) {
    // Not finding a code, or a failed checksum or format, is the normal result for most frames and
    // yields null; any other exception still propagates.
    null
}

/**
 * Decodes each camera frame from its luminance (Y) plane and reports every QR text it finds.
 */
class QrCodeAnalyzer(private val onResult: (String) -> Unit) : ImageAnalysis.Analyzer {
    /**
     * Runs on the analysis executor, one frame at a time.
     */
    override fun analyze(image: ImageProxy) {
        try {
            // Plane 0 of CameraX's default YUV_420_888 frames is the Y (luminance) plane, which is
            // all that ZXing needs.
            val plane = image.planes[0]
            // The buffer is copied into an array because PlanarYUVLuminanceSource takes a byte
            // array.
            val bytes = ByteArray(plane.buffer.remaining())
            plane.buffer.get(bytes)
            // rowStride can exceed the width, so the rows are read from the wider data.
            val source = PlanarYUVLuminanceSource(
                bytes, plane.rowStride, image.height, 0, 0, image.width, image.height, false
            )
            // onResult is called on the analysis thread, which is why the screen hands the text on
            // to the main executor.
            decodeQrCode(source)?.let(onResult)
        } finally {
            // The image is closed in finally so the camera keeps delivering frames even when
            // decoding throws.
            image.close()
        }
    }
}

/**
 * Camera preview that reports the text of each QR code it sees through onResult until it is
 * closed. Asks for the camera permission first.
 */
@Composable
fun QRCodeScannerScreen(onResult: (String) -> Unit, onClose: () -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The analyzer is built once, and through this holder it still calls the latest onResult.
    val currentOnResult by rememberUpdatedState(onResult)
    // Permission is read once at first composition and changes afterwards only through the
    // launcher's result.
    var hasPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    // Setting hasPermission here restarts the binding effect below.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> hasPermission = granted }
    // Holds the provider so dispose can unbind it; it stays null until awaitInstance returns, so
    // leaving the screen earlier unbinds nothing.
    val cameraProvider = remember { mutableStateOf<ProcessCameraProvider?>(null) }
    // A single thread means frames are analyzed in order and never at the same time.
    val analysisExecutor = remember { Executors.newSingleThreadExecutor() }

    // Created once and reused, so the AndroidView and the Preview use the same surface.
    val previewView = remember { PreviewView(context) }

    LaunchedEffect(Unit) {
        // Asks automatically only on first composition; after a denial, only the button asks
        // again.
        if (!hasPermission) permissionLauncher.launch(Manifest.permission.CAMERA)
    }
    // Binds the preview and the QR analysis to the camera once the permission is there.
    LaunchedEffect(hasPermission) {
        if (!hasPermission) return@LaunchedEffect
        try {
            // Suspends until the provider is ready; if the screen leaves composition first, the
            // coroutine is cancelled and nothing is bound.
            val provider = ProcessCameraProvider.awaitInstance(context)
            cameraProvider.value = provider
            val preview = Preview.Builder().build()
            preview.surfaceProvider = previewView.surfaceProvider
            // KEEP_ONLY_LATEST drops frames that arrive while one is being decoded, so slow
            // decoding does not build a backlog.
            val analysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
            val mainExecutor = ContextCompat.getMainExecutor(context)
            // The analyzer reports on the executor thread, so the text is posted to the main
            // thread before the callback runs.
            analysis.setAnalyzer(analysisExecutor, QrCodeAnalyzer { text ->
                mainExecutor.execute { currentOnResult(text) }
            })
            // Clears every use case bound to the process-wide provider, so a rerun of this effect
            // does not add a second preview and analysis.
            provider.unbindAll()
            // Tied to lifecycleOwner, so the camera stops and restarts with that lifecycle.
            provider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
        } catch (e: Exception) {
            // A failure is only logged, and the screen stays black behind the close button.
            Log.e("QRCodeScanner", "Camera could not be started", e)
        }
    }
    DisposableEffect(Unit) {
        onDispose {
            cameraProvider.value?.unbindAll()
            // No further tasks are accepted once the executor is shut down, and an analysis
            // already running may still finish.
            analysisExecutor.shutdown()
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // The preview is shown only with permission; otherwise the prompt below replaces it.
        if (hasPermission) {
            AndroidView(
                factory = { previewView },
                modifier = Modifier.fillMaxSize()
            )
        } else {
            Column(
                modifier = Modifier.align(Alignment.Center).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(stringResource(R.string.camera_permission_required), color = Color.White)
                // The result comes back through the same launcher callback, so a grant here starts
                // the camera.
                Button(onClick = { permissionLauncher.launch(Manifest.permission.CAMERA) }) {
                    Text(stringResource(R.string.grant_permission))
                }
            }
        }
        // Declared last in the Box so it is drawn above the preview, and it is shown with or
        // without permission.
        IconButton(onClick = onClose, modifier = Modifier.align(Alignment.TopEnd).padding(8.dp)) {
            Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.close), tint = Color.White)
        }
    }
}
