/*
 * Runs one consented screen-capture session for a pending request. onStartCommand checks the
 * intent's action, command, request id, registry match and consent result, in that order, before
 * it enters the foreground and calls startProjection. startProjection mirrors the display into a
 * virtual display backed by an ImageReader, with a dedicated handler thread, and arms a timeout on
 * that thread. Frames are reduced by buildMetadata to a hash, size and average luminance, and
 * releaseImage zeroes writable buffers before closing them. Every exit path goes through
 * stopCapture, whose finished flag ensures cleanup and failure reporting happen at most once.
 */
package com.galnerio.client.runtime

import android.app.Service
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.PixelFormat
import android.graphics.Rect
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.core.app.NotificationCompat
import com.galnerio.client.R
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

// Projeção, captura e baixa imediata dos pixels efêmeros
class GalnerioContextCaptureService : Service() {
    /**
     * Set only after the intent passes validation; stopCapture uses it to consume the pending
     * registry entry, and when it is null no failure event is sent.
     */
    @JvmField var requestId: String? = null
    /**
     * Read from the intent with a default of 0, which the activity check rejects; reportFailure
     * takes the later of this value and the current time, so an event never predates the request.
     */
    @JvmField var startedAt = 0L
    /**
     * Together with the handles below, this is created in startProjection and nulled in
     * releaseResources, so a repeated release finds nulls and does nothing.
     */
    private var captureThread: HandlerThread? = null
    private var captureHandler: Handler? = null
    private var imageReader: ImageReader? = null
    private var virtualDisplay: VirtualDisplay? = null
    private var mediaProjection: MediaProjection? = null
    private var projectionCallback: MediaProjection.Callback? = null
    private var timeoutTask: Runnable? = null
    /**
     * Set once validation succeeds and never reset, so later start commands to the same instance
     * are ignored while a capture runs or after it has failed.
     */
    private var captureStarted = false
    /**
     * Flipped from false to true only in stopCapture; onDestroy reads it to choose between a full
     * stop and a plain resource release.
     */
    @JvmField val finished = AtomicBoolean(false)
    @JvmField val stopRequested = AtomicBoolean(false)
    /**
     * Starts with the only accepted command and is overwritten with that same value; reportFailure
     * sends it as the command field of error events.
     */
    @JvmField var command = "run:djow/context/capture/start"

    override fun onCreate() {
        super.onCreate()
        // Canais de notificação só existem a partir da API 26
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        // The channel comes from AndroidObjects with its badge hidden; on API 26 and later, the
        // foreground notification built in startForegroundNotification needs a registered channel.
        val channel = AndroidObjects.createContextCaptureChannel().apply {
            AndroidObjects.hideChannelBadge(this)
        }
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(channel)
    }

