/*
 * Turns a Wi-Fi Direct peer list into a diagnostics result unless the query has been cancelled.
 * Each device's address is trimmed and kept only if it has the form of six colon-separated hex
 * pairs. A kept device gets a new random peer_id, which is mapped to its address in a temporary
 * map, and its JSON entry carries the name, a hash of the upper-cased address and the status. If
 * the query is still not cancelled, the temporary map replaces diagnostics.peers and an ok result
 * goes to completePeerQuery with the receiver and the cancel flag.
 */
package com.galnerio.client.runtime;

import android.content.BroadcastReceiver;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PeerListCallback implements WifiP2pManager.PeerListListener {
    public final AtomicBoolean cancelled;
    public final GalnerioAndroidDiagnostics diagnostics;
    public final BroadcastReceiver receiver;
    public final String sessionId;
    public final String requestId;
    public final long startTimeMillis;

    public PeerListCallback(AtomicBoolean cancelled, GalnerioAndroidDiagnostics diagnostics, 
                            BroadcastReceiver receiver, String sessionId, String requestId, 
                            long startTimeMillis) {
        this.cancelled = cancelled;
        this.diagnostics = diagnostics;
        this.receiver = receiver;
        this.sessionId = sessionId;
        this.requestId = requestId;
        this.startTimeMillis = startTimeMillis;
    }

    @Override
    public void onPeersAvailable(WifiP2pDeviceList list) {
        try {
            ConcurrentHashMap peerMap = diagnostics.peers;
            AtomicBoolean cancelled = this.cancelled;

            // Checked before any work and again before publishing, so a cancel during the loop
            // stops both the map replacement and the completion.
            if (!cancelled.get()) {
                JSONArray peersJsonArray = new JSONArray();
                LinkedHashMap tempAddressMap = new LinkedHashMap();
                Iterable deviceList = list.getDeviceList();
                int ignoredCount = 0;

                for (Object obj : deviceList) {
                    WifiP2pDevice device = (WifiP2pDevice) obj;
                    String address = device.deviceAddress;
                    // A null address becomes an empty string, which fails the pattern and is
                    // counted as ignored.
                    String sanitizedAddress = address != null ? StringsKt.trim(address).toString() : null;
                    if (sanitizedAddress == null) {
                        sanitizedAddress = "";
                    }

                    // For example " aa:bb:cc:dd:ee:ff " trims to a match, while aa-bb-cc-dd-ee-ff
                    // or a five-pair address is ignored.
                    Pattern addressPattern = Pattern.compile("^[0-9A-Fa-f]{2}(:[0-9A-Fa-f]{2}){5}$");
                    Matcher matcher = addressPattern.matcher(sanitizedAddress);

                    if (!matcher.matches()) {
                        ignoredCount++;
                    } else {
                        // The id is new on every callback, so the same device gets a different
                        // peer_id each time and older ids stop resolving once the map is replaced.
                        String peerId = UUID.randomUUID().toString();

                        tempAddressMap.put(peerId, sanitizedAddress);

                        JSONObject peerJson = new JSONObject().put("peer_id", peerId);
                        String deviceName = device.deviceName;
                        // JSONObject.NULL keeps the device_name key present with a JSON null when
                        // the name is missing.
                        JSONObject updatedPeer = peerJson.put("device_name", deviceName != null ? deviceName : JSONObject.NULL);

                        String upperAddress = sanitizedAddress.toUpperCase(Locale.ROOT);

                        // Upper-casing first makes aa:bb:cc:dd:ee:ff and AA:BB:CC:DD:EE:FF hash
                        // the same.
                        String hash = GalnerioAndroidDiagnostics.hashAddress(upperAddress);
                        JSONObject finalPeer = updatedPeer.put("device_address_hash", hash)
                                                          .put("status", device.status);

                        peersJsonArray.put(finalPeer);
                    }
                }

                if (!cancelled.get()) {
                    // Clear and putAll are two separate steps, so a reader between them can see an
                    // empty map.
                    peerMap.clear();
                    peerMap.putAll(tempAddressMap);

                    JSONObject data = new JSONObject()
                        .put("peers", peersJsonArray)
                        .put("count", peersJsonArray.length())
                        .put("ignored_peer_count", ignoredCount);

                    JSONObject diagnostic = GalnerioAndroidDiagnostics.buildResult(
                        sessionId, requestId, startTimeMillis, "ok", true, "granted", data, null);

                    diagnostics.completePeerQuery(receiver, cancelled, diagnostic);
                }
            }
        } catch (JSONException e) {
            // The checked JSONException escapes unwrapped even though onPeersAvailable declares no
            // checked exceptions.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes the cast unchecked, so the exception is thrown as is; the return type only
        // lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
