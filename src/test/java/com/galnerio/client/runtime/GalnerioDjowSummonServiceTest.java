package com.galnerio.client.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import android.os.Looper;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** Summoning djow by motion (J5), driven by the intents djow sends its summon service. */
@RunWith(RobolectricTestRunner.class)
public class GalnerioDjowSummonServiceTest {
    private ShadowSensorManager sensors;
    private GalnerioDjowSummonService service;

    @Before
    public void create() {
        GalnerioDjowRegistry.INSTANCE.resetState();
        sensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class));
        service = Robolectric.buildService(GalnerioDjowSummonService.class).create().get();
    }

    private static Intent start(String modes, String requestId) {
        return new Intent(RuntimeEnvironment.getApplication(), GalnerioDjowSummonService.class)
                .setAction("com.galnerio.client.DJOW_SUMMON_START").putExtra("request_id", requestId)
                .putExtra("command", "run:djow/summon/start").putExtra("modes", modes).putExtra("started_at", 1L);
    }

    private static Intent stop(String requestId) {
        return new Intent(RuntimeEnvironment.getApplication(), GalnerioDjowSummonService.class)
                .setAction("com.galnerio.client.DJOW_SUMMON_STOP").putExtra("request_id", requestId)
                .putExtra("command", "run:djow/summon/stop").putExtra("started_at", 1L);
    }

    private static JSONObject lastEvent() throws Exception {
        return new JSONObject(GalnerioDjowRegistry.INSTANCE.getLastEvent());
    }

    private void sense(Sensor sensor, float... values) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
    }

    @Test
    public void aShakeSummonsDjowUntilTheSummonStops() throws Exception {
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        service.onStartCommand(start("shake", "g1"), 0, 1);
        assertEquals("summon_started", lastEvent().getString("event"));
        assertTrue(GalnerioDjowRegistry.summonActive);
        assertEquals(9973, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(sensors.hasListener(service, accelerometer));

        sense(accelerometer, 0f, 0f, 30f);
        JSONObject summoned = lastEvent();
        assertEquals("ok summoned g1", summoned.getString("status") + " " + summoned.getString("event") + " " + summoned.getString("request_id"));
        JSONObject details = summoned.getJSONObject("details");
        assertEquals("ga accelerometer.motion", details.getString("section") + " " + details.getString("source"));
        assertEquals(30 / SensorManager.GRAVITY_EARTH / 5.0, details.getDouble("confidence"), 1e-6);

        service.onStartCommand(stop("g2"), 0, 2);
        JSONObject stopped = lastEvent();
        assertEquals("summon_stopped", stopped.getString("event"));
        assertTrue(stopped.getJSONObject("details").getBoolean("was_active"));
        assertFalse(GalnerioDjowRegistry.summonActive);
        assertFalse(sensors.hasListener(service));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void weakOrRepeatedSignalsDoNotSummonAndAMissingSensorFailsTheStart() throws Exception {
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        sensors.addSensor(rotation);
        // without a gyroscope, rotation listens to the rotation vector and summons on its change
        service.onStartCommand(start("rotation", "g3"), 0, 1);
        assertTrue(sensors.hasListener(service, rotation));
        sense(rotation, 0f, 0f, 0f);
        sense(rotation, 0.1f, 0.1f, 0.1f);
        assertEquals("summon_started", lastEvent().getString("event"));
        sense(rotation, 0.5f, 0.5f, 0.5f);
        assertEquals("ps rotation.vector", lastEvent().getJSONObject("details").getString("section") + " "
                + lastEvent().getJSONObject("details").getString("source"));
        String first = lastEvent().getJSONObject("details").getString("event_id");
        // a second summon within 1.5 s is the same summon
        sense(rotation, 0f, 0f, 0f);
        assertEquals(first, lastEvent().getJSONObject("details").getString("event_id"));

        // a start asking for a sensor the device lacks fails, and the earlier summon is gone
        service.onStartCommand(start("shake", "g4"), 0, 2);
        JSONObject failed = lastEvent();
        assertEquals("summon_start_failed DJOW_SHAKE_SENSOR_UNAVAILABLE", failed.getString("event") + " " + failed.getString("error"));
        assertEquals("g4", failed.getString("request_id"));
        assertFalse(GalnerioDjowRegistry.summonActive);
        assertFalse(sensors.hasListener(service));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private static JSONObject awaitEvent(String event) throws Exception {
        long deadline = System.currentTimeMillis() + 10000L;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            String last = GalnerioDjowRegistry.INSTANCE.getLastEvent();
            if (last != null && new JSONObject(last).getString("event").equals(event)) return new JSONObject(last);
            Thread.sleep(10L);
        }
        throw new AssertionError("no " + event + " event");
    }

    @Test
    public void aLoudSoundSummonsAndAMicrophoneFailureEndsTheSummon() throws Exception {
        CountDownLatch fail = new CountDownLatch(1);
        // loud until told to fail, as a blocking read of about 10 ms
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                try {
                    if (fail.await(10, TimeUnit.MILLISECONDS)) return -3;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                Arrays.fill(buffer, offset, offset + size, (short) 30000);
                return size;
            }
        });
        service.onStartCommand(start("microphone", "m1"), 0, 1);
        JSONObject summoned = awaitEvent("summoned");
        assertEquals("si audio.sound", summoned.getJSONObject("details").getString("section") + " "
                + summoned.getJSONObject("details").getString("source"));
        assertTrue(service.microphoneActive);

        fail.countDown();
        JSONObject failed = awaitEvent("summon_failed");
        assertEquals("m1 DJOW_MICROPHONE_FAILED", failed.getString("request_id") + " " + failed.getString("error"));
        assertFalse(GalnerioDjowRegistry.summonActive);
        assertFalse(service.microphoneActive);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