    /**
     * Every path returns START_NOT_STICKY, so the system does not restart the service with a null
     * intent after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val item = intent
        // Comando, pedido e permissão aceitam somente o escopo privado exato
        if (item == null || item.action != "com.galnerio.client.DJOW_CONTEXT_CAPTURE") {
            logCaptureError("DJOW_CONTEXT_CAPTURE_INTENT_INVALID")
            stopSelfSafely()
            return START_NOT_STICKY
        }
        // A duplicate start returns without calling stopSelf, so the capture already in progress
        // keeps running.
        if (captureStarted) {
            return START_NOT_STICKY
        }
        val receivedCommand = item.getStringExtra("command")
        if (receivedCommand == null || receivedCommand != "run:djow/context/capture/start") {
            logCaptureError("DJOW_CONTEXT_CAPTURE_COMMAND_INVALID")
            stopSelfSafely()
            return START_NOT_STICKY
        }
        command = receivedCommand
        val capturedRequestId = item.getStringExtra("request_id")
        if (capturedRequestId.isNullOrBlank()) {
            logCaptureError("DJOW_CONTEXT_CAPTURE_REQUEST_ID_REQUIRED")
            stopSelfSafely()
            return START_NOT_STICKY
        }
        requestId = capturedRequestId
        startedAt = item.getLongExtra("started_at", 0L)
        // Pedido inativo ou expirado nunca inicializa MediaProjection
        val pendingRequest = synchronized(GalnerioDjowRegistry.requestLock) {
            GalnerioDjowRegistry.pendingRequestId
        }
        // If the registry holds a different id or none at all, the comparison fails, and a
        // startedAt of 0 or less fails as well.
        if (startedAt <= 0L || pendingRequest != capturedRequestId) {
            logCaptureError("DJOW_CONTEXT_CAPTURE_REQUEST_INACTIVE")
            stopSelfSafely()
            return START_NOT_STICKY
        }
        // Resultado do consentimento sempre exige foreground service explícito
        val resultData = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            item.getParcelableExtra("result_data", Intent::class.java)
        } else {
            @Suppress("DEPRECATION")
            item.getParcelableExtra<Intent>("result_data")
        }
        // This path uses stopCapture instead of stopSelfSafely, so the pending request is consumed
        // and a failure event is dispatched.
        if (resultData == null) {
            stopCapture("DJOW_CONTEXT_CAPTURE_PERMISSION_RESULT_MISSING", stopService = true)
            return START_NOT_STICKY
        }
        // A missing code becomes Int.MIN_VALUE, and an unusable result makes startProjection
        // throw, which is caught below.
        val resultCode = item.getIntExtra("result_code", Int.MIN_VALUE)
        // The flag is set before the try, so a start that fails still blocks any retry intent sent
        // to this instance.
        captureStarted = true
        try {
            // Foreground mode with the media-projection type has to be active before the
            // projection is obtained, which is why this call comes first.
            startForegroundNotification()
            startProjection(resultData, resultCode)
        } catch (_: Exception) {
            stopCapture("DJOW_CONTEXT_CAPTURE_FAILED", stopService = true)
        }
        return START_NOT_STICKY
    }

    /**
     * The service only supports being started, so binding returns null.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * When finished is still false, the service is being destroyed mid-capture; stopService is
     * false because the service is already going away.
     */
    override fun onDestroy() {
        // Destruição direta sempre desregistra callback e fecha surface efêmera
        if (!finished.get()) {
            stopCapture("DJOW_CONTEXT_CAPTURE_SERVICE_DESTROYED", stopService = false)
        } else {
            releaseResources()
        }
        super.onDestroy()
    }

