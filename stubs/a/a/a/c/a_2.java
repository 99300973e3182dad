// Thin adapter under the obfuscated names that PurchaseManager calls: RxJava 3's Disposable.
package a.a.a.c;

import io.reactivex.rxjava3.disposables.Disposable;

public final class a_2 {
    final Disposable disposable;

    public a_2(Disposable disposable) {
        this.disposable = disposable;
    }
}
