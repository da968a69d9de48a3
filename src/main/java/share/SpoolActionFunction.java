package share;

import com.galnerio.client.runtime.GalnerioRuntimeHandleStore;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import kotlin.jvm.functions.Function1;

import s2.W_2;

/**
 * Function reference shared by several bound targets; functionIndex selects which one is invoked.
 */
public final class SpoolActionFunction extends i2.e implements Function1 {
    public final int functionIndex;

    public SpoolActionFunction(int arity, Object receiver, Class owner, String name, String signature, int flags, int extraFlags, int functionIndex) {
        super(arity, receiver, owner, name, signature, flags, extraFlags);
        this.functionIndex = functionIndex;
    }

    @Override
    public Object invoke(Object o) {
        // Any index other than 0, 1 or 2 falls to the default branch, which casts the argument to
        // Throwable.
        switch (functionIndex) {
            case 0:
                {
                    // The argument must be a String here; other types throw ClassCastException.
                    String handle = (String) o;
                    return GalnerioRuntimeHandleStore.lookup(handle);
                }
            case 1:
                {
                    String value = (String) o;
                    // Returns a boxed Boolean.
                    return ((Set) this.f).contains(value);
                }
            case 2:
                {
                    i0.h_2 tracker = (i0.h_2) this.f;
                    ReentrantLock lock = tracker.d;
                    // Only reading the values is guarded; the lock is released before the
                    // iteration below, so iteration runs unlocked.
                    lock.lock();
                    Iterable snapshot;
                    try {
                        snapshot = V1.k_2.Y(tracker.c.values());
                    } finally {
                        lock.unlock();
                    }
                    Iterator iterator = snapshot.iterator();
                    if (iterator.hasNext()) {
                        ((i0.n_2) iterator.next()).getClass();
                        throw null;
                    }
                    return U1.m_2.a;
                }
            default:
                {
                    Throwable error = (Throwable) o;
                    ((W_2) this.f).l(error);
                    return U1.m_2.a;
                }
        }
    }
}
