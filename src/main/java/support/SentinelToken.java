/*
 * Holds one generation number, fixed by the constructor and read through the public field.
 */
package support;

/**
 * The generation a camera sentinel had when a callback was registered. Callbacks compare it with
 * the sentinel's current generation to tell stale events apart.
 */
public final class SentinelToken {
    public final long generation;

    public SentinelToken(long generation) {
        this.generation = generation;
    }
}
