/*
 * Two-valued outcome that a caller receives when it asks for a sentinel on a target.
 */
package sentinel;

/**
 * ACTIVATED: a new sentinel was started for the target. REUSED: a persistent sentinel already runs
 * for it and was left untouched.
 */
public enum ActivationResult {
    ACTIVATED,
    REUSED
}
