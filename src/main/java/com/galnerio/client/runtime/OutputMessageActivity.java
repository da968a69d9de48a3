/*
 * Builds a one-screen view for a single message passed as JSON in the launching intent, optionally
 * waking the device, and schedules its own close when a duration is given. onCreate parses, lays
 * out and schedules; onDestroy cancels whatever was scheduled, so the two share handler and
 * closeTask.
 */
package com.galnerio.client.runtime;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one output message on its own screen. The intent extra EXTRA_MESSAGE holds the message
 * JSON: "text" is shown, "screen_wake" true shows it over the lock screen and turns the screen
 * on, and "duration_ms" above 0 closes the screen after that time. Nothing is kept once it closes.
 */
public final class OutputMessageActivity extends Activity {
    public static final String EXTRA_MESSAGE = "output_message";
    /**
     * Bound to the main looper, so the delayed closeTask runs on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable closeTask = new TaskRunnable(9, this);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JSONObject message;
        try {
            String raw = getIntent().getStringExtra(EXTRA_MESSAGE);
            // A missing extra parses as an empty object, which shows an empty text with no wake
            // and no timed close; only malformed JSON reaches the catch.
            message = new JSONObject(raw == null ? "{}" : raw);
        } catch (JSONException e) {
            GalnerioCrashVault.record("output_message.intent", e, false);
            finish();
            return;
        }
        // setShowWhenLocked and setTurnScreenOn exist from API 27, so on older devices screen_wake
        // is ignored.
        if (message.optBoolean("screen_wake", false) && Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        // The "sand_wind_black" style: sand-coloured text on black.
        int sand = Color.rgb(194, 178, 128);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.BLACK);
        // 24 dp converted to pixels and truncated: at density 2.625 this gives 63 px on every
        // side.
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);
        TextView text = new TextView(this);
        text.setText(message.optString("text", ""));
        text.setTextColor(sand);
        text.setTextSize(20f);
        text.setGravity(Gravity.CENTER);
        root.addView(text);
        Button close = new Button(this);
        close.setText("Fechar");
        close.setOnClickListener(new ActionClickListener(1, this));
        root.addView(close);
        setContentView(root);
        // optLong gives 0 for a missing or unparseable value, and 0 or a negative value schedules
        // nothing, so the screen stays until closed by the button.
        long durationMs = message.optLong("duration_ms", 0L);
        if (durationMs > 0L) {
            this.handler.postDelayed(this.closeTask, durationMs);
        }
    }

    @Override
    public final void onDestroy() {
        // Drops a still-pending closeTask so it cannot run after the activity is destroyed; when
        // no close was scheduled this removes nothing.
        this.handler.removeCallbacks(this.closeTask);
        super.onDestroy();
    }
}
