/*
 * Puts callbacks in front of the binder calls to Google Play's billing service. startSetup must
 * finish with success before any other call, because the other calls use mService, which is set
 * only in onServiceConnected. Only one operation may run at a time: flagStartAsync records it and
 * throws if another is running. The flag is cleared just before the listener hears, either on the
 * main thread through mHandler or, for purchases, in handleActivityResult. dispose unbinds the
 * service and drops it along with any pending purchase listener.
 */
package com.lansavel.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Google Play in-app billing (version 3): binds Google Play's billing service, lists and consumes
 * the owned items and runs the purchase flow. A purchase is delivered only when its signature
 * checks out against the public key given to the constructor. Queries and consumes run off the UI
 * thread and report on it.
 */
public class IabHelper {
    /**
     * Package-private so that IabResult.isSuccess can test against it.
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * These negative codes report failures that this helper detects itself, such as a
     * RemoteException or a bad signature, as opposed to codes returned by Google Play.
     */
    private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    private static final int IABHELPER_BAD_RESPONSE = -1002;
    private static final int IABHELPER_VERIFICATION_FAILED = -1003;
    private static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    private static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    /**
     * Every call in this class uses this one item type, so only managed in-app items are listed,
     * bought or consumed.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * These are the Bundle and Intent extra keys that Google Play's billing service uses in its
     * replies.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

    private static final int API_VERSION = 3;
    private static final String TAG = "IabHelper";

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Bound to the main looper, so query and consume results reach listeners on the UI thread no
     * matter which thread did the work.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    /**
     * Null until onServiceConnected runs, and null again after a disconnect or dispose; every
     * billing call goes through it.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Name of the running asynchronous operation, or null when none is running; it is read and
     * written only under this object's lock, through flagStartAsync and flagEndAsync.
     */
    private String mAsyncOperation;
    /**
     * Request code of the purchase in progress; handleActivityResult claims only results that
     * carry this code.
     */
    private int mRequestCode;
    /**
     * Non-null only while a purchase flow waits for its activity result. It is cleared before the
     * listener is told, so each result is delivered at most once.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * The application context is kept instead of the activity, so the bound service connection
     * does not hold an activity.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /** Binds Google Play's billing service; the listener hears whether in-app billing is supported. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Naming the package means only Google Play's own service can match the intent; Android
        // also requires a package on service intents like this one.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // When no service answers the intent, for example on a device without Google Play, the
        // listener hears the unavailable code at once and nothing is bound.
        if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
            return;
        }
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // After this, launchPurchaseFlow reports the service as unavailable.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                IabResult result;
                try {
                    // Asks whether API version 3 in-app items are supported for this package; any
                    // non-zero reply becomes a failed IabResult carrying that code.
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Setup successful." : "Error checking for billing v3 support.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                }
                logDebug("Setup finished: " + result);
                listener.onIabSetupFinished(result);
            }
        };
        // Binding is asynchronous, so on this path the listener is called later from
        // onServiceConnected and never from within startSetup itself.
        mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    public void dispose() {
        logDebug("Disposing.");
        // The null check is needed because setup may have returned early without binding, and
        // unbinding a connection that was never bound throws.
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        // With the listener gone, a late handleActivityResult returns false instead of reporting.
        mPurchaseListener = null;
    }

    /**
     * Asks Google Play for a purchase of the item; the result comes back through the activity's
     * onActivityResult, which must hand it to handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        // This check comes before flagStartAsync, so a missing service leaves no operation marked
        // as running.
        if (mService == null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."), null);
            return;
        }
        // Throws IllegalStateException if another operation is running. This one stays flagged
        // until handleActivityResult ends it, or until a failure below does.
        flagStartAsync("launchPurchaseFlow");
        IabResult failure;
        try {
            logDebug("Constructing buy intent for " + sku);
            // extraData is sent as the developer payload and comes back inside the purchase JSON.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                // On this path the flag and the listener stay set, because the outcome arrives
                // later through onActivityResult.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            failure = new IabResult(response, "Unable to buy item");
        } catch (SendIntentException e) {
            failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        // Every failure ends the operation here and reports at once, with no Purchase.
        mPurchaseListener = null;
        flagEndAsync();
        listener.onIabPurchaseFinished(failure, null);
    }

    /** Returns true when the result is that of the purchase flow in progress, which it then ends. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another request code, or results that arrive when no purchase is pending,
        // are left to the caller's own handling.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        // The operation is ended before the listener runs, so the listener may start a new one,
        // such as a consume.
        flagEndAsync();
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
            return true;
        }
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // A missing RESPONSE_CODE is read as success; the checks below still require purchase data
        // and a valid signature.
        int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
        IabResult result;
        Purchase purchase = null;
        // The checks run in order and the first failure wins. For example, RESULT_OK with code 0
        // and both extras present, but with a bad signature, gives code -1003 and no Purchase.
        if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response, "Problem purchasing item.");
        } else if (purchaseData == null || signature == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchaseData or dataSignature");
        } else if (!verifyPurchase(purchaseData, signature)) {
            result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
        } else {
            try {
                // A Purchase is built and delivered only here, after the signature has checked
                // out.
                purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        }
        logDebug("Purchase finished: " + result);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public void queryInventoryAsync(List<String> moreSkus, QueryInventoryFinishedListener listener) {
        queryInventoryAsync(true, moreSkus, listener);
    }

    /**
     * Lists the owned items. No caller reads the items' details, so neither querySkuDetails nor
     * moreSkus asks for any.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This runs on a new thread because the binder call blocks and must stay off the
                // UI thread.
                final Inventory inv = new Inventory();
                // inv is passed in even when the result is a failure; in that case it may be empty
                // or only partly filled.
                final IabResult result = queryPurchases(inv);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is cleared on the main thread just before the listener runs, so
                        // the listener may start another operation.
                        flagEndAsync();
                        listener.onQueryInventoryFinished(result, inv);
                    }
                });
            }
        }).start();
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        consumeAsync(Collections.singletonList(purchase), listener);
    }

    /** Consumes each purchase; the listener hears once for each. */
    public void consumeAsync(final List<Purchase> purchases, final OnConsumeFinishedListener listener) {
        flagStartAsync("consume");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<IabResult> results = new ArrayList<IabResult>();
                // Consumes run one after another. A failure does not stop the rest, and each
                // result is stored at the same index as its purchase.
                for (Purchase p : purchases) {
                    results.add(consume(p));
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        flagEndAsync();
                        // The listener is called once per purchase, in list order, pairing
                        // purchases.get(i) with results.get(i).
                        for (int i = 0; i < purchases.size(); i++) {
                            listener.onConsumeFinished(purchases.get(i), results.get(i));
                        }
                    }
                });
            }
        }).start();
    }

    /** Marks the running asynchronous operation as ended, so that another may start. */
    public synchronized void flagEndAsync() {
        // Because this is public, callers can clear the flag themselves; a pending purchase
        // listener is left untouched.
        mAsyncOperation = null;
    }

    private synchronized void flagStartAsync(String operation) {
        // Purchase, query and consume all share this one slot, so a second start throws instead of
        // waiting in a queue.
        if (mAsyncOperation != null) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
    }

    private IabResult queryPurchases(Inventory inv) {
        try {
            // The last argument is the continuation token; null asks for the first page of owned
            // items.
            Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
            int response = owned.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error refreshing inventory (querying owned items).");
            }
            ArrayList<String> data = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // data and signatures are parallel lists: entry i of signatures is the signature for
            // entry i of data.
            for (int i = 0; i < data.size(); i++) {
                // An item whose signature fails is logged and left out of the inventory, while the
                // overall result stays successful.
                if (verifyPurchase(data.get(i), signatures.get(i))) {
                    inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i)));
                } else {
                    Log.w(TAG, "Purchase signature verification failed, not delivered: " + data.get(i));
                }
            }
            return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
    }

    private IabResult consume(Purchase p) {
        try {
            // Consumption goes by the purchase token; the reply code is passed through unchanged,
            // with 0 meaning the item was consumed.
            int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), p.getToken());
            return new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
                    ? "Successful consume of sku " : "Error consuming sku ") + p.getSku());
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + p);
        }
    }

    /** True when the signature is that of the data under the app's key (SHA1withRSA, X.509 key in base64). */
    private boolean verifyPurchase(String signedData, String signature) {
        try {
            // A new Signature and key are built on every call. A bad key, bad base64 or a wrong
            // signature all return false instead of throwing.
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    private void logDebug(String msg) {
        // Debug messages appear only after enableDebugLogging(true); warnings about failed
        // signatures are logged regardless.
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }
}
