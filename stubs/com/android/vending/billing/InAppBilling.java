// Stand-in for the Play Store's in-app billing service (a billing service is not rebuilt here): it
// answers that nothing is bought. Only a test's own call to setPurchasedForTest marks a product
// bought.
package com.android.vending.billing;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class InAppBilling {
    private static final Set<String> boughtInTests = new HashSet<String>();

    public InAppBilling(Context context, String base64PublicKey) {
    }

    public boolean isPurchased(String sku) {
        return boughtInTests.contains(sku);
    }

    /** For tests only: marks sku bought or not bought. */
    public static void setPurchasedForTest(String sku, boolean bought) {
        if (bought) {
            boughtInTests.add(sku);
        } else {
            boughtInTests.remove(sku);
        }
    }
}
