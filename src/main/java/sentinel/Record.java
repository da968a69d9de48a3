package sentinel;

/**
 * Two untyped values plus a readiness flag.
 */
public interface Record {
    Object getFirst();

    Object getSecond();

    boolean isReady();
}
