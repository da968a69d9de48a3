package com.galnerio.client.runtime;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public final class GalnerioOutboxFlushScheduler {
    /**
     * Enqueues the periodic flush under a fixed unique name with the KEEP policy, so calling this
     * on every start leaves an already enqueued job as it is.
     */
    public static void schedule(GalnerioRuntimeApplication application) {
        L0.g_2 networkRequest = new L0.g_2(null);
        Set triggers = V1.k_2.a0(new LinkedHashSet<>());
        Object defaultConstraints = C0.e.j;
        // The flush runs whether or not a network is available.
        C0.C_2 networkType = C0.C_2.NOT_REQUIRED;
        C0.e constraints = new C0.e(networkRequest, networkType, false, true, true, false, -1L, -1L, triggers);
        TimeUnit unit = TimeUnit.MINUTES;
        C0.D_2 builder = new C0.D_2(GalnerioOutboxFlushWorker.class, 1);
        K0.p_2 workSpec = builder.b;
        // 30 minutes is 1,800,000 ms, above the 900,000 ms minimum, so no clamping applies and the
        // interval stays 1,800,000 ms.
        long toMillis = unit.toMillis(30L);
        String tag = K0.p_2.z;
        long minInterval = 900000L;
        // Interval and flex are clamped to the minimums allowed for periodic work.
        if (toMillis < 900000L) {
            C0.B_2.e().h(tag, "Interval duration lesser than minimum allowed value; Changed to 900000");
        }
        long interval;
        if (toMillis < 900000L) {
            interval = 900000L;
        } else {
            interval = toMillis;
        }
        if (toMillis < 900000L) {
            toMillis = 900000L;
        }
        if (interval < 900000L) {
            C0.B_2.e().h(tag, "Interval duration lesser than minimum allowed value; Changed to 900000");
        }
        workSpec.h = interval >= 900000L ? interval : minInterval;
        if (toMillis < 300000L) {
            C0.B_2.e().h(tag, "Flex duration lesser than minimum allowed value; Changed to 300000");
        }
        if (toMillis > workSpec.h) {
            C0.B_2.e().h(tag, "Flex duration greater than interval duration; Changed to " + interval);
        }
        // Per the messages above, flex is kept between 300,000 ms and the interval; here it starts
        // at 1,800,000 ms and stays equal to the interval.
        workSpec.i = D0.z_2.j(toMillis, 300000L, workSpec.h);
        builder.b.j = constraints;
        C0.K_2 request = (C0.K_2) builder.a();
        D0.x_2 workManager = D0.x_2.A(application);
        List list = Collections.singletonList(request);
        C0.o_2 policy = C0.o_2.KEEP;
        new D0.q_2(workManager, "galnerio.outbox.flush.periodic", policy, list, 0).A();
    }
}
