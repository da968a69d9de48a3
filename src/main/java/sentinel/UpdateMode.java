/*
 * Declares two constants, ABSOLUTE and DELTA, with no fields or behaviour.
 */
package sentinel;

public enum UpdateMode {
    ABSOLUTE,
    DELTA
}
