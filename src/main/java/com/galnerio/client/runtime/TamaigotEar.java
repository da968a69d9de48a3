package com.galnerio.client.runtime;

import android.media.AudioRecord;
import android.media.audiofx.AudioEffect;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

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
