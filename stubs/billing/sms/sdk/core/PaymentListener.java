/*
 * Stand-in for the SMS billing service's SDK, which no registry serves: the callback its client
 * reports each payment request to.
 */
package billing.sms.sdk.core;

public interface PaymentListener {

    void onResult(String title, String description, String errorMsg, boolean success);
}
