/*
 * pay calls back within the call itself, with the value setPaid stored last.
 */
package billing;

/**
 * Stand-in for the billing service that takes the VIP payment (not rebuilt here). It answers every
 * purchase unpaid, unless a test's own call to setPaid(true) made it answer paid.
 */
public final class PayService {
    private static boolean paid;

    public interface PayListener {
        void onResult(boolean paid);
    }

    private PayService() {
    }

    /**
     * For tests: the answer the following purchases get.
     */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    public static void pay(String product, PayListener listener) {
        listener.onResult(paid);
    }
}
