/*
 * Completes pending diagnostics requests for pairing and device admin. Kinds 0 and 1 build timeout
 * results for Bluetooth pairing and device-admin requests and record them under the operation id.
 * Any other kind launches the pairing chooser from an IntentSender, but only when diagnostics
 * still tracks this operation as the current, unfinished pairing. Checked exceptions from the JSON
 * calls are rethrown unchanged.
 */
package com.galnerio.client.runtime;

import android.content.IntentSender;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class PendingRequestTask implements Runnable {
   public final int kind;
   public final GalnerioAndroidDiagnostics diagnostics;
   public final String operationId;
   /**
    * For kinds 0 and 1 this is the request id string; for any other kind it is the IntentSender to
    * launch.
    */
   public final Object target;
   public final long startTimeMillis;

   public PendingRequestTask(GalnerioAndroidDiagnostics diagnostics, String operationId, Object target, long startTimeMillis, int kind) {
      this.kind = kind;
      this.diagnostics = diagnostics;
      this.operationId = operationId;
      this.target = target;
      this.startTimeMillis = startTimeMillis;
   }

   @Override
   public final void run() {
      try {
         switch (this.kind) {
            case 0: {
               String requestId = (String)this.target;
               // timeout_ms is only reported as 60000 in the details; this task does not schedule
               // anything itself.
               JSONObject details = new JSONObject().put("flow", "companion_device_manager")
                     .put("timeout_ms", 60000L);
               String operationId = this.operationId;
               JSONObject result = GalnerioAndroidDiagnostics.buildResult(requestId, operationId, startTimeMillis, "timeout", true, "granted", details,
                     "BLUETOOTH_PAIRING_TIMEOUT");
               // The timeout result is recorded under this task's operation id with permission
               // state "granted".
               this.diagnostics.recordPairingResult(operationId, result);
               return;
            }
            case 1: {
               String requestId = (String)this.target;
               JSONObject details = new JSONObject();
               GalnerioAndroidDiagnostics diagnostics = this.diagnostics;
               // The details capture whether device admin was active at the moment of timeout, and
               // the permission state is reported as "missing".
               JSONObject timeoutDetails = details.put("device_admin_active", diagnostics.isDeviceAdminActive()).put("timeout_ms", 60000L);
               String operationId = this.operationId;
               diagnostics.recordAdminResult(operationId, GalnerioAndroidDiagnostics.buildResult(requestId, operationId, startTimeMillis, "timeout", true, "missing", timeoutDetails,
                     "DEVICE_ADMIN_REQUEST_TIMEOUT"));
               return;
            }
            default: {
               IntentSender sender = (IntentSender)this.target;
               GalnerioAndroidDiagnostics diagnostics = this.diagnostics;
               String pairingOperationId = diagnostics.pairingRequestId;
               String operationId = this.operationId;
               // A task left over from an older pairing operation does nothing, because the ids no
               // longer match.
               if (Objects.equals(pairingOperationId, operationId)) {
                  AtomicBoolean finished = diagnostics.pairingFinished;
                  // The chooser is launched only if the pairing has a finished flag that is still
                  // false and no chooser has been launched yet.
                  if (finished != null && !finished.get() && !diagnostics.pairingChooserLaunched) {
                     // The flag is set before the launch, so a second task for the same operation
                     // cannot launch again, even after this launch throws.
                     diagnostics.pairingChooserLaunched = true;
                     try {
                        // 7731 is the request code for the pairing chooser result.
                        diagnostics.activity.startIntentSenderForResult(sender, 7731, null, 0, 0, 0);
                     } catch (Exception e) {
                        // The command comes from diagnostics, not from this task.
                        String requestId = diagnostics.pairingSection;
                        JSONObject details = new JSONObject();
                        String message = e.getMessage();
                        // A launch failure with no message is reported as PAIR_CHOOSER_FAILED,
                        // with status "error".
                        String error = message == null ? "PAIR_CHOOSER_FAILED" : message;
                        diagnostics.recordPairingResult(operationId, GalnerioAndroidDiagnostics.buildResult(requestId, operationId, startTimeMillis, "error", true, "granted", details, error));
                     }
                  }
               }
               return;
            }
         }
      } catch (Throwable thrown) {
         // Rethrows every throwable unchanged; the throw keyword only satisfies the compiler,
         // since sneakyThrow never returns.
         throw sneakyThrow(thrown);
      }
   }

   // Lets checked exceptions escape Runnable.run unchanged.
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // T is erased, so this cast is unchecked at runtime and the original throwable propagates as
      // it is.
      throw (T) thrown;
   }
}
