/*
 * Stand-in for the SMS billing service's client, which no registry serves. It sends no SMS and
 * charges nothing: every request is answered as unpaid.
 */
package billing.sms.sdk.core;

public class PaymentClient {

    private PaymentListener listener;

    public PaymentClient(PaymentListener listener) {
        this.listener = listener;
    }

    /**
     * There is no service to register the application with, so the id is not used.
     */
    public void init(String appId) {
    }

    public void send(String title, String description, Object extra) {
        listener.onResult(title, description, "billing service unavailable", false);
    }
}
