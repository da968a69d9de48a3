/*
 * Starts NFC sentinel sensing in three steps: it enables reader mode on the diagnostics activity,
 * tells the always-armed service that the NFC target is ready, then schedules a delayed ready
 * task. Each step runs only if the one before it succeeded. A reader-mode failure reports
 * NFC_READER_MODE_START_FAILED, and a failed service start reports the thrown message. Only when
 * both succeed is the ready task stored on diagnostics and posted.
 */
package com.galnerio.client.runtime;

import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;

import com.galnerio.client.input.GalnerioAlwaysArmedService;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;

public final class NfcSentinelStartTask implements Runnable {
   public final GalnerioAndroidDiagnostics diagnostics;
   public final String sessionId;
   public final String requestId;
   public final NfcAdapter nfcAdapter;
   public final long startTimeMillis;
   /**
    * Delay between the ready signal to the service and the run of the posted ready task.
    */
   public final long readyDelayMillis;

   public NfcSentinelStartTask(NfcAdapter nfcAdapter, GalnerioAndroidDiagnostics diagnostics, String sessionId, String requestId, long startTimeMillis, long readyDelayMillis) {
      this.nfcAdapter = nfcAdapter;
      this.diagnostics = diagnostics;
      this.sessionId = sessionId;
      this.requestId = requestId;
      this.startTimeMillis = startTimeMillis;
      this.readyDelayMillis = readyDelayMillis;
   }

   @Override
   public final void run() {
      NfcAdapter nfcAdapter = this.nfcAdapter;
      GalnerioAndroidDiagnostics diagnostics = this.diagnostics;
      String sessionId = this.sessionId;
      String requestId = this.requestId;
      long startTimeMillis = this.startTimeMillis;
      // Discovered tags go to a TagDiscoveryForwarder built over the same diagnostics; the empty
      // Bundle passes no extra reader options.
      try {
         // Reader flags: NFC-A/B/F/V with the NDEF check skipped.
         nfcAdapter.enableReaderMode(diagnostics.activity, new TagDiscoveryForwarder(diagnostics), NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, new Bundle());
      }
      catch (Exception exception) {
         GalnerioCrashVault.record("nfc_sentinel.enable_reader", exception, false);
         // Returning here means the service is never told the target is ready.
         diagnostics.reportFailure(sessionId, requestId, startTimeMillis, "NFC_READER_MODE_START_FAILED");
         return;
      }
      Context context = diagnostics.context;
      // An explicit intent to the service, with action SENTINEL_TARGET_READY, targets "nfc" and
      // the request id as extras.
      Intent intent = new Intent(context, GalnerioAlwaysArmedService.class);
      intent.setAction("com.galnerio.client.SENTINEL_TARGET_READY");
      intent.putExtra("targets", "nfc");
      intent.putExtra("request_id", requestId);
      Object outcome;
      try {
         // A throw from startService is caught as a Result failure instead of escaping run.
         context.startService(intent);
         outcome = Unit.INSTANCE;
      }
      catch (Throwable throwable) {
         outcome = ResultKt.createFailure(throwable);
      }
      if (outcome instanceof Result.Failure) {
         Throwable throwable = (outcome instanceof Result.Failure ? ((Result.Failure) outcome).exception : null);
         if (throwable == null) {
            // Fallback in case the failure carries no throwable, so a non-null error is always
            // recorded.
            throwable = new IllegalStateException("NFC_SENTINEL_READY_SIGNAL_FAILED");
         }
         GalnerioCrashVault.record("nfc_sentinel.mark_ready", throwable, false);
         // A null message falls back to the same code string, so the reported failure is never
         // null.
         String message = throwable.getMessage();
         if (message == null) {
            message = "NFC_SENTINEL_READY_SIGNAL_FAILED";
         }
         diagnostics.reportFailure(sessionId, requestId, startTimeMillis, message);
         return;
      }
      DispatchRunnable readyTask = new DispatchRunnable(4, diagnostics, requestId);
      // The same instance is kept on diagnostics as well as posted to its handler, so it can be
      // reached there later.
      diagnostics.nfcReadyTask = readyTask;
      diagnostics.handler.postDelayed(readyTask, this.readyDelayMillis);
   }
}
