/*
 * Stand-in for the Play billing service that answers the
 * "com.android.vending.billing.InAppBillingService.BIND" intent. It answers unpaid: billing is
 * supported, nothing is owned and every purchase is refused as unavailable. Only a test's own call
 * to setOwnedItems makes it report owned items.
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class StandInBillingService extends IInAppBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private final ArrayList<String> ownedItems = new ArrayList<>();

    public void setOwnedItems(List<String> skus) {
        ownedItems.clear();
        ownedItems.addAll(skus);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return RESULT_OK;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                               String developerPayload) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type,
                               String continuationToken) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        // Play's getPurchases also returns INAPP_PURCHASE_DATA_LIST and INAPP_DATA_SIGNATURE_LIST
        // and pages with continuationToken. This stub sends only SKUs and ignores type and the
        // token.
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(ownedItems));
        return bundle;
    }
}
