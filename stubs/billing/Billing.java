// Stand-in for a payment service (none can be had here): every purchase answers unpaid, later on the main
// thread. Only test code may switch it to paid (billing.Paid in src/test).
package billing;

import android.os.Handler;
import android.os.Looper;

public class Billing {
    /** The answer to a purchase. */
    public interface PayCallback {
        void done(boolean paid);
    }

    static boolean paid;

    /** Asks the user to pay for the named product; the callback tells whether it was paid. */
    public static void pay(String product, final PayCallback callback) {
        final boolean answer = paid;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.done(answer);
            }
        });
    }
}
