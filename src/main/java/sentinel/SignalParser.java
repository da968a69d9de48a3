/*
 * Validates candidate JSON. It parses the text, reads section, action and source as strings and
 * confidence through the boundary's reader, then builds a new object with only those four keys, so
 * any other keys are dropped. It is stateless, and the caller's allowedSources set decides which
 * sources pass.
 */
package sentinel;

import com.galnerio.client.runtime.GalnerioSensoryWebBoundary;

import java.util.Set;

import org.json.JSONObject;

/**
 * Checks a normalized candidate from the native side with the web boundary's rules: section one
 * of si/ps/ga/om, action one of tap/hold/press, a source from the allowed set and a finite
 * confidence from 0 to 1. Returns the four fields, or null on any mismatch or parse error.
 */
public final class SignalParser {
    private SignalParser() {
    }

    public static JSONObject parseSignal(String candidateJson, Set<String> allowedSources) {
        try {
            // Any exception from here on, such as a JSON syntax error or a null allowedSources,
            // ends in the null return below.
            JSONObject candidate = new JSONObject(candidateJson);
            String section = candidate.optString("section");
            String action = candidate.optString("action");
            String source = candidate.optString("source");
            Double confidence = GalnerioSensoryWebBoundary.readConfidence(candidate);
            if (!GalnerioSensoryWebBoundary.SECTIONS.contains(section)
                    || !GalnerioSensoryWebBoundary.GESTURE_ACTIONS.contains(action)
                    || !allowedSources.contains(source)
                    || confidence == null) {
                return null;
            }
            // Confidence is written as a primitive double, already checked by the boundary reader.
            return new JSONObject()
                    .put("section", section)
                    .put("action", action)
                    .put("source", source)
                    .put("confidence", confidence.doubleValue());
        } catch (Throwable error) {
            return null;
        }
    }
}
