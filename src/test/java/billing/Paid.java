package billing;

/** Test helper: switches the billing stand-in between paid and unpaid. */
public class Paid {
    public static void set(boolean paid) {
        Billing.paid = paid;
    }
}
