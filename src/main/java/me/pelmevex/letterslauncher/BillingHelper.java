/*
 * Talks to the Play Store in-app billing service, version 3, through a bound AIDL interface.
 * bindBillingService must be called first. Until the asynchronous connection delivers the binder,
 * billingService is null, and startPurchase and restorePurchases return without doing anything. A
 * purchase launches the store's buy intent, and an already-owned item leads to restorePurchases.
 * That method hands the owned product list to P.PA and reports the outcome in toasts when button
 * is set.
 */
package me.pelmevex.letterslauncher;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

class BillingHelper {
    private IInAppBillingService billingService;
    private ServiceConnection serviceConnection;

    /**
     * Returns 0 when the service supports in-app items for this package, another response code
     * when it does not, and -1 when the remote call fails; callers must ensure billingService is
     * not null.
     */
    private int checkBillingSupport(Context cx) {
        int response = 0;
        try {
            response = billingService.isBillingSupported(3, cx.getPackageName(), "inapp");
        } catch (RemoteException e) {
            e.printStackTrace();
            response = -1;
        }
        return response;
    }

    void startPurchase(final Activity activity, String sku) {
        // Both billing calls synchronize on this helper, so a purchase and a restore never run at
        // the same time.
        synchronized (this) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.addCategory(Intent.CATEGORY_BROWSABLE);
            i.setType("application/vnd.luckypatcher.archive");
            // If any installed activity handles browsable views of this MIME type, the purchase
            // ends here without a message.
            boolean lp = activity.getPackageManager().queryIntentActivities(i, 0).size() > 0;
            if (lp) return;

            // A missing service or missing billing support also ends the call silently.
            if (null == billingService || checkBillingSupport(activity) != 0) {
                return;
            }
            Bundle bundle = null;
            try {
                // The developer payload is a string resource followed by the current time in
                // milliseconds.
                bundle = billingService.getBuyIntent(3, activity.getPackageName(), sku, "inapp",
                        activity.getString(R.string.no_google) + System.currentTimeMillis());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            if (null == bundle) {
                return;
            }
            int response = bundle.getInt("RESPONSE_CODE");
            // Response 0 means a buy intent was issued; the result returns to the activity's
            // onActivityResult with request code 1001.
            if (response == 0) {
                PendingIntent intent = bundle.getParcelable("BUY_INTENT");
                try {
                    activity.startIntentSenderForResult(intent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            } else if (response == 7) {
                restorePurchases(activity, true);
            }
        }
    }

    void restorePurchases(Activity activity, boolean button) {
        synchronized (this) {
            // When button is true, progress and result toasts are shown; otherwise the restore
            // runs silently.
            if (button) been(activity, activity.getString(R.string.restoring));
            if (null == billingService || checkBillingSupport(activity) != 0) {
                return;
            }
            Bundle bundle = null;
            try {
                // A null continuation token requests only the first page of owned items.
                bundle = billingService.getPurchases(3, activity.getPackageName(), "inapp", null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            if (null == bundle) return;
            if (bundle.getInt("RESPONSE_CODE") == 0) {
                ArrayList<String> purchases = bundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                // An empty or missing list shows no result toast, even when button is true.
                if (purchases != null && purchases.size() > 0) {
                    String[] purchasesArray = new String[purchases.size()];
                    purchases.toArray(purchasesArray);
                    // The boolean that P.PA returns chooses between the restored message and the
                    // no-purchases message.
                    boolean pro = P.PA(activity.getApplicationContext(),
                            purchasesArray, null);
                    if (button) been(activity, activity.getString(
                            (pro) ? R.string.purchase_restored : R.string.no_purchases));
                }
            } else if (button) {
                been(activity, activity.getString(R.string.restore_failed));
            }
        }
    }

    void bindBillingService(Activity activity) {
        // Binds only once per helper; onServiceConnected fills in billingService later, and a
        // disconnect clears it again.
        if (null == serviceConnection) {
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    billingService = IInAppBillingService.Stub.asInterface(service);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    billingService = null;
                }
            };
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            // Setting the package limits the bind to the Play Store's service, as newer Android
            // versions require explicit intents for bindService.
            serviceIntent.setPackage("com.android.vending");
            activity.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    void unbindBillingService(Activity activity) {
        // Unbinds only while connected; after the connection is lost, nothing is unbound.
        if (billingService != null) activity.unbindService(serviceConnection);
    }

    private void been(final Activity activity, final String message) {
        // Posts the toast to the UI thread, so the billing methods can be called from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
