// Stand-in for in-app billing (always unpaid): not the service's own code.
package com.valvinor.util;

/** Stand-in for the billing result of the in-app billing helper: a response code and a message. */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public String getMessage() { return mMessage; }

    public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }

    @Override
    public String toString() { return "IabResult: " + mMessage + " (response " + mResponse + ")"; }
}
