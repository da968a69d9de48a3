/*
 * Handles a tap on one response section of the alarm screen: it builds a JSON answer and hands it
 * to a ShareIngressAlarmTask on a new thread. The activity's promptHandled flag is the guard
 * shared by all section buttons. The flag is set before the thread starts and cleared only if
 * starting the thread throws; in that case the prompt view is rebuilt, the failure is recorded and
 * a toast is shown.
 */
package com.galnerio.client.runtime;

import android.view.View;
import android.widget.Toast;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;

import org.json.JSONObject;

public final class AlarmResponseClickListener implements View.OnClickListener {
    public final GalnerioActionAlarmActivity activity;
    public final String sectionId;

    public AlarmResponseClickListener(GalnerioActionAlarmActivity galnerioActionAlarmActivity, String str) {
        this.activity = galnerioActionAlarmActivity;
        this.sectionId = str;
    }

    @Override
    public final void onClick(View view) {
        try {
            Object startResult;
            GalnerioActionAlarmActivity galnerioActionAlarmActivity = this.activity;
            // Taps on unknown section ids are ignored. compareAndSet lets only one tap through
            // until promptHandled is reset, so a double tap cannot start two tasks.
            if (GalnerioActionAlarmActivity.sectionIds.contains(this.sectionId) && galnerioActionAlarmActivity.promptHandled.compareAndSet(false, true)) {
                String str = galnerioActionAlarmActivity.selectedSection;
                // A section chosen earlier wins over this button's id. For example, with
                // selectedSection "a", a tap on "b" still sends "a".
                String str2 = str == null ? this.sectionId : str;
                galnerioActionAlarmActivity.selectedSection = str2;
                String stringExtra = galnerioActionAlarmActivity.getIntent().getStringExtra("galnerio_action_id");
                // A missing action id extra is sent as an empty string rather than null.
                if (stringExtra == null) {
                    stringExtra = "";
                }
                String currentDeliveryId = galnerioActionAlarmActivity.currentDeliveryId();
                JSONObject put = new JSONObject().put("action_id", stringExtra).put("section", str2).put("source", "android_action_alarm").put("ts", System.currentTimeMillis());
                Thread thread = new Thread(new ShareIngressAlarmTask(galnerioActionAlarmActivity, currentDeliveryId, put, str2, stringExtra));
                try {
                    thread.start();
                    startResult = Unit.INSTANCE;
                } catch (Throwable th) {
                    startResult = ResultKt.createFailure(th);
                }
                // startResult follows Kotlin's runCatching shape: Unit on success, or a
                // Result.Failure holding the throwable.
                Throwable th2 = startResult instanceof Result.Failure ? ((Result.Failure) startResult).exception : null;
                if (th2 != null) {
                    // The flag is cleared before the prompt is rebuilt so the user can answer
                    // again.
                    galnerioActionAlarmActivity.promptHandled.set(false);
                    galnerioActionAlarmActivity.setContentView(galnerioActionAlarmActivity.buildPromptView());
                    GalnerioCrashVault.record("action_alarm.complete_worker", th2, false);
                    Toast.makeText(galnerioActionAlarmActivity, "Nao foi possivel salvar a resposta. Tente novamente.", 1).show();
                }
            }
        } catch (Throwable th) {
            throw rethrowUnchecked(th);
        }
    }

    // Lets checked exceptions from the JSON calls pass through onClick() unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
