/*
 * Drives Google Play in-app billing through one static IabHelper. init stores the activity,
 * creates the helper with the signing key and starts setup; when setup succeeds it queries the
 * inventory for every SKU in SKU_all. Any item already owned, and any item bought through
 * onBuyGoogleItem whose developer payload matches, is consumed, and each successful consumption
 * hands the purchase's original JSON to nsplay.OnGoogleByOk. All state is static and shared, so
 * init must run before onBuyGoogleItem, and the callbacks return early once onDestroy has set
 * mHelper to null.
 */
package com.quavevex.dota11;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

import com.lansavel.util.IabHelper;
import com.lansavel.util.IabResult;
import com.lansavel.util.Inventory;
import com.lansavel.util.Purchase;

import java.util.ArrayList;
import java.util.List;

public class googlePlay {
	/**
	 * Set by init and used both to launch the purchase flow and to own alert dialogs, so it must
	 * be set before either of those runs.
	 */
	public static Activity ctx;

	/**
	 * The SKU list sent to the inventory query, rebuilt from SKU_all on every successful setup.
	 */
	private static ArrayList<String> m_list;
	
	static final String TAG = "dota---9splay-googleplay";

	// The helper object
	public static IabHelper mHelper;

    /**
     * Base64 public key handed to IabHelper when the helper is created in init.
     */
    private static String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAvjHyt2aKgTaTqn465qwYvSBCozI476tUsztwpMkWphEoosTca2XdTrh04EwUZXglMZhwIrqWNs6SjVMajL706MMzpRAZ67klUWaRYykJrRz4qGoqsRw9a4WE/lW9iFAsTuAjcuJkd/3c2BbIJWx65cin/cCjdccVM+Puvt4OMI5Xsp7AX78s5r8j3wxE8RsKtfmyzJx4gnfzp+xzlsKDopbxb67p7Bc6Pm4eqm1MlSO9zdRrZ3USeFcpzDx4hHvzAbWwix+I58Gl8EXp2fMogYEZ+vl6AI69Ii9x/F8uzNgo5rxE3Og/NupKcv9MmiWXcrjAc4gY6an8G3mmSWlu0QIDAQAB";
	/**
	 * Sent as the developer payload with every purchase flow and compared against the payload that
	 * comes back in verifyDeveloperPayload.
	 */
	private static String payload = "com.quavevex.middleware";

	// 检查购买信息中的 developer payload 是否与本地的一致（不区分大小写）
	static boolean verifyDeveloperPayload(Purchase p) {
		String payl = p.getDeveloperPayload();
		System.out.println("p.getDeveloperPayload(): " + payl);

		// equalsIgnoreCase returns false for a null argument rather than throwing, so a purchase
		// that carries no payload fails verification.
		return payload.equalsIgnoreCase(payl);
	}

