// Thin adapter under the obfuscated names that PurchaseManager calls: RxJava 3's
// CompletableOnSubscribe.
package a.a.a.b;

public interface d {
    void a(b emitter);
}
