// Thin adapter under the obfuscated names that PurchaseManager calls: RxJava 3's
// CompletableObserver.
package a.a.a.b;

public interface c {
    /** onSubscribe */
    void a(a.a.a.c.a_2 disposable);

    /** onError */
    void a(Throwable e);

    /** onComplete */
    void a_();
}
