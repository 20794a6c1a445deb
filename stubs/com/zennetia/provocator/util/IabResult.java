/*
 * Stand-in for the in-app billing result (see IabHelper): the store's response code.
 */
package com.zennetia.provocator.util;

public final class IabResult {

    private final int response;

    /**
     * No message is kept, unlike the real result.
     */
    public IabResult(int response) {
        this.response = response;
    }

    public boolean isFailure() {
        return response != IabHelper.BILLING_RESPONSE_RESULT_OK;
    }
}
