/*
 * Runs one of four deferred actions chosen by kind, and reads owner, argument and extra as
 * different types in each branch. Kind 0 settles a share-ingress operation on its activity. Kind 1
 * writes a JSON export file and posts a share chooser. Kind 2 invokes a callback and records
 * anything it throws. Any other kind loads a URL with headers into a web view. The types passed to
 * the constructor must match what that kind's branch casts to, or run throws ClassCastException.
 */
package com.galnerio.client.runtime;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Map;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.Charsets;

import share.ShareCancellation;

public final class ActionDispatchRunnable implements Runnable {
   /**
    * Only 0, 1 and 2 have their own branches; every other value takes the web view load.
    */
   public final int kind;
   public final Object owner;
   public final Object argument;
   public final Object extra;

   /**
    * The kind comes last in the parameter list, after the three payload slots.
    */
   public ActionDispatchRunnable(Object owner, Object argument, Object extra, int kind) {
      this.kind = kind;
      this.owner = owner;
      this.argument = argument;
      this.extra = extra;
   }

   @Override
   public final void run() {
      int kind = this.kind;
      if(kind != 0) {
         if(kind != 1) {
            if(kind != 2) {
               // Fallback branch: owner is the web view, argument the URL and extra the header
               // map.
               RustWebView webView = (RustWebView)this.owner;
               String url = (String)this.argument;
               Map headers = (Map)this.extra;
               webView.loadUrl(url, headers);
            } else {
               Function1 callback = (Function1)this.owner;
               Object value = this.argument;
               String source = (String)this.extra;

               // The callback's outcome is held as a Kotlin Result, either Unit or a Failure
               // wrapping the throwable, so the error can be pulled out below.
               Object outcome;
               try {
                  callback.invoke(value);
                  outcome = Unit.INSTANCE;
               } catch (Throwable throwable) {
                  outcome = ResultKt.createFailure(throwable);
               }

               Throwable error = outcome instanceof Result.Failure ? ((Result.Failure) outcome).exception : null;
               if(error != null) {
                  try {
                     // The source is appended to a fixed key, so a source of "boot" is recorded
                     // under "runtime_core_readiness.callback.boot". A throw while recording is
                     // swallowed so it cannot escape run.
                     GalnerioCrashVault.record("runtime_core_readiness.callback.".concat(source), error, false);
                  } catch (Throwable throwable) {
                  }
               }
            }
         } else {
            GalnerioTamaigotOverlayService service = (GalnerioTamaigotOverlayService)this.owner;
            String fileName = (String)this.argument;
            String content = (String)this.extra;
            // The name must match the service's pattern and the content must be non-empty and no
            // longer than 16777216 characters. Otherwise nothing is written and only a refusal is
            // logged.
            if(GalnerioTamaigotOverlayService.jsonFileNamePattern.matches(fileName) && content.length() != 0 && content.length() <= 16777216) {
               try {
                  File exportDir = new File(service.getExternalFilesDir(null), "Download/Galnerio Runtime");
                  // The result of mkdirs is ignored; if the directory is still missing, the write
                  // below throws and the catch logs it.
                  exportDir.mkdirs();
                  File exportFile = new File(exportDir, fileName);
                  // Writes over any existing export that has the same name.
                  FilesKt.writeText(exportFile, content, Charsets.UTF_8);
                  GalnerioLog.record("info", "tamaigot.export", null, "saved " + exportFile.getName(), null, null);
                  // The authority is the package name plus ".fileprovider". If no provider covers
                  // this file under that authority, getUriForFile throws and the error is logged.
                  Uri uri = FileProvider.getUriForFile(service, service.getPackageName() + ".fileprovider", exportFile);
                  // The receiving app gets read access to the URI.
                  Intent sendIntent = (new Intent(Intent.ACTION_SEND)).setType("application/json").putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                  // Started from a service, the chooser needs FLAG_ACTIVITY_NEW_TASK. It is
                  // combined here with the read grant.
                  Intent chooser = Intent.createChooser(sendIntent, "Levar o Tamaigot").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                  // The chooser is not started on this thread; it is wrapped as a DispatchRunnable
                  // of kind 12 and posted to the service's main handler.
                  service.mainHandler.post(new DispatchRunnable(12, service, chooser));
               } catch (Exception exception) {
                  // A failure while writing, building the URI or posting is logged with the file
                  // name and not rethrown.
                  GalnerioLog.error("tamaigot.export", fileName, exception);
               }
            } else {
               GalnerioLog.record("warn", "tamaigot.export", null, "refused: ".concat(fileName), null, null);
            }
         }
      } else {
         ShareIngressActivity activity = (ShareIngressActivity)this.owner;
         ShareIngressActivity.OperationResult result = (ShareIngressActivity.OperationResult)this.argument;
         ShareCancellation operation = (ShareCancellation)this.extra;
         // Once the activity is destroyed the result is dropped, including any failure recording.
         if(!activity.destroyed) {
            synchronized(activity.stateLock) {
               // The task is cleared only if this operation is still the active one, so a late
               // result cannot clear the task of a newer operation.
               if(activity.activeOperation == operation) {
                  activity.activeTask = null;
               }
            }

            // A commit with a reconciliation error is still handled as a success after the error
            // is recorded.
            if(result instanceof ShareIngressActivity.OperationResult.Committed) {
               Throwable reconciliationError = ((ShareIngressActivity.OperationResult.Committed)result).reconciliationError;
               if(reconciliationError != null) {
                  ShareIngressActivity.recordFailure("share_ingress.commit_reconciliation", ShareIngressActivity.errorCodeOf("SHARE_COMMIT_RECONCILIATION_FAILED", reconciliationError));
               }

               // MainActivity is opened only while the activity is resumed; otherwise the activity
               // just finishes.
               if(activity.resumed) {
                  try {
                     Intent intent = new Intent(activity, MainActivity.class);
                     // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front and
                     // removes activities above it instead of stacking a new one.
                     intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                     activity.startActivity(intent);
                     activity.finish();
                  } catch (Exception exception) {
                     ShareIngressActivity.recordFailure("share_ingress.open_runtime", "SHARE_RUNTIME_OPEN_FAILED");
                     activity.showErrorScreen("O conteudo foi guardado, mas o runtime nao abriu.", false);
                  }
               } else {
                  activity.finish();
               }
            } else if(result instanceof ShareIngressActivity.OperationResult.Failed) {
               // The error code is built from the Failed result's error, with SHARE_INGRESS_FAILED
               // as its base.
               ShareIngressActivity.recordFailure("share_ingress.enqueue", ShareIngressActivity.errorCodeOf("SHARE_INGRESS_FAILED", ((ShareIngressActivity.OperationResult.Failed)result).error));
               activity.showErrorScreen("Nao foi possivel guardar o compartilhamento com seguranca.", true);
            } else if(result.equals(ShareIngressActivity.OperationResult.Quarantined.INSTANCE)) {
               ShareIngressActivity.recordFailure("share_ingress.quarantined", "SHARE_EVENT_QUARANTINED");
               // A duration of 1 is Toast.LENGTH_LONG.
               Toast.makeText(activity, "O compartilhamento foi isolado para revisao segura.", 1).show();
               activity.finish();
            } else {
               // Cancelled only finishes the activity; any other result type throws
               // NoWhenBranchMatchedException.
               if(!result.equals(ShareIngressActivity.OperationResult.Cancelled.INSTANCE)) {
                  throw new kotlin.NoWhenBranchMatchedException();
               }

               activity.finish();
            }
         }
      }

   }
}