	// Listener that's called when we finish querying the items and subscriptions
	// we own
	public static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null)
				return;

			// Is it a failure?
			if (result.isFailure()) {
				complain("Failed to query inventory: " + result);
				return;
			}

			Log.d(TAG, "Query inventory was successful.");

			// 首先找出我们拥有哪些产品
			List<Purchase> purchases = new ArrayList<Purchase>();
			purchases.clear();
			// Only SKUs listed in SKU_all are collected, so an owned item with any other SKU is
			// left unconsumed.
			for (int i = 0; i < SKU_all.length; i++) {
				String sku = SKU_all[i];
				Purchase gasPurchase = inventory.getPurchase(sku);
				if (gasPurchase != null) {
					purchases.add(gasPurchase);
				}
			}

			// 如果有已购买的产品，需要消耗它们。
			if (purchases.size() > 0) {
				Log.d(TAG, "-------------------consumeAsync----------");
				// All owned items go to one consumeAsync call, and the result is reported to
				// mConsumeFinishedListener.
				mHelper.consumeAsync(purchases, mConsumeFinishedListener);
			}

			Log.d(TAG, "Initial inventory query finished; enabling main UI.");
		}
	};

	// Starts the Google Play purchase flow for the given item
	public static void onBuyGoogleItem(String ItemStr, int reqNo) {
		Log.d(TAG, "Buy gas button clicked.");
		// flagEndAsync is called first so the helper does not treat an earlier async operation as
		// still running when the new flow starts.
		mHelper.flagEndAsync();
		Log.d(TAG, "Launching purchase flow for gas.");
		// reqNo is the request code for the purchase flow, and the payload sent here is checked in
		// mPurchaseFinishedListener.
		mHelper.launchPurchaseFlow(ctx, ItemStr, reqNo, mPurchaseFinishedListener, payload);
	}

	// called when consumption is complete
	public static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "消耗操作完成. 产品为: " + purchase + ", 结果: " + result);

			// 我们是否已经被毁灭？ 如果是这样，停下来。
			if (mHelper == null)
				return;

			// Only a successful consumption passes the original JSON to nsplay.OnGoogleByOk. The
			// handoff therefore follows consumption, not the purchase itself.
			if (result.isSuccess()) {
				Log.d(TAG, "Consumption successful. Provisioning.");
				nsplay.OnGoogleByOk(purchase.getOriginalJson());
				Log.d(TAG, purchase.getOriginalJson());
			} else {
				complain("Error while consuming: " + result);
			}

			Log.d(TAG, "End consumption flow.");
		}
	};

	// Callback for when a purchase is finished
	public static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "购买操作完成: " + result + ", 购买的产品: " + purchase);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null)
				return;

			// A failed purchase result returns here without calling complain, so the user sees no
			// alert.
			if (result.isFailure()) {
				return;
			}
			// A purchase whose payload differs is reported and is never consumed, so it never
			// reaches nsplay.OnGoogleByOk.
			if (!verifyDeveloperPayload(purchase)) {
				complain("Error purchasing. Authenticity verification failed.");
				return;
			}

			Log.d(TAG, "Purchase successful.");
			Log.d(TAG, "购买的产品是金币， 执行消耗操作。");
			// Every verified purchase is consumed at once, so each SKU can be bought again.
			mHelper.consumeAsync(purchase, mConsumeFinishedListener);
		}
	};

	// 创建 IAB helper，初始化完成后查询已拥有的产品
	public static void init(Activity act)
	{
		ctx = act;
		
		// Create the helper, passing it our context and the public key to verify signatures with
		Log.d(TAG, "Creating IAB helper.");
		mHelper = new IabHelper(ctx, base64EncodedPublicKey);

		// enable debug logging
		mHelper.enableDebugLogging(true);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		Log.d(TAG, "开始初始化数据...");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "初化完成.");
				if (!result.isSuccess()) 
				{
					  
					complain("Problem setting up in-app billing: " + result);
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null) return;

				// IAB is fully set up. Now, let's get an inventory of stuff we own.

				m_list = new ArrayList<String>();
				m_list.clear();
				for (int i = 0; i < SKU_all.length; i++) {
					m_list.add(SKU_all[i]);
				}
				Log.d(TAG, "Setup successful. Querying inventory.");
				// The inventory result is delivered to mGotInventoryListener, which consumes
				// anything still owned.
				mHelper.queryInventoryAsync(true, m_list, mGotInventoryListener);
				
				
			}

		});
	}
	
    /**
     * Logs the message at error level, then shows it to the user through alert, which needs ctx.
     */
    static void complain(String message) {
        Log.e(TAG, "**** TrivialDrive Error: " + message);
        alert("Error: " + message);
    }

    
    // ALL Shop item code 
    static final String[] SKU_all = {"com.quavevex.dota.9s.002000",
							         "com.quavevex.dota.9s.003980",
							         
							         "com.quavevex.dota.9s.000040",
							         "com.quavevex.dota.9s.000220",
							         "com.quavevex.dota.9s.000750",
							         "com.quavevex.dota.9s.001550",
							         "com.quavevex.dota.9s.003150",
							         "com.quavevex.dota.9s.005000",
							         "com.quavevex.dota.9s.010000"
							      };
    /**
     * Builds a dialog on ctx whose only button, OK, has no listener and just closes it.
     */
    static void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(ctx);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

	  // We're being destroyed; dispose of the helper here.
    public static void onDestroy() {
    	
       Log.d(TAG, "Destroying helper.");
       // The null check lets repeated calls pass harmlessly. Setting mHelper to null is what makes
       // the pending listeners return early.
       if (mHelper != null) {
          mHelper.dispose();
          mHelper = null;
       }
    }
}
