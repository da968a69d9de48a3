/*
 * Dispatches on kind and casts owner, first, second and third to the types that kind expects; a
 * wrong pairing fails with a ClassCastException inside run. Kinds 1 and 5 have their own bodies,
 * and every other kind, not only 6, falls through to the sentinel retry. Each body works on shared
 * state of its owner. These are the service's target request map, the runner's lock, current run
 * id and state, or the activity's pending-retries map.
 */
package scheduling;

import com.chaquo.python.PyObject;
import com.chaquo.python.Python;
import com.chaquo.python.android.AndroidPlatform;
import com.galnerio.client.input.GalnerioAlwaysArmedService;
import com.galnerio.client.runtime.GalnerioCrashVault;
import com.galnerio.client.runtime.GalnerioSandboxRunner;
import com.galnerio.client.runtime.GalnerioSandboxScriptStore;
import com.galnerio.client.runtime.GalnerioSandboxStaging;
import com.galnerio.client.runtime.MainActivity;

import kotlin.jvm.functions.Function0;

/**
 * One Runnable for three owners; kind selects the body and the types of owner, first, second and
 * third.
 * <ul>
 * <li>1: always-armed service, target, request id, source command. The timeout of a timed request:
 * while the request still owns the target, a timeout event is emitted and the target stopped.</li>
 * <li>5: sandbox runner, run id, script url, payload text. The body of one sandbox run on its own
 * thread: staging, bridge, script, Python runner; the run ends completed, cancelled or failed.</li>
 * <li>6: main activity, event id, event json, completion. A retry of a sentinel event hand-off.</li>
 * </ul>
 */
public final class TaskRunner implements Runnable {
    public final Object owner;
    public final Object first;
    public final Object second;
    public final Object third;
    public final int kind;

    public TaskRunner(Object owner, Object first, Object second, Object third, int kind) {
        this.owner = owner;
        this.first = first;
        this.second = second;
        this.third = third;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1:
                expireTarget();
                return;
            case 5:
                runSandbox();
                return;
            default:
                retrySentinelEvent();
        }
    }

    private void expireTarget() {
        GalnerioAlwaysArmedService service = (GalnerioAlwaysArmedService) owner;
        String target = (String) first;
        String requestId = (String) second;
        String sourceCommand = (String) third;
        // A request that was replaced or cleared for this target no longer matches, so a stale
        // timeout does nothing. Example: r1 is armed, then r2 replaces it; r1's timeout sees r2
        // and returns.
        if (!requestId.equals(service.targetRequestIds.get(target))) {
            return;
        }
        service.emitSinapseEvent(target, requestId, sourceCommand, null, "timeout", null);
        service.deactivateTarget(target, true, true);
        // The notification refresh and the idle check come after deactivation, so both see the
        // target gone.
        service.updateNotification();
        service.stopIfIdle();
    }

    private void runSandbox() {
        GalnerioSandboxRunner runner = (GalnerioSandboxRunner) owner;
        String runId = (String) first;
        String url = (String) second;
        String payloadText = (String) third;
        GalnerioSandboxStaging staging = null;
        boolean succeeded = false;
        try {
            // Staging is created first so the finally block can close it even when a later step
            // throws.
            staging = new GalnerioSandboxStaging(runner.context, runId);
            GalnerioSandboxRunner.Bridge bridge = runner.new Bridge(runId, staging);
            String script = new GalnerioSandboxScriptStore(runner.context).load(url);
            // Python is started once per process; later runs reuse the interpreter that is already
            // running.
            if (!Python.isStarted()) {
                Python.start(new AndroidPlatform(runner.context));
            }
            // The Python runner is created outside the lock; only the check against the current
            // run and the publish are guarded.
            PyObject pyRunner = Python.getInstance()
                    .getModule("galnerio_sandbox")
                    .callAttr("create_runner", bridge, script, payloadText);
            boolean current;
            // The runner is published only while this run is still the current one, so a newer
            // run's events never reach it.
            synchronized (runner.lock) {
                current = runId.equals(runner.currentRunId);
                if (current) {
                    runner.pyRunner = pyRunner;
                }
            }
            // A superseded run never calls run yet still counts as succeeded; since it is no
            // longer current, the finally block reports it completed.
            if (current) {
                pyRunner.callAttr("run");
            }
            succeeded = true;
        } catch (Throwable error) {
            GalnerioCrashVault.record("sandbox.run", error, false);
        } finally {
            String finalState;
            synchronized (runner.lock) {
                // Cancellation wins over both other outcomes: a current run in state cancelling is
                // reported cancelled whether it ended normally or threw.
                boolean cancelling = runId.equals(runner.currentRunId) && "cancelling".equals(runner.state);
                finalState = cancelling ? "cancelled" : succeeded ? "completed" : "failed";
            }
            // Logs are flushed before the run is marked finished, so the finish is reported after
            // its output.
            runner.flushLogs();
            runner.markRunFinished(runId, finalState);
            if (staging != null) {
                staging.close();
            }
        }
    }

    private void retrySentinelEvent() {
        MainActivity activity = (MainActivity) owner;
        String eventId = (String) first;
        String eventJson = (String) second;
        Function0 onProcessed = (Function0) third;
        // Only this retry's own entry is dropped; a newer retry for the same id stays queued.
        activity.pendingRetries.remove(eventId, this);
        // The original completion is passed on, so it is invoked by the retried handling rather
        // than by this task.
        activity.handleSentinelEvent(eventJson, false, onProcessed);
    }
}
