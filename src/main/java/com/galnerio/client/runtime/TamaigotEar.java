package com.galnerio.client.runtime;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.Ref;

public final class TamaigotEar {
 public static final int[] SAMPLE_RATES = {48000, 44100, 16000};
 public final CallbackDispatcher callback;
 public List<? extends AudioEffect> effects;
 public AudioRecord record;
 public int sessionId;
 public volatile boolean running;
 public Thread worker;

 public TamaigotEar(CallbackDispatcher callbackDispatcher) {
  this.callback = callbackDispatcher;
  this.effects = Collections.emptyList();
 }

 /**
  * Opens the microphone at the first of SAMPLE_RATES that initializes (mono, 16-bit PCM), stores
  * that rate in rate for the packet headers, attaches the platform's voice effects where
  * available, and starts the worker thread that reads blocks and hands them to callback. The
  * caller must hold RECORD_AUDIO. Throws IllegalStateException when no rate initializes.
  */
 public final void start(Ref.IntRef rate) {
  AudioRecord opened = null;
  for (int sampleRate : SAMPLE_RATES) {
   int minBuffer = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
   if (minBuffer <= 0) {
    continue;
   }
   AudioRecord candidate;
   try {
    // At least four worker blocks of 1024 samples (2 bytes each) fit in the buffer.
    candidate = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, sampleRate, AudioFormat.CHANNEL_IN_MONO,
      AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, 8192));
   } catch (Throwable error) {
    continue;
   }
   if (candidate.getState() == AudioRecord.STATE_INITIALIZED) {
    opened = candidate;
    rate.element = sampleRate;
    break;
   }
   candidate.release();
  }
  if (opened == null) {
   throw new IllegalStateException("TAMAIGOT_EAR_UNAVAILABLE");
  }
  this.record = opened;
  this.sessionId = opened.getAudioSessionId();
  List<AudioEffect> attached = new ArrayList<>();
  try {
   if (NoiseSuppressor.isAvailable()) {
    NoiseSuppressor suppressor = NoiseSuppressor.create(this.sessionId);
    if (suppressor != null) {
     suppressor.setEnabled(true);
     attached.add(suppressor);
    }
   }
   if (AcousticEchoCanceler.isAvailable()) {
    AcousticEchoCanceler canceler = AcousticEchoCanceler.create(this.sessionId);
    if (canceler != null) {
     canceler.setEnabled(true);
     attached.add(canceler);
    }
   }
   if (AutomaticGainControl.isAvailable()) {
    AutomaticGainControl gain = AutomaticGainControl.create(this.sessionId);
    if (gain != null) {
     gain.setEnabled(true);
     attached.add(gain);
    }
   }
  } catch (Throwable error) {
   // Effects are optional; the ear works without them.
  }
  this.effects = attached;
  opened.startRecording();
  this.running = true;
  Thread thread = new Thread(new DispatchRunnable(15, this, opened), "tamaigot-ear");
  this.worker = thread;
  thread.start();
 }

 /**
  * May be called again; every field ends reset to its idle value.
  */
 public final void stop() {
  this.running = false;
  Thread thread = this.worker;
  if (thread != null) {
   try {
    // Bounded wait for the worker to see running = false; after 500 ms teardown goes on anyway.
    thread.join(500L);
   } catch (Throwable error) {
    // ignored
   }
  }
  this.worker = null;
  AudioRecord audioRecord = this.record;
  if (audioRecord != null) {
   try {
    // 3 is AudioRecord.RECORDSTATE_RECORDING
    if (audioRecord.getRecordingState() == 3) {
     audioRecord.stop();
    }
   } catch (Throwable error) {
    // ignored
   }
   // Release runs even if stopping threw.
   audioRecord.release();
  }
  this.record = null;
  Iterator<? extends AudioEffect> iterator = this.effects.iterator();
  while (iterator.hasNext()) {
   try {
    // Each effect is released on its own, so one failure does not keep the rest alive.
    iterator.next().release();
   } catch (Throwable error) {
    // ignored
   }
  }
  this.effects = Collections.emptyList();
  this.sessionId = 0;
 }

 public static final class Companion {}
}
