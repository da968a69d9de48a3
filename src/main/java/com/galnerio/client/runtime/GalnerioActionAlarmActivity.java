/*
 * Shows a full-screen prompt over the lock screen that asks the user to pick one of four sections,
 * with the title and button labels taken from intent extras. onCreate restores a saved selection
 * and validates the intent with isValidPromptIntent, finishing at once if it fails. Otherwise it
 * publishes the delivery id in a static field, sets window flags to show when locked, turn the
 * screen on, keep it on and mark it secure, and then builds the view. onNewIntent rebuilds the
 * view only for a valid intent with the same delivery id while the prompt is not handled, and
 * onDestroy clears the static id only when it still matches. Button clicks go to
 * AlarmResponseClickListener with their section id.
 */
package com.galnerio.client.runtime;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.sequences.SequencesKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import org.json.JSONObject;

public final class GalnerioActionAlarmActivity extends Activity {
    /**
     * Accepts 1 to 160 characters: an ASCII letter or digit first, then up to 159 letters, digits,
     * '.', '_', ':' or '-'.
     */
    public static final Regex actionIdPattern;
    /**
     * Accepts "ui_" followed by exactly 64 lowercase hexadecimal digits.
     */
    public static final Regex deliveryIdPattern;
    /**
     * Static and volatile, so every thread sees the delivery id of the prompt that was last
     * created; it is reset to null when that prompt's activity is destroyed.
     */
    public static volatile String deliveryId;
    public static final Set sectionIds;
    /**
     * Read only by onNewIntent in this class; once true, every incoming intent is ignored.
     */
    public final AtomicBoolean promptHandled = new AtomicBoolean(false);
    /**
     * Null means no choice has been made and all four buttons are enabled; otherwise only the
     * matching button stays enabled and it gets the " - confirmar" suffix.
     */
    public String selectedSection;

    static {
        sectionIds = ArraysKt.toSet(new String[]{"si", "ps", "ga", "om"});
        actionIdPattern = new Regex("^[A-Za-z0-9][A-Za-z0-9._:-]{0,159}$");
        deliveryIdPattern = new Regex("^ui_[0-9a-f]{64}$");
    }

    /**
     * Accepts only well-formed prompts: ids matching their patterns, a trimmed printable title
     * of at most 160 code points and options holding exactly the four sections with short labels.
     */
    public static boolean isValidPromptIntent(Intent intent) {
        if (intent == null) {
            return false;
        }
        String deliveryExtra = intent.getStringExtra("galnerio_alarm_delivery_id");
        // A missing extra is tested as "", which cannot match the "ui_" prefix, so the intent is
        // rejected.
        if (!deliveryIdPattern.matches(deliveryExtra == null ? "" : deliveryExtra)) {
            return false;
        }
        String actionExtra = intent.getStringExtra("galnerio_action_id");
        if (!actionIdPattern.matches(actionExtra == null ? "" : actionExtra)) {
            return false;
        }
        String title = intent.getStringExtra("galnerio_alarm_title");
        // The title must already be trimmed (" Hi" is rejected) and is measured in code points, so
        // a surrogate pair counts once toward the 160 limit.
        if (title == null || StringsKt.isBlank(title) || !title.equals(StringsKt.trim(title).toString())
                || title.codePointCount(0, title.length()) > 160) {
            return false;
        }
        for (int index = 0; index < title.length(); index++) {
            if (Character.isISOControl(title.charAt(index))) {
                return false;
            }
        }
        Object result;
        try {
            String optionsJson = intent.getStringExtra("galnerio_alarm_options_json");
            // A missing extra becomes "", which makes the JSONObject constructor throw; the catch
            // below turns that into false.
            JSONObject options = new JSONObject(optionsJson != null ? optionsJson : "");
            Iterator<String> keys = options.keys();
            Set keySet = SequencesKt.toSet(SequencesKt.asSequence(keys));
            // Keys must equal the four section ids exactly, so a missing or an extra key rejects
            // the prompt.
            boolean valid = keySet.equals(sectionIds);
            if (valid) {
                sections:
                for (Object section : sectionIds) {
                    String label = options.optString((String) section);
                    // Each label must be non-blank, already trimmed and at most 24 code points
                    // long.
                    if (StringsKt.isBlank(label) || !label.equals(StringsKt.trim(label).toString())
                            || label.codePointCount(0, label.length()) > 24) {
                        valid = false;
                        break;
                    }
                    for (int index = 0; index < label.length(); index++) {
                        if (Character.isISOControl(label.charAt(index))) {
                            valid = false;
                            // The labelled break leaves both loops on the first control character
                            // found.
                            break sections;
                        }
                    }
                }
            }
            result = valid;
        } catch (Throwable e) {
            result = ResultKt.createFailure(e);
        }
        // Any throwable raised while parsing yields false instead of propagating.
        return (Boolean) (result instanceof Result.Failure ? Boolean.FALSE : result);
    }

