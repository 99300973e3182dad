// Thin adapter under the obfuscated names that PurchaseManager calls, handing on to RxJava 3's
// Completable.
package a.a.a.b;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableObserver;
import io.reactivex.rxjava3.disposables.Disposable;

public final class a_2 {
    private final Completable completable;

    private a_2(Completable completable) {
        this.completable = completable;
    }

    /** Completable.create: the on-subscribe gets an emitter that completes or fails it. */
    public static a_2 a(d onSubscribe) {
        return new a_2(Completable.create(emitter -> onSubscribe.a(new b(emitter))));
    }

    /** andThen: next runs after this one completes. */
    public a_2 a(a_2 next) {
        return new a_2(completable.andThen(next.completable));
    }

    /** subscribeOn the given scheduler. */
    public a_2 a(a.a.a.a.b.a_2 scheduler) {
        return new a_2(completable.subscribeOn(scheduler.scheduler));
    }

    /** subscribe with the given observer. */
    public void a(c observer) {
        completable.subscribe(new CompletableObserver() {
            @Override
            public void onSubscribe(Disposable d) {
                observer.a(new a.a.a.c.a_2(d));
            }

            @Override
            public void onError(Throwable e) {
                observer.a(e);
            }

            @Override
            public void onComplete() {
                observer.a_();
            }
        });
    }
}
