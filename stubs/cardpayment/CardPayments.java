// Stand-in for a card-payment service (no billing service can be had here): takes an amount and
// a currency and answers through a callback on the main looper. It answers unpaid, unless a
// test's own call has approved the next charge; nothing in the app can approve one.
package cardpayment;

import android.os.Handler;
import android.os.Looper;

public final class CardPayments {
    public interface Callback {
        void onResult(boolean paid);
    }

    private static boolean approveNext;

    private CardPayments() {
    }

    /** For tests only: the next charge is approved. */
    public static void approveNextChargeForTest() {
        approveNext = true;
    }

    public static void charge(String amount, String currency, Callback callback) {
        boolean paid = approveNext;
        approveNext = false;
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(paid));
    }
}
