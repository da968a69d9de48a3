package sentinel;

import kotlin.Result;
import kotlin.ResultKt;

/**
 * The contract every sentinel shares with the service: start arms it, stop disarms it, and
 * isReady tells whether it is already delivering. start and stop return Unit on success or a
 * Result.Failure made by failure(t); Kotlin sentinels build and test them through the two helpers.
 */
public interface Record {
    Object start();

    Object stop();

    boolean isReady();

    static Object failure(Throwable error) {
        return ResultKt.createFailure(error);
    }

    static Throwable exceptionOrNull(Object result) {
        return result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
    }
}
