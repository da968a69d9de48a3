/*
 * Runs one of three bootstrap-screen actions, picked by an integer code fixed at construction, so
 * one Function0 class can back several callbacks. Code 0 starts the bootstrap. Code 1 opens a
 * system settings screen that depends on the current bootstrap state. Any other code exports a
 * JSON diagnostics report through the share chooser. Each branch returns Unit, and a failure to
 * open settings or the chooser is absorbed rather than thrown.
 */
package com.galnerio.client.runtime;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.json.JSONObject;

public final class BootstrapActivityAction implements Function0 {
    /**
     * Selects the branch in invoke: 0, 1, or any other value for the diagnostics export.
     */
    public final int action;
    public final BootstrapActivity activity;

    public BootstrapActivityAction(BootstrapActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public Object invoke() {
        try {
            int action = this.action;
            Unit result = Unit.INSTANCE;
            BootstrapActivity activity = this.activity;
            switch (action) {
                case 0 -> {
                    activity.startBootstrap();
                    return result;
                }
                case 1 -> {
                    // The snapshot is read when the action runs, so the settings target follows
                    // the state at that moment and not the state when the action was created.
                    RuntimeBootstrapState state = RuntimeBootstrap.currentSnapshot(activity).state;
                    String settingsAction;
                    if (state == RuntimeBootstrapState.WAITING_FOR_UNLOCK) {
                        settingsAction = "android.settings.SECURITY_SETTINGS";
                    } else {
                        settingsAction = "android.settings.APPLICATION_DETAILS_SETTINGS";
                    }
                    Intent intent = new Intent(settingsAction);
                    // Only the app-details screen needs a package: URI naming which app to show;
                    // the security settings intent carries no data.
                    if (settingsAction.equals("android.settings.APPLICATION_DETAILS_SETTINGS")) {
                        intent.setData(Uri.parse("package:" + activity.getPackageName()));
                    }
                    try {
                        activity.startActivity(intent);
                    } catch (Throwable throwable) {
                        // A settings screen that cannot be opened is ignored.
                    }
                    return result;
                }
                default -> {
                    // The report nests the bootstrap snapshot under "bootstrap" and the log
                    // snapshot under "log"; toString(2) indents by two spaces in the shared text.
                    JSONObject rootJson = new JSONObject()
                            .put("bootstrap", RuntimeBootstrap.currentSnapshot(activity).toJson())
                            .put("log", GalnerioLog.snapshotOrFallback());
                    String formatted = rootJson.toString(2);
                    Intent sendIntent = new Intent("android.intent.action.SEND");
                    sendIntent.setType("application/json");
                    sendIntent.putExtra("android.intent.extra.SUBJECT", "Galnerio Runtime diagnostics");
                    sendIntent.putExtra("android.intent.extra.TEXT", formatted);
                    Object chooseResult;
                    // A failed startActivity, for example when no app accepts the send intent, is
                    // captured as a Result failure instead of propagating, and only shows a short
                    // toast.
                    try {
                        activity.startActivity(Intent.createChooser(sendIntent, "Exportar diagnostico redigido"));
                        chooseResult = result;
                    } catch (Throwable throwable) {
                        chooseResult = ResultKt.createFailure(throwable);
                    }
                    Throwable chooseError = chooseResult instanceof Result.Failure ? ((Result.Failure) chooseResult).exception : null;
                    if (chooseError != null) {
                        String message = "Nenhum destino disponivel";
                        // Duration 0 is Toast.LENGTH_SHORT.
                        Toast.makeText(activity, message, 0).show();
                    }
                    return result;
                }
            }
        } catch (Throwable thrown) {
            // Any throwable, including a JSONException from put, is rethrown unchecked so invoke
            // need not declare it.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
