// Thin adapter under the obfuscated names that PurchaseManager calls: a Scheduler of RxJava 3,
// the main thread's from RxAndroid.
package a.a.a.a.b;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Scheduler;

public final class a_2 {
    public final Scheduler scheduler;

    private a_2(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    /** AndroidSchedulers.mainThread() */
    public static a_2 a() {
        return new a_2(AndroidSchedulers.mainThread());
    }
}
