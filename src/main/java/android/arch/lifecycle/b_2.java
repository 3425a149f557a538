package android.arch.lifecycle;

import annotation.NotNull;
import annotation.OnMainThread;
import annotation.OnWorkerThread;
import annotation.Restricted;
import annotation.TestVisible;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A LiveData holder whose value is computed on an executor while it has active observers,
 * and recomputed after it has been invalidated.
 *
 * @param <T> The type of LiveData that is being computed by this class.
 */
@Restricted(Restricted.Scope.LIBRARY_GROUP)
public abstract class b_2<T> {
    // set while the value needs to be recomputed
    private AtomicBoolean c = new AtomicBoolean(true);
    // set while a computation is running
    private AtomicBoolean d = new AtomicBoolean(false);

    /**
     * Creates a computable live data which is computed when there are active observers.
     * <p>
     * It can also be invalidated via {@link #g()} which will result in a call to
     * {@link #e()} if there are active observers (or when they start observing)
     */
    public b_2() {
        // Uses the executor returned by a_2.e().
        this(android.arch.core.executor.a_2.e());
    }

    /*
     * Creates a computable live data which is computed when there are active observers.
     *
     * @param executor The executor on which the computing will be executed.
     */
    public b_2(@NotNull Executor executor) {
        a = executor;
        b = new LiveData<T>() {
            @Override
            protected void r() {
                // Each call queues a run of e; overlapping runs are absorbed by the compute lock
                // d.
                b_2.this.a.execute(b_2.this.e);
            }
        };
    }

    @NotNull
    public LiveData<T> f() {
        return b;
    }

    @OnWorkerThread
    protected abstract T e();

    @TestVisible
    final Runnable e = new Runnable() {
        @OnWorkerThread
        @Override
        public void run() {
            // Only the thread that turns d from false to true computes; others return at once.
            while (d.compareAndSet(false, true)) {
                // as long as it is invalid, keep computing.
                boolean computed = false;
                T value = null;

                try {
                    // Repeats while invalidations keep arriving, so only the latest value is
                    // published.
                    while (c.compareAndSet(true, false)) {
                        computed = true;
                        value = e();
                    }


                    // Publishes only when e() ran, even when it returned null.
                    if (computed) {
                        b.t(value);
                    }
                } finally {
                    // release compute lock
                    d.set(false);
                }

                // an invalidation may have been skipped by another thread while the compute
                // lock was held, so check again after releasing it
                if (!(computed && c.get())) {
                    // Stops unless this run computed and c was set again after d was released;
                    // then it takes the lock once more.
                    break;
                }
            }
        }
    };

    @TestVisible
    final Runnable f = new Runnable() {
        @OnMainThread
        @Override
        public void run() {
            // Read before c is flipped, so the decision to schedule uses the state at this moment.
            boolean isActive = b.n();
            // Only a valid-to-invalid change schedules work; a repeat invalidation is taken up by
            // the pending run.
            if (c.compareAndSet(false, true)) {
                // With no active observers the value is only marked invalid and is computed later.
                if (isActive) {
                    a.execute(e);
                }
            }
        }
    };

    private final Executor a;

    private final LiveData<T> b;

    /**
     * Invalidates the LiveData.
     * <p>
     * When there are active observers, this will trigger a call to {@link #e()}.
     */
    public void g() {
        // Hands f to a_2.f().b; f is marked to run on the main thread.
        android.arch.core.executor.a_2.f().b(f);
    }
}
