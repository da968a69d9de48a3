/*
 * start checks the microphone permission, opens an AudioRecord and starts a reader thread. stop
 * clears the volatile recording flag, stops the recorder, waits briefly for the thread and
 * releases the recorder. The flag is the only signal between the threads: the loop runs while it
 * is set, and isReady reports it. start and stop return Unit on success or a Record.failure value
 * instead of throwing.
 */
package sentinel;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import androidx.core.content.ContextCompat;

import com.galnerio.client.input.GalnerioAlwaysArmedService;

import kotlin.Unit;

/**
 * Microphone sentinel: 16 kHz mono PCM16 is read on its own thread, and the peak of each read,
 * divided by 32768, goes to onLevel. A read error is reported once to onError and ends the loop.
 */
public final class AudioSentinel implements Record {
    public final GalnerioAlwaysArmedService service;
    public final StrategyErrorHandler onError;
    public final ConfidenceReporter onLevel;
    /**
     * Volatile because start, stop and the reader thread all write it, and the loop reads it on
     * each pass.
     */
    public volatile boolean recording;
    public AudioRecord recorder;
    public Thread readerThread;

    public AudioSentinel(GalnerioAlwaysArmedService service, StrategyErrorHandler onError, ConfidenceReporter onLevel) {
        this.service = service;
        this.onError = onError;
        this.onLevel = onLevel;
    }

    @Override
    public Object start() {
        if (ContextCompat.checkSelfPermission(service, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            return Record.failure(new IllegalStateException("MICROPHONE_SENTINEL_PERMISSION_DENIED"));
        }
        AudioRecord record = null;
        try {
            // getMinBufferSize returns a negative error code for an unsupported configuration,
            // hence the check for <= 0.
            int minBufferSize = AudioRecord.getMinBufferSize(
                    16000,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT
            );
            if (minBufferSize <= 0) {
                throw new IllegalStateException("AUDIO_BUFFER_UNAVAILABLE");
            }
            // The same value serves as the recorder's buffer size in bytes and as the reader's
            // count of shorts. Example: a minimum of 1280 gives 2048, and the loop reads up to
            // 2048 samples at a time.
            int bufferSize = Math.max(minBufferSize, 2048);
            record = new AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    16000,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize
            );
            // A failed construction leaves the recorder uninitialized rather than throwing, so the
            // state is checked explicitly.
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("MICROPHONE_INITIALIZATION_FAILED");
            }
            record.startRecording();
            if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                throw new IllegalStateException("MICROPHONE_RECORDING_START_FAILED");
            }
            // record is assigned twice, so the lambda needs this effectively final copy.
            AudioRecord started = record;
            recorder = started;
            // Set before the thread starts; otherwise the loop would see false and exit at once.
            recording = true;
            Thread thread = new Thread(() -> readLoop(started, bufferSize), "galnerio-sentinel-audio");
            readerThread = thread;
            thread.start();
        } catch (Throwable error) {
            // Any failure, including one from starting the thread, clears the fields and releases
            // the recorder, leaving the sentinel as if it had never started.
            recording = false;
            recorder = null;
            if (record != null) {
                record.release();
            }
            return Record.failure(error);
        }
        return Unit.INSTANCE;
    }

    @Override
    public Object stop() {
        // The fields are captured and cleared first, so a second stop finds a null recorder and
        // returns Unit at once.
        AudioRecord record = recorder;
        Thread thread = readerThread;
        recording = false;
        recorder = null;
        readerThread = null;
        if (record == null) {
            return Unit.INSTANCE;
        }
        Throwable failure = null;
        try {
            // stop() makes a blocked read return, so the loop sees recording cleared and ends
            // before the recorder is released.
            record.stop();
            if (thread != null) {
                // Waits at most one second; a thread still running after that is not waited for,
                // and the recorder is released anyway.
                thread.join(1000L);
            }
        } catch (Throwable error) {
            failure = error;
        } finally {
            // Release always runs, even when stop or join failed.
            record.release();
        }
        return failure == null
                ? Unit.INSTANCE
                : Record.failure(new IllegalStateException("MICROPHONE_SENTINEL_STOP_FAILED", failure));
    }

    @Override
    public boolean isReady() {
        return recording;
    }

    private void readLoop(AudioRecord record, int bufferSize) {
        short[] samples = new short[bufferSize];
        while (recording) {
            int read = record.read(samples, 0, bufferSize);
            // Rechecked after the blocking read, so a read that returns because of stop is
            // reported neither as a level nor as an error.
            if (!recording) {
                break;
            }
            // Negative values are AudioRecord error codes. The flag is cleared first, so isReady
            // is already false when onError runs.
            if (read < 0) {
                recording = false;
                onError.invoke(new IllegalStateException("MICROPHONE_READ_FAILED"));
                break;
            }
            if (read == 0) {
                continue;
            }
            // Math.abs of -32768 widened to int is 32768, so the level tops out at 1.0. Example:
            // samples 100, -2000 and 500 give peak 2000, which becomes about 0.061.
            int peak = 0;
            for (int index = 0; index < read; index++) {
                peak = Math.max(peak, Math.abs(samples[index]));
            }
            onLevel.invoke((double) peak / 32768.0);
        }
    }
}