    /**
     * Builds a vertical, centred column with 24 dp side padding and 32 dp top and bottom padding,
     * scaled by density (at density 2 that is 48 px and 64 px), holding the title above a 2×2
     * button grid.
     */
    public final LinearLayout buildPromptView() {
        float density = getResources().getDisplayMetrics().density;
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(1);
        linearLayout.setGravity(17);
        int horizontalPadding = (int)(24.0f * density);
        int verticalPadding = (int)(32.0f * density);
        linearLayout.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        linearLayout.setBackgroundColor(Color.rgb(7, 6, 8));
        TextView textView = new TextView(this);
        CharSequence charSequence = this.getIntent().getStringExtra("galnerio_alarm_title");
        if (charSequence == null) {
            // Default title used when the title extra is missing.
            charSequence = "Aurelo pede uma escolha";
        }
        textView.setText(charSequence);
        textView.setTextColor(Color.rgb(241, 236, 233));
        textView.setTextSize(24.0f);
        textView.setGravity(17);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        // The bottom margin reuses the 24 dp horizontal padding value.
        layoutParams.bottomMargin = horizontalPadding;
        linearLayout.addView(textView, layoutParams);
        GridLayout gridLayout = new GridLayout(this);
        gridLayout.setColumnCount(2);
        gridLayout.setRowCount(2);
        Object parsed;
        try {
            String optionsJson = this.getIntent().getStringExtra("galnerio_alarm_options_json");
            parsed = new JSONObject(optionsJson == null ? "" : optionsJson);
        } catch (Throwable e) {
            parsed = ResultKt.createFailure(e);
        }
        // Options that cannot be parsed become an empty object, so every button then shows its
        // uppercase fallback label.
        JSONObject options = (JSONObject) (parsed instanceof Result.Failure ? new JSONObject() : parsed);
        Iterable sections = CollectionsKt.listOf(new String[]{"si", "ps", "ga", "om"});
        ArrayList sectionLabels = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(sections, 10));
        for (String section : (Iterable<String>) sections) {
            String fallback = section.toUpperCase(Locale.ROOT);
            String optionLabel = options.optString(section, fallback);
            // Trims the label and cuts it to 24 UTF-16 chars; a blank result falls back to the
            // uppercase id, so "si" shows "SI".
            String label = StringsKt.take(StringsKt.trim(optionLabel).toString(), 24);
            if (label.length() == 0) {
                label = fallback;
            }
            sectionLabels.add(new Pair<>(section, label));
        }
        for (Object entry : sectionLabels) {
            Pair pair = (Pair) entry;
            String section = (String) pair.getFirst();
            String label = (String) pair.getSecond();
            Button button = new Button(this);
            if (Objects.equals(this.selectedSection, section)) {
                label = label + " - confirmar";
            }
            button.setText(label);
            button.setTextSize(22.0f);
            button.setAllCaps(false);
            String selected = this.selectedSection;
            // Once a section is selected, every other button is disabled.
            button.setEnabled(selected == null || selected.equals(section));
            button.setOnClickListener(new AlarmResponseClickListener(this, section));
            GridLayout.LayoutParams buttonParams = new GridLayout.LayoutParams();
            buttonParams.width = 0;
            buttonParams.height = (int)(120.0f * density);
            // Width 0 with a column weight of 1.0 makes the two columns share the width equally;
            // Integer.MIN_VALUE is GridLayout.UNDEFINED, so the grid places each button itself,
            // filling two per row.
            buttonParams.columnSpec = GridLayout.spec(Integer.MIN_VALUE, 1.0f);
            int margin = (int)(4.0f * density);
            buttonParams.setMargins(margin, margin, margin, margin);
            gridLayout.addView(button, buttonParams);
        }
        linearLayout.addView(gridLayout, new LinearLayout.LayoutParams(-1, -2));
        return linearLayout;
    }

    /**
     * Never returns null; a missing extra yields "".
     */
    public final String currentDeliveryId() {
        String string = this.getIntent().getStringExtra("galnerio_alarm_delivery_id");
        String string2 = string;
        if (string == null) {
            string2 = "";
        }
        return string2;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        String section = null;
        if (bundle != null) {
            String saved = bundle.getString("action_alarm:selected_section");
            // A saved value is restored only if it is one of the four section ids; anything else
            // leaves no selection.
            if (saved != null && sectionIds.contains(saved)) {
                section = saved;
            }
        }
        this.selectedSection = section;
        if (!isValidPromptIntent(this.getIntent())) {
            // An invalid intent is recorded and the activity finishes without setting any content.
            GalnerioCrashVault.record("action_alarm.prompt_intent",
                    new IllegalStateException("ACTION_ALARM_PROMPT_INTENT_INVALID"), false);
            this.finish();
        } else {
            deliveryId = this.currentDeliveryId();
            // From API 27 the lock-screen behaviour is set through the ActionAlarmWindowFlags
            // helpers; earlier versions use the equivalent window flags.
            if (Build.VERSION.SDK_INT >= 27) {
                ActionAlarmWindowFlags.showWhenLocked(this);
                ActionAlarmWindowFlags.turnScreenOn(this);
            } else {
                // FLAG_SHOW_WHEN_LOCKED | FLAG_TURN_SCREEN_ON
                this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            }
            // FLAG_KEEP_SCREEN_ON | FLAG_SECURE
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SECURE);
            this.setContentView(this.buildPromptView());
        }
    }

    @Override
    public final void onDestroy() {
        // Clears the static id only when it still holds this activity's delivery, so a newer
        // prompt's id is left untouched.
        if (Objects.equals(deliveryId, this.currentDeliveryId())) {
            deliveryId = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Accepts a new intent only while the prompt is unhandled and the intent passes
        // validation; an intent with a different delivery id is ignored, so each instance stays
        // bound to one delivery.
        if (!this.promptHandled.get() && isValidPromptIntent(intent)) {
            String newDeliveryId = intent != null ? intent.getStringExtra("galnerio_alarm_delivery_id") : null;
            if (newDeliveryId == null) {
                newDeliveryId = "";
            }
            if (newDeliveryId.equals(this.currentDeliveryId())) {
                // The intent must be replaced before rebuilding, because buildPromptView reads its
                // title and options from getIntent; selectedSection is kept.
                this.setIntent(intent);
                this.setContentView(this.buildPromptView());
            }
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        // May store null, which onCreate restores as no selection.
        bundle.putString("action_alarm:selected_section", this.selectedSection);
        super.onSaveInstanceState(bundle);
    }

    public static final class Companion {}
}
