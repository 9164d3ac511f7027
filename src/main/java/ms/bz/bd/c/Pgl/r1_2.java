/*
 * Keeps one process-wide object that, once g is called, listens for display changes on its own
 * HandlerThread. The constructor settles on an Application context, falling back to reflection
 * through c when getApplicationContext gives something else. g does its setup on a separate
 * thread. That setup starts the HandlerThread, fetches the DisplayManager, passes display details
 * into q1_2 when more than one display exists, and registers a pbll listener on the
 * HandlerThread's looper. finalize removes the registration and stops the thread.
 */
package ms.bz.bd.c.Pgl;

import android.app.Application;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.view.Display;

import com.bytedance.sdk.component.jk.b.fx;

public final class r1_2 {
    /**
     * Singleton created by f; only the context from the first call is ever used.
     */
    public static r1_2 f;

    public final HandlerThread a;
    /**
     * Set once g has begun, so the thread setup happens at most once per instance.
     */
    public boolean c = false;
    public Context b;
    public DisplayManager d;
    public pbll e;

    public r1_2(Context context) {
        this.b = context.getApplicationContext();
        if (!(this.b instanceof Application)) {
            Application application = c();
            // Keeps the application context when reflection finds nothing.
            this.b = application != null ? application : this.b;
        }
        String threadName = (String) com.volcengine.mobsecBiz.matrix.pgla.a(16777217, 0, 0L, "", new byte[]{});
        this.a = new HandlerThread(threadName);
    }

    // Looks up the current Application reflectively when only a plain context was given.
    public static Application c() {
        try {
            String className = (String) com.volcengine.mobsecBiz.matrix.pgla.a(16777217, 0, 0L, "", new byte[]{});
            String methodName = (String) com.volcengine.mobsecBiz.matrix.pgla.a(16777217, 0, 0L, "", new byte[]{});
            // Calls a static, parameterless method with a null receiver; any failure ends in the
            // catch and yields null.
            return (Application) Class.forName(className).getMethod(methodName, (Class<?>[]) null).invoke(null, (Object[]) null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static synchronized r1_2 f(Context context) {
        if (f == null) {
            f = new r1_2(context);
        }
        return f;
    }

    public final synchronized void g() {
        if (this.c) {
            return;
        }
        // Set before the work runs, so a failure inside the runnable is never retried by a later g
        // call. This also keeps HandlerThread.start from being called twice, which would throw.
        this.c = true;
        new fx(new Runnable() {
            @Override
            public final void run() {
                try {
                    if (r1_2.this.b != null) {
                        r1_2.this.a.start();
                        // Built on the HandlerThread's looper, so display events arrive on that
                        // thread rather than on the caller's.
                        Handler handler = new Handler(r1_2.this.a.getLooper());
                        r1_2.this.d = (DisplayManager) r1_2.this.b.getApplicationContext().getSystemService((String) com.volcengine.mobsecBiz.matrix.pgla.a(16777217, 0, 0L, "", new byte[]{}));
                        if (r1_2.this.d != null) {
                            Display[] displays = r1_2.this.d.getDisplays();
                            int length = displays.length;
                            // Display details are passed on only when there are two or more
                            // displays; the listener is registered either way.
                            if (length > 1) {
                                q1_2 collector = q1_2.i();
                                String primaryInfo = q1_2.h(displays);
                                String secondaryInfo = q1_2.c(displays);
                                collector.j(length);
                                collector.d();
                                // Null or empty strings from q1_2 are not forwarded.
                                if (!TextUtils.isEmpty(primaryInfo)) {
                                    collector.l(primaryInfo);
                                }
                                if (!TextUtils.isEmpty(secondaryInfo)) {
                                    collector.f(secondaryInfo);
                                }
                            }
                            r1_2.this.e = new pbll(r1_2.this.d);
                            r1_2.this.d.registerDisplayListener(r1_2.this.e, handler);
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
        }, "").start();
    }

    @Override
    public final void finalize() throws Throwable {
        synchronized (this) {
            try {
                // Either field can still be null if g never ran or its runnable failed early.
                if (this.d != null && this.e != null) {
                    this.d.unregisterDisplayListener(this.e);
                }
            } catch (Throwable ignored) {
            }
            if (this.a != null) {
                try {
                    // quitSafely lets messages already queued finish before the looper stops.
                    this.a.quitSafely();
                } catch (Throwable ignored) {
                }
            }
        }
        super.finalize();
    }
}
