// Thin adapter under the obfuscated names that PurchaseManager calls: RxJava 3's
// CompletableEmitter.
package a.a.a.b;

import io.reactivex.rxjava3.core.CompletableEmitter;

public final class b {
    private final CompletableEmitter emitter;

    b(CompletableEmitter emitter) {
        this.emitter = emitter;
    }

    /** onError */
    public void a(Throwable error) {
        emitter.onError(error);
    }

    /** onComplete */
    public void b() {
        emitter.onComplete();
    }
}
