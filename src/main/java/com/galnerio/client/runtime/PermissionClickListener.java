/*
 * Click handler for MainActivity's permission walkthrough, with two behaviours picked by mode.
 * Mode 0 acts on the current step; any other mode skips it. Both read the activity's steps list
 * and stepIndex. Mode 0 either requests a runtime permission, opens a settings screen through
 * launchSettings, or writes a feedback message and re-renders. pendingRuntime and waitingSettings
 * block new taps while a request or settings screen is outstanding.
 */
package com.galnerio.client.runtime;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.util.List;

import kotlin.NoWhenBranchMatchedException;

public final class PermissionClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int mode;

    public PermissionClickListener(MainActivity mainActivity, int i) {
        this.mode = i;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        MainActivity mainActivity = this.activity;
        int i = this.mode;
        switch (i) {
            case 0:
                // A tap is ignored while a runtime request or settings screen is still pending, so
                // requests never overlap.
                if (mainActivity.pendingRuntime != null || mainActivity.waitingSettings) {
                    return;
                }
                // Once stepIndex is past the last step, the flow is complete and gets cleared.
                if (mainActivity.stepIndex >= ((List) mainActivity.steps).size()) {
                    mainActivity.clearPermissionFlow();
                    return;
                }
                MainActivity.PermissionStep permissionStep = (MainActivity.PermissionStep) ((List) mainActivity.steps).get(mainActivity.stepIndex);
                String str = permissionStep.permission;
                MainActivity.SpecialPermission specialPermission = permissionStep.specialPermission;
                String str2 = permissionStep.title;
                // A step with a permission name is a runtime permission; a step without one is a
                // special permission handled through settings intents.
                if (str != null) {
                    // Ordinal 0 only re-renders, 1 and 2 start a runtime request, and 3 opens this
                    // app's details settings. Any other ordinal throws.
                    int ordinal = mainActivity.permissionState(str).ordinal();
                    if (ordinal != 0) {
                        if (ordinal != 1 && ordinal != 2) {
                            if (ordinal != 3) {
                                throw new NoWhenBranchMatchedException();
                            }
                            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                            intent.setData(Uri.parse("package:" + mainActivity.getPackageName()));
                            mainActivity.launchSettings(permissionStep, intent, null);
                            return;
                        }
                        // pendingRuntime is set and the step re-rendered before the request, so
                        // further taps are blocked while it runs. 9281 is the request code Android
                        // hands back with the result. If Android refuses to start the request, the
                        // catch clears pendingRuntime and shows feedback.
                        mainActivity.pendingRuntime = str;
                        mainActivity.renderPermissionStep();
                        try {
                            mainActivity.requestPermissions(new String[]{str}, 9281);
                            return;
                        } catch (Exception e) {
                            mainActivity.pendingRuntime = null;
                            GalnerioCrashVault.record("permissions.runtime.request", e, false);
                            mainActivity.feedback = str2.concat(": o Android recusou iniciar a solicitacao.");
                            mainActivity.renderPermissionStep();
                            return;
                        }
                    }
                    mainActivity.renderPermissionStep();
                    return;
                }
                Intent settingsIntent;
                if (mainActivity.isSpecialPermissionAvailable(specialPermission)) {
                    // Case numbers are the enum ordinal plus one, with -1 for a null permission,
                    // so the first constant maps to case 1. Most cases scope the screen to this
                    // app with a package: URI.
                    switch (specialPermission == null ? -1
                            : specialPermission.ordinal() + 1) {
                        case -1:
                            settingsIntent = null;
                            break;
                        case 1:
                            settingsIntent = new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM");
                            settingsIntent.setData(Uri.parse("package:" + mainActivity.getPackageName()));
                            break;
                        case 2:
                            settingsIntent = new Intent("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT");
                            settingsIntent.setData(Uri.parse("package:" + mainActivity.getPackageName()));
                            break;
                        case 3:
                            settingsIntent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                            settingsIntent.setData(Uri.parse("package:" + mainActivity.getPackageName()));
                            break;
                        case 4:
                            settingsIntent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION");
                            settingsIntent.setData(Uri.parse("package:" + mainActivity.getPackageName()));
                            break;
                        case 5:
                            settingsIntent = new Intent("android.app.action.ADD_DEVICE_ADMIN");
                            settingsIntent.putExtra("android.app.extra.DEVICE_ADMIN",
                                    new ComponentName(mainActivity, GalnerioDeviceAdminReceiver.class));
                            settingsIntent.putExtra("android.app.extra.ADD_EXPLANATION",
                                    "Permite bloquear a tela durante testes offline de sentinela.");
                            break;
                        case 6:
                            settingsIntent = new Intent("android.settings.NFC_SETTINGS");
                            break;
                        case 7:
                            // The all-files screen is offered only when isAllFilesAccessAllowed
                            // returns true. Otherwise the intent stays null and the unavailable
                            // message is shown.
                            if (mainActivity.isAllFilesAccessAllowed()) {
                                settingsIntent = new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION");
                                settingsIntent.setData(Uri.parse("package:" + mainActivity.getPackageName()));
                                break;
                            }
                            settingsIntent = null;
                            break;
                        default:
                            throw new NoWhenBranchMatchedException();
                    }
                } else {
                    // A special permission reported as unavailable gets no intent.
                    settingsIntent = null;
                }
                // With no intent, the step stays put and the feedback tells the user to skip it
                // with Continuar.
                if (settingsIntent == null) {
                    mainActivity.feedback = str2.concat(": configuracao indisponivel neste Android. Use Continuar para ignorar.");
                    mainActivity.renderPermissionStep();
                    return;
                }
                // A second, broader screen per special permission goes to launchSettings with the
                // primary intent. It stays null for a null permission or when all-files access is
                // not allowed.
                Intent specialFallbackIntent = null;
                if (mainActivity.isSpecialPermissionAvailable(specialPermission)) {
                    switch (specialPermission != null
                            ? specialPermission.ordinal() + 1
                            : -1) {
                        case -1:
                            break;
                        case 1:
                            specialFallbackIntent = new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM");
                            break;
                        case 2:
                            specialFallbackIntent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
                            specialFallbackIntent.putExtra("android.provider.extra.APP_PACKAGE", mainActivity.getPackageName());
                            break;
                        case 3:
                            specialFallbackIntent = new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
                            break;
                        case 4:
                            specialFallbackIntent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION");
                            break;
                        case 5:
                            specialFallbackIntent = new Intent("android.settings.SECURITY_SETTINGS");
                            break;
                        case 6:
                            specialFallbackIntent = new Intent("android.settings.WIRELESS_SETTINGS");
                            break;
                        case 7:
                            if (mainActivity.isAllFilesAccessAllowed()) {
                                specialFallbackIntent = new Intent("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION");
                            }
                            break;
                        default:
                            throw new NoWhenBranchMatchedException();
                    }
                }
                mainActivity.launchSettings(permissionStep, settingsIntent, specialFallbackIntent);
                return;
            default:
                // Skip path: the current step, if any, gets a note naming its title as skipped,
                // and stepIndex then moves on. For example, with three steps and stepIndex 1, the
                // second step's title is noted and stepIndex becomes 2. Past the end, no note is
                // written but the index still advances.
                MainActivity.PermissionStep permissionStep2 = mainActivity.stepIndex < mainActivity.steps.size()
                        ? mainActivity.steps.get(mainActivity.stepIndex) : null;
                if (permissionStep2 != null) {
                    mainActivity.feedback = permissionStep2.title.concat(": ignorada por escolha do usuario.");
                }
                mainActivity.stepIndex++;
                mainActivity.renderPermissionStep();
                return;
        }
    }
}