    // Espelha a tela no tamanho real em um display virtual ligado a um ImageReader
    private fun startProjection(resultData: Intent, resultCode: Int) {
        val projectionManager = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as?
            MediaProjectionManager
            ?: throw IllegalStateException("DJOW_CONTEXT_CAPTURE_PLATFORM_RESTRICTED")
        // The thread is created before getMediaProjection can throw; if it does throw,
        // releaseResources quits the thread through stopCapture.
        val thread = HandlerThread("galnerio-context-capture").apply { start() }
        captureThread = thread
        val handler = Handler(thread.looper)
        captureHandler = handler
        val projection = projectionManager.getMediaProjection(resultCode, resultData)
            ?: throw IllegalStateException("DJOW_CONTEXT_CAPTURE_PROJECTION_UNAVAILABLE")
        mediaProjection = projection
        // The callback runs on the capture handler; when the system ends the projection, the same
        // single guarded stop path is used.
        val callback = object : MediaProjection.Callback() {
            override fun onStop() {
                stopCapture("DJOW_CONTEXT_CAPTURE_PROJECTION_STOPPED", stopService = true)
            }
        }
        projectionCallback = callback
        projection.registerCallback(callback, handler)
        val configuration = resources.configuration
        val density = configuration.densityDpi
        // On API 30 and later, the maximum window bounds are used; older versions read the real
        // display metrics, which include the system bars.
        val bounds = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getSystemService(WindowManager::class.java)!!.maximumWindowMetrics.bounds
        } else {
            val realMetrics = DisplayMetrics()
            @Suppress("DEPRECATION")
            (getSystemService(Context.WINDOW_SERVICE) as WindowManager)
                .defaultDisplay.getRealMetrics(realMetrics)
            Rect(0, 0, realMetrics.widthPixels, realMetrics.heightPixels)
        }
        val width = bounds.width()
        val height = bounds.height()
        // For example, 1080×2400 at 420 dpi passes, while a zero dimension, one above 16384, or a
        // non-positive density throws.
        if (width !in 1..MAX_FRAME_DIMENSION || height !in 1..MAX_FRAME_DIMENSION || density <= 0) {
            throw IllegalArgumentException("DJOW_CONTEXT_CAPTURE_DISPLAY_METRICS_INVALID")
        }
        // RGBA_8888 matches the only format buildMetadata accepts, and at most MAX_BUFFERED_FRAMES
        // images can be held at once.
        val reader = ImageReader.newInstance(
            width,
            height,
            PixelFormat.RGBA_8888,
            MAX_BUFFERED_FRAMES,
        )
        imageReader = reader
        // The first frame is measured and reported by ImageAvailableHandler, which keeps the
        // frame-invalid and cleanup codes that the boundary accepts.
        reader.setOnImageAvailableListener(ImageAvailableHandler(1, this), handler)
        val display = projection.createVirtualDisplay(
            "GalnerioContextCapture",
            width,
            height,
            density,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            reader.surface,
            null,
            handler,
        ) ?: throw IllegalArgumentException("DJOW_CONTEXT_CAPTURE_DISPLAY_UNAVAILABLE")
        virtualDisplay = display
        // The timeout runs on the capture thread 10 seconds after the display is created, unless
        // releaseResources removes it first.
        timeoutTask = TaskRunnable(6, this)
        handler.postDelayed(timeoutTask!!, CAPTURE_TIMEOUT_MILLISECONDS)
    }

    /**
     * Each step runs inside runCatching, so one failure never skips the later steps, and the
     * errors are collected for the caller. The listener is detached before the display is
     * released, and the callback is unregistered before stop(), so the projection's own stop does
     * not call back into stopCapture. The thread is quit last because earlier steps may still use
     * its handler.
     */
    fun releaseResources(): ArrayList<Throwable> {
        val failures = ArrayList<Throwable>()
        timeoutTask?.let { task -> runCatching { captureHandler?.removeCallbacks(task) }.exceptionOrNull()?.let(failures::add) }
        timeoutTask = null
        runCatching { imageReader?.setOnImageAvailableListener(null, null) }.exceptionOrNull()?.let(failures::add)
        runCatching { virtualDisplay?.release() }.exceptionOrNull()?.let(failures::add)
        virtualDisplay = null
        val projection = mediaProjection
        val callback = projectionCallback
        if (projection != null && callback != null) {
            runCatching { projection.unregisterCallback(callback) }.exceptionOrNull()?.let(failures::add)
        }
        projectionCallback = null
        // Parada explícita encerra permissão antes da liberação local da instância
        if (projection != null) {
            runCatching { projection.stop() }.exceptionOrNull()?.let(failures::add)
        }
        mediaProjection = null
        runCatching { imageReader?.close() }.exceptionOrNull()?.let(failures::add)
        imageReader = null
        // quitSafely lets messages that are already due finish, and drops delayed ones such as a
        // pending timeout.
        runCatching { captureThread?.quitSafely() }.exceptionOrNull()?.let(failures::add)
        captureThread = null
        captureHandler = null
        // The list is empty when every step succeeded or nothing had been allocated.
        return failures
    }

    /**
     * A stop may be triggered by a start failure, projection onStop, onDestroy, or work posted on
     * the capture thread, so it must be tolerant of concurrent callers.
     */
    fun stopCapture(reason: String, stopService: Boolean) {
        // Callbacks concorrentes não podem tentar liberar a mesma projeção duas vezes
        if (!finished.compareAndSet(false, true)) {
            return
        }
        val cleanupFailures = releaseResources()
        cleanupFailures.forEach { failure ->
            GalnerioCrashVault.record("djow.context_capture.cleanup", failure, false)
        }
        // If any cleanup step threw, that outcome replaces the caller's reason, so a
        // PROJECTION_STOPPED stop with a failed unregister is reported as CLEANUP_FAILED.
        val effectiveReason = if (cleanupFailures.isEmpty()) {
            reason
        } else {
            "DJOW_CONTEXT_CAPTURE_CLEANUP_FAILED"
        }
        val pendingRequest = requestId
        // A failure is reported only when the registry call returns true for this id.
        if (pendingRequest != null && GalnerioDjowRegistry.consumePendingRequest(pendingRequest)) {
            reportFailure(pendingRequest, effectiveReason)
        }
        // onDestroy passes false because stopping the service again would be redundant during
        // destruction.
        if (stopService) {
            stopSelfSafely()
        }
    }

    // Falha informada ao registro, sem imagem bruta armazenada ou acessível
    fun reportFailure(requestId: String, reason: String) {
        // The reason is both logged to the crash vault and sent as an error event whose payload
        // states that no raw image was stored or exposed.
        logCaptureError(reason)
        GalnerioDjowRegistry.dispatchEvent(
            context = this,
            value = GalnerioSensoryWebBoundary.createEvent(
                "error",
                "context_capture_failed",
                command,
                requestId,
                maxOf(startedAt, System.currentTimeMillis()),
                GalnerioDjowRegistry.status(this),
                JSONObject()
                    .put("reason", reason)
                    .put("raw_image_stored", false)
                    .put("raw_image_accessible", false),
                GalnerioDjowRegistry.buildCapabilityEntry(this, "djow_context_capture", null),
                reason,
            ),
        )
    }

    private fun startForegroundNotification() {
        val notification = NotificationCompat.Builder(this, "djow_context_capture_channel")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Galnerio")
            .setContentText("Captura de contexto em andamento.")
            .setOngoing(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        // On API 29 and later, the service type is declared explicitly as media projection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION,
            )
        } else {
            @Suppress("DEPRECATION")
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    fun stopSelfSafely() {
        // Remove a notificação antes de encerrar o serviço
        runCatching { stopForeground(STOP_FOREGROUND_REMOVE) }
        stopSelf()
    }

    /**
     * Holds the only data kept from a frame: a lowercase hex SHA-256 of the packed pixels, the
     * frame size, the average luminance in 0..255, and the capture time.
     */
    data class CaptureMetadata(
        @JvmField val contentSha256: String,
        @JvmField val width: Int,
        @JvmField val height: Int,
        @JvmField val averageLuminance: Double,
        @JvmField val capturedAt: Long,
    )

    companion object {
        const val MAX_BUFFERED_FRAMES = 2
        const val CAPTURE_TIMEOUT_MILLISECONDS = 10_000L
        const val MAX_FRAME_DIMENSION = 16_384
        /**
         * The chunk size, in bytes, used by releaseImage when it overwrites plane buffers.
         */
        const val IMAGE_SCRATCH_SIZE_BYTES = 8 * 1024
        const val RGBA_BYTES_PER_PIXEL = 4
        /**
         * These Rec. 709 luma weights sum to 1, so the per-pixel luminance stays within 0..255.
         */
        const val REC709_RED_WEIGHT = 0.2126
        const val REC709_GREEN_WEIGHT = 0.7152
        const val REC709_BLUE_WEIGHT = 0.0722
        const val NOTIFICATION_ID = 9974

        fun logCaptureError(message: String) {
            GalnerioCrashVault.record(
                "djow.context_capture",
                IllegalStateException(message),
                false,
            )
        }

        /**
         * Checks the format, size, plane count, strides and buffer bounds before reading any
         * pixel, and throws an exception whose message is the failure code.
         */
        @JvmStatic fun buildMetadata(image: Image): CaptureMetadata {
            if (image.format != PixelFormat.RGBA_8888) {
                throw IllegalArgumentException("DJOW_CONTEXT_CAPTURE_FRAME_FORMAT_INVALID")
            }
            val width = image.width
            val height = image.height
            if (width !in 1..MAX_FRAME_DIMENSION || height !in 1..MAX_FRAME_DIMENSION) {
                throw IllegalArgumentException("DJOW_CONTEXT_CAPTURE_FRAME_SIZE_INVALID")
            }
            val plane = image.planes.takeIf { candidates -> candidates.size == 1 }
                ?.get(0)
                ?: throw IllegalStateException("DJOW_CONTEXT_CAPTURE_FRAME_PLANES_INVALID")
            val pixelStride = plane.pixelStride
            val rowStride = plane.rowStride
            // For example, width 1080 with pixelStride 4 needs a rowStride of at least 4320;
            // padded rows such as 4352 are accepted.
            if (pixelStride < RGBA_BYTES_PER_PIXEL || rowStride < width * pixelStride) {
                throw IllegalArgumentException("DJOW_CONTEXT_CAPTURE_FRAME_STRIDE_INVALID")
            }
            // O último pixel da última linha precisa caber no buffer
            val buffer = plane.buffer
            // The arithmetic is done in Long to avoid Int overflow; for example, a 2×2 frame with
            // rowStride 16 and pixelStride 4 needs 16 + 4 + 4 = 24 bytes.
            val requiredBytes = ((height - 1L) * rowStride) +
                ((width - 1L) * pixelStride) +
                RGBA_BYTES_PER_PIXEL
            if (requiredBytes > buffer.capacity()) {
                throw IllegalArgumentException("DJOW_CONTEXT_CAPTURE_FRAME_BUFFER_INVALID")
            }
            val digest = MessageDigest.getInstance("SHA-256")
            // Each row is repacked without its row padding or extra pixel stride, so the hash
            // depends only on RGBA values; the buffer is zeroed after every row and again in
            // finally.
            val packedRow = ByteArray(width * RGBA_BYTES_PER_PIXEL)
            var luminance = 0.0
            try {
                for (y in 0 until height) {
                    val rowStart = y * rowStride
                    for (x in 0 until width) {
                        val pixelStart = rowStart + x * pixelStride
                        val packedStart = x * RGBA_BYTES_PER_PIXEL
                        // Absolute get calls leave the buffer position unchanged, and masking with
                        // 255 turns signed bytes into values from 0 to 255.
                        val red = buffer.get(pixelStart).toInt() and 255
                        val green = buffer.get(pixelStart + 1).toInt() and 255
                        val blue = buffer.get(pixelStart + 2).toInt() and 255
                        val alpha = buffer.get(pixelStart + 3)
                        packedRow[packedStart] = red.toByte()
                        packedRow[packedStart + 1] = green.toByte()
                        packedRow[packedStart + 2] = blue.toByte()
                        packedRow[packedStart + 3] = alpha
                        luminance += red * REC709_RED_WEIGHT +
                            green * REC709_GREEN_WEIGHT +
                            blue * REC709_BLUE_WEIGHT
                    }
                    digest.update(packedRow)
                    packedRow.fill(0)
                }
                // The hex string uses two digits per byte, giving 64 characters for SHA-256.
                val contentSha256 = digest.digest().joinToString("") { "%02x".format(it) }
                // The pixel count is computed in Double so it cannot overflow, and the result is
                // clamped in case of rounding.
                val averageLuminance = (luminance / (width.toDouble() * height.toDouble()))
                    .coerceIn(0.0, 255.0)
                return CaptureMetadata(
                    contentSha256 = contentSha256,
                    width = width,
                    height = height,
                    averageLuminance = averageLuminance,
                    capturedAt = System.currentTimeMillis(),
                )
            } finally {
                packedRow.fill(0)
            }
        }

        /**
         * Every plane is handled independently inside runCatching, so a failure on one plane does
         * not stop the zeroing of the others or the close.
         */
        @JvmStatic fun releaseImage(image: Image) {
            image.planes.forEach { plane ->
                runCatching {
                    val buffer = plane.buffer
                    // Sobrescreve com zeros os buffers graváveis antes de fechar a imagem
                    if (!buffer.isReadOnly) {
                        // duplicate leaves the shared buffer's position and limit untouched, and
                        // clear spans the full capacity, so the whole buffer is overwritten and
                        // not just the unread part.
                        val view = buffer.duplicate()
                        view.clear()
                        // The scratch size is min(8192, max(1, capacity)); for example, a capacity
                        // of 20000 is written in chunks of 8192, 8192 and 3616.
                        val scratch = ByteArray(
                            minOf(IMAGE_SCRATCH_SIZE_BYTES, maxOf(1, view.remaining())),
                        )
                        try {
                            while (view.hasRemaining()) {
                                view.put(scratch, 0, minOf(scratch.size, view.remaining()))
                            }
                        } finally {
                            scratch.fill(0)
                        }
                    }
                }
            }
            // Errors from close are ignored, so releasing an image never throws.
            runCatching { image.close() }
        }
    }
}
