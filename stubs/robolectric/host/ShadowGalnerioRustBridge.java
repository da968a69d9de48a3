/*
 * Stand-in for the native side of com.galnerio.client.input.GalnerioRustBridge (library
 * galnerio_runtime, which cannot be had here): a Robolectric shadow with the core's small in-memory
 * state, computed from the calls it gets. It installs the runtime into the data directory it is
 * given, configures the share spool, takes shares (their ownership is then "pending"), opens and
 * closes sentinel sessions, queues runner events once the runtime is installed, and keeps the Tauri
 * start error that ShadowRust records. Natives it does not list answer as an instrumented native
 * does (null, false).
 */
package host;

import com.galnerio.client.input.GalnerioRustBridge;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(GalnerioRustBridge.class)
public class ShadowGalnerioRustBridge {
    public static String installedDataDir;
    public static String spoolPath;
    public static final Map<String, String> shareOwnership = new LinkedHashMap<>();
    public static final Set<String> openSessions = new HashSet<>();
    /** Runner events taken, as "command|event json". */
    public static final List<String> runnerEvents = new ArrayList<>();
    private static String startupError;

    @Resetter
    public static void reset() {
        installedDataDir = null;
        spoolPath = null;
        shareOwnership.clear();
        openSessions.clear();
        runnerEvents.clear();
        startupError = null;
    }

    static synchronized void recordStartupError(String error) {
        startupError = error;
    }

    @Implementation
    protected static synchronized String galnerio_runtime_install(String data_dir) {
        File dir = new File(data_dir);
        if (!dir.isDirectory() || !dir.canWrite()) {
            return "RUNTIME_DATA_DIR_UNAVAILABLE";
        }
        installedDataDir = dir.getAbsolutePath();
        return null;
    }

    @Implementation
    protected static synchronized String galnerio_share_configure_spool(String path) {
        if (installedDataDir == null) {
            return "RUNTIME_NOT_INSTALLED";
        }
        File parent = new File(path).getParentFile();
        if (parent == null || !(parent.isDirectory() || parent.mkdirs())) {
            return "SHARE_SPOOL_PATH_INVALID";
        }
        spoolPath = path;
        return null;
    }

    @Implementation
    protected static synchronized String galnerio_share_enqueue(String payload_json) {
        if (spoolPath == null) {
            return "SHARE_SPOOL_NOT_CONFIGURED";
        }
        try {
            JSONObject payload = new JSONObject(payload_json);
            String shareId = payload.getString("id");
            if (payload.getJSONArray("items").length() == 0) {
                return "SHARE_PAYLOAD_EMPTY";
            }
            shareOwnership.putIfAbsent(shareId, "pending");
            return null;
        } catch (Exception e) {
            return "SHARE_PAYLOAD_INVALID";
        }
    }

    @Implementation
    protected static synchronized String galnerio_share_ownership(String share_id) {
        String state = shareOwnership.get(share_id);
        return state == null ? "absent" : state;
    }

    @Implementation
    protected static synchronized String galnerio_tauri_startup_error() {
        return startupError;
    }

    @Implementation
    protected static synchronized void galnerio_tauri_startup_reset() {
        startupError = null;
    }

    @Implementation
    protected static synchronized boolean galnerio_sentinel_session_open(String session_id) {
        return installedDataDir != null && openSessions.add(session_id);
    }

    @Implementation
    protected static synchronized boolean galnerio_sentinel_session_close(String session_id) {
        return openSessions.remove(session_id);
    }

    @Implementation
    protected static synchronized String galnerio_runner_enqueue(String runner_command, String event_json) {
        if (installedDataDir == null) {
            return "RUNTIME_NOT_INSTALLED";
        }
        try {
            new JSONObject(event_json);
        } catch (Exception e) {
            return "RUNNER_EVENT_INVALID";
        }
        runnerEvents.add(runner_command + "|" + event_json);
        return null;
    }

    @Implementation
    protected static synchronized boolean galnerio_outbox_flush_nudge() {
        return installedDataDir != null;
    }
}
