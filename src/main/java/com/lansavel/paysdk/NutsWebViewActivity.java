/*
 * Shows a payment web page in a WebView and links it to in-app billing. The page URL comes from
 * the launching intent's "url" extra, and the page calls back through two JavaScript objects:
 * depositResult stores the page's code and model and finishes, while depositBillingResult records
 * a commodity id and starts a purchase through IabHelper. The purchase outcome arrives in
 * onActivityResult, which must forward it to mHelper. A completed purchase is sent to a background
 * verification request and then consumed, and a successful consumption finishes the activity with
 * GOOGLE_PURCHASE_FINISH. Every exit goes through intentHandleResult, and the back key and
 * cancelClick ask for confirmation before returning the last stored page result.
 */
package com.lansavel.paysdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.Toast;

import com.lansavel.api.UserEvents;
import com.lansavel.network.LoadingDialog;
import com.lansavel.network.LansaVelLib;
import com.lansavel.util.IabHelper;
import com.lansavel.util.IabResult;
import com.lansavel.util.Inventory;
import com.lansavel.util.LogUtil;
import com.lansavel.util.PublicUtils;
import com.lansavel.util.Purchase;
import com.lansavel.util.ToastAlone;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

public class NutsWebViewActivity extends Activity {
	
	public static final int PAY_FAILED = 0;
	public static final int PAY_SUCCESS = 1;
	public static final int PAY_ERROR = -1;
	/**
	 * Returned as the code after a purchase has been consumed; the other codes are never set here,
	 * since the page supplies its own code through depositResult.
	 */
	public static final int GOOGLE_PURCHASE_FINISH = 2;
	public static final String EXTRA_DEBUG_ENABLE = "debug_enable";
	/**
	 * Used as the result code in setResult on every exit, so a caller checks its resultCode
	 * against 100 rather than RESULT_OK.
	 */
	public static final int REQUEST_CODE = 100;
	public static final int REQUEST_SERVICE_CODE = 200;
	public static final String HANDLE_RESULT_KEY = "HANDLE_RESULT_KEY";
	public static final String HANDLE_RESULT_MODEL = "HANDLE_RESULT_MODEL";

    private static final String TAG = "WebViewActivity";
    /**
     * Upper-cased and appended as the final piece of the string that validateMac hashes.
     */
    private static final String UDB_SECURE_KEY = "YOUR_UDB_SECURE_KEY";
    /**
     * Holds the digest computed by the most recent validateMac call.
     */
    private String mac;
    // The helper object
    private IabHelper mHelper;
    
    /**
     * Only acts once the query succeeds and mCommodityId has been set by a purchase request from
     * the page. If a purchase of that item is still owned, it is consumed, and success then
     * finishes the activity through mConsumeFinishedListener.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
          LogUtil.printInfo( TAG, "Query inventory finished.");
          // Is it a failure?
          if (result.isFailure()) {
        	  return;
          }
          LogUtil.printInfo( TAG, "Query inventory was successful.");
          // Consume a pending purchase of the current commodity, if any
          if( mCommodityId != null ){
	          Purchase gasPurchase = inventory.getPurchase( mCommodityId );
	          if( null != gasPurchase ){
	        	  mHelper.consumeAsync(inventory.getPurchase( mCommodityId ), mConsumeFinishedListener);
	          }else{
	        	  LogUtil.printInfo( TAG, "Initial inventory query finished; enabling main UI.");
	          }
          }
        }

    };
    

	
	
	/**
	 * On success the activity finishes with GOOGLE_PURCHASE_FINISH and an empty model; on failure
	 * it only logs and the page stays open.
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
        	LogUtil.printInfo( TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
            if (result.isSuccess()) {
            	LogUtil.printInfo( TAG, "Consumption successful. Provisioning.");
            	intentHandleResult( GOOGLE_PURCHASE_FINISH , "" );
            	
            }
            LogUtil.printError( TAG, "End consumption flow." );
        }
    };
    
    /**
     * Starts at -1 (PAY_ERROR) with a null model, so an exit before the page reports anything
     * returns -1 and null.
     */
    private int resultCodeS = -1;
	private String resultModelBase64StringS = null;
	
	/**
	 * Request code for the purchase flow; onActivityResult passes it to mHelper, which uses it to
	 * recognise its own result.
	 */
	static final int RC_REQUEST = 10001;
	
	private WebView webView;
	private Handler handler;
	private ProgressBar pb;
	private LoadingDialog ld;
	private LinearLayout cancelLinear;
	
	private String mCommodityId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	requestWindowFeature( Window.FEATURE_NO_TITLE );
        super.onCreate(savedInstanceState);

        // Created on the main thread so that JavaScript bridge calls, which arrive on a WebView
        // thread, can be posted back to it.
        handler = new Handler();
		webView = new WebView( this );
		webView.getSettings().setCacheMode( WebSettings.LOAD_NO_CACHE );
		webView.setBackgroundColor( 1 );
		webView.setLayoutParams( new TableLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT ) );
		setContentView( webView );
		
		pb = new ProgressBar( getApplicationContext() );
		
		cancelLinear = new LinearLayout( getApplicationContext() );
		cancelLinear.setGravity( Gravity.RIGHT | Gravity.TOP );
		// Installs the clients before any load so that progress callbacks drive the loading dialog
		// from the first page onward.
		setWebView();
		
		webView.requestFocus();
        webView.getSettings().setSupportZoom( true );
        webView.getSettings().setJavaScriptEnabled( true );
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically( true );
        webView.addJavascriptInterface( this , "android_interface" );
        webView.addJavascriptInterface( this , "billing_interface" );
        webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDomStorageEnabled(true);
		// getExtrasUrl returns null when the intent has no "url" extra.
		webView.loadUrl(getExtrasUrl());
        setInterface4JavaScript();
        
        // Billing setup is asynchronous, so the page may already be loading before mHelper is
        // ready for purchases.
        initIabHelper();
        
    }
    
    /**
     * Creates a fresh helper and starts asynchronous setup. On success it queries owned purchases
     * and hands them to mGotInventoryListener; on failure it logs and, when logging is switched
     * on, shows a toast.
     */
    private void initIabHelper(){
     // Create the helper, passing it our context and the public key to verify signatures with base64Key
        mHelper = new IabHelper(this, UserEvents.BASE64ENCODEKEY );
    	mHelper.enableDebugLogging( PublicUtils.LOG_SWITCH );
    	
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d( TAG, "Setup finished.");
                if (!result.isSuccess()) {
                	LogUtil.printError(
                			TAG, 
                			"Problem setting up in-app billing: " + result);
                	if( PublicUtils.LOG_SWITCH ){
                		ToastAlone.showToast( getApplicationContext() , "请配置google play支持付费应用,否则不能通过google play支付" , Toast.LENGTH_LONG );
                	}
                    return;
                }

                LogUtil.printInfo( TAG, "Setup successful. Querying inventory.");
                mHelper.queryInventoryAsync( null, mGotInventoryListener);
            }
        });

    }
    
    
    /**
     * Returns true for a null purchase or one with a null or empty payload, and false whenever a
     * payload is present; a purchase started by depositBillingResult carries a timestamp payload,
     * so it would return false.
     */
    boolean verifyDeveloperPayload( Purchase p ) {
        if( p == null ){
        	return true;
        }
        String payload = p.getDeveloperPayload();
        
        if( payload!= null && payload.length() != 0 ){
        	return false;
        }else{
        	return true;
        }
    }
    
    /**
     * Asks for the same confirmation as the back key; choosing exit finishes with the last code
     * and model stored from the page.
     */
    public void cancelClick(){
				AlertDialog.Builder dialog = new AlertDialog.Builder( NutsWebViewActivity.this );
				dialog.setTitle( "您确定要退出支付页面吗?" );
				dialog.setPositiveButton( "退出" , new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
						int whichButton) {
					intentHandleResult( resultCodeS , resultModelBase64StringS  );
				}
				});
				dialog.setNegativeButton( "取消" , new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
						int whichButton) {
				}
				});
				dialog.show();	
    }
    
    /**
     * Creates the dialog lazily and shows it only when it is not already visible, so repeated
     * progress callbacks never stack dialogs.
     */
    private void showProgress(){
    	if( ld == null ){
    		ld = new LoadingDialog(this);
    	}
    	if(!ld.isShow()){
    		ld.show();
    	}
    }
    
    private void dismissProgress(){
    	if( ld != null ){
    		if( ld.isShow() ){
    			ld.close();
    		}
    	}
    }

    	/**
    	 * strings[0] is the expected digest, and strings[1] onward are joined in order, followed
    	 * by the upper-cased key, then MD5-hashed as UTF-8 and compared ignoring case. For
    	 * ("ab12", "x", "y") the hashed text is "xy" plus the key, and the result is compared with
    	 * "ab12". An empty call hashes only the key and returns false.
    	 */
    	public boolean validateMac( String... strings ){
    		StringBuilder sb = new StringBuilder();
    		for( int i = 1 ; i <= strings.length-1 ; i++ ){
    			sb.append(strings[ i ]);
    			
    		}
    		sb.append( UDB_SECURE_KEY.toUpperCase() );
    		mac = PublicUtils.getMD5(sb.toString(),"utf-8");
    		
    		return strings.length > 0 && mac!=null && mac.length() > 0 && mac.equalsIgnoreCase(strings[ 0 ]);
    	}
    
    	private String getExtrasUrl(){
    		String url = null;
    		Intent intent = getIntent();
    		if( intent.hasExtra("url") ){
    			url = intent.getExtras().getString("url");
    		}
    		return url;
    	}
    
    	/**
    	 * Most overrides only log and defer to the default behaviour; the ones that act are the
    	 * SSL cancel, the refocus after form resubmission, and the progress handling.
    	 */
    	private void setWebView(){
    		webView.setWebViewClient( new WebViewClient(){
    			
    			@Override
    			public void onLoadResource(WebView view, String url) {
    				LogUtil.printInfo("webView", "onLoadResource : " + url );
    				super.onLoadResource(view, url);
    			}
    			@Override
    			public void onReceivedSslError(WebView view,
    					SslErrorHandler handler, SslError error) {
    				// Do not load pages whose certificate could not be verified
    				handler.cancel();
    			}
    			@Override
    			public void onFormResubmission(WebView view, Message dontResend,
    					Message resend) {
    				super.onFormResubmission(view, dontResend, resend);
    				// Restores touch focus to the page after the default resubmission handling.
    				view.requestFocusFromTouch();
    			}
    			@Override
    			public boolean shouldOverrideKeyEvent(WebView view,
    					KeyEvent event) {
    				LogUtil.printInfo("webView", "shouldOverrideKeyEvent");
    				return super.shouldOverrideKeyEvent(view, event);
    			}
    			@Override
    			public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
    				LogUtil.printInfo("webView", "onUnhandledKeyEvent");
    				super.onUnhandledKeyEvent(view, event);
    			}    			
    		});
    		webView.setWebChromeClient( new WebChromeClient(){
    			
    			
    			
    			@Override
    			public void onReceivedTitle(WebView view, String title) {
    				// Only logs the title and whether it matches one fixed title; nothing else
    				// depends on it.
    				LogUtil.printInfo("webView", "WebChromeClient onReceivedTitle : " + title + " ; " + title.equals("儲值成功") );
    				super.onReceivedTitle(view, title);
    			}

    			@Override
    			public void onProgressChanged(WebView view, int newProgress) {
    				// The current title decides whether a finished load may hide the loading
    				// dialog.
    				String title = view.getTitle();
    				// Progress from 1 to 99 shows the bar and the dialog. At 0 or 100, both are
    				// hidden after 300 ms unless the title is null or "jump...". For example,
    				// progress 100 with title "jump..." leaves the dialog up until the next page
    				// finishes.
    				if( newProgress>0 && newProgress < 100 ){
    					pb.setVisibility( View.VISIBLE );
    					pb.setProgress( newProgress );
    					showProgress();
    				}else if(title!=null && !title.equals("jump...")){
    					pb.setProgress( 100 );
    					handler.postDelayed(new Runnable() {
    					
    						@Override
    						public void run() {
    							pb.setVisibility( View.GONE );
    							dismissProgress();
    						}
    					}, 300);
    				}
    			}

    			@Override
    			public boolean onCreateWindow(WebView view, boolean isDialog,
    					boolean isUserGesture, Message resultMsg) {
    				LogUtil.printInfo("webView", "onCreateWindow");
    				view.requestFocusFromTouch();
    				return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
    			}

    			@Override
    			public void onCloseWindow(WebView window) {

    				super.onCloseWindow(window);
    			}

    			@Override
    			public boolean onJsAlert(WebView view, String url, String message,
    					JsResult result) {
    				LogUtil.printInfo("webView", "onJsAlert");
    				return super.onJsAlert(view, url, message, result);
    			}

    			@Override
    			public void onRequestFocus(WebView view) {
    				LogUtil.printInfo("webView", "onRequestFocus");
    				super.onRequestFocus(view);
    			}

    			@Override
    			public boolean onJsConfirm(WebView view, String url,
    					String message, JsResult result) {
    				LogUtil.printInfo("webView", "onJsConfirm");
    				return super.onJsConfirm(view, url, message, result);
    			}

    			@Override
    			public boolean onJsPrompt(WebView view, String url,
    					String message, String defaultValue, JsPromptResult result) {
    				LogUtil.printInfo("webView", "onJsPrompt");
    				return super.onJsPrompt(view, url, message, defaultValue, result);
    			}

    			@Override
    			public boolean onJsBeforeUnload(WebView view, String url,
    					String message, JsResult result) {
    				LogUtil.printInfo("webView", "onJsBeforeUnload");
    				return super.onJsBeforeUnload(view, url, message, result);
    			}    			
    		});
    	}
    	
    	/**
    	 * Registers the two bridge objects the page calls. Each method posts its work to handler,
    	 * so fields are changed and finish is called on the main thread.
    	 */
    	private void setInterface4JavaScript(){
            webView.addJavascriptInterface(new Object(){
            	  @JavascriptInterface
            	  public void depositResult( final int resultCode , final String resultModelBase64String ){
            		  handler.post(new Runnable() {
            			  public void run() {            			  
            				  // The code and model are stored before finishing, so they match what
            				  // a back-key exit would return.
            				  resultCodeS = resultCode;
            				  resultModelBase64StringS = resultModelBase64String;
            				  intentHandleResult( resultCodeS , resultModelBase64StringS );
            			  }
            		  });
            	  }
            } , "android_interface" );
            
            webView.addJavascriptInterface( new Object(){
            	@JavascriptInterface
  	  public void depositBillingResult( final String  commodityId ){
        		  handler.post(new Runnable() {
        			  public void run() {
        				  	// A millisecond timestamp string serves as the developer payload for
        				  	// this purchase.
        				  	String payload = System.currentTimeMillis()+"";

        				  	// Recorded so the inventory listener can consume a leftover purchase
        				  	// of this same item after setup.
        				  	mCommodityId = commodityId;
        				    LogUtil.printInfo( TAG , "mCommodityId : " + mCommodityId );
        				  	// Without a helper, setup starts again and the user must trigger the
        				  	// purchase once more after it completes.
        				  	if( mHelper != null ){
        				  		mHelper.launchPurchaseFlow(
  		  	        		  		NutsWebViewActivity.this, commodityId, RC_REQUEST,
  		  	    					mPurchaseFinishedListener, payload);
        				  	}else{
        				  		ToastAlone.showToast( getApplicationContext() , "正在配置支付环境 , 请重试" , Toast.LENGTH_LONG );
        				  		initIabHelper();
        				  	}
        			  }
        		  });
        	  }
            } , "billing_interface" );
    	}
    	
    	
    	/**
    	 * Sends the purchase fields to verifySignature off the main thread. params must hold ten
    	 * strings in exactly the order the purchase listener passes them, as indexes 0 to 9. The
    	 * response is only logged and never returned to the activity.
    	 */
    	private static class requestTask extends AsyncTask< String , String , String > {
    		LansaVelLib lib;
    		String requestResult = null;
    		
    		public requestTask( Activity activity ){
    			lib = LansaVelLib.getInstance( activity );
    		}
    		
    		@Override
    		protected String doInBackground(String... params) {
    			try {
					requestResult = lib.verifySignature( 
							UserEvents.USER_ID,//user_id, 
							UserEvents.GAME_PARAMTER,//game_paramter,
							UserEvents.SERVER_PARAMTER,//server_paramter,
							params[0],//developPayload,
							params[1],//signature,
							params[2],//itemType,
							params[3],//orderId,
							params[4],//jsondata,
							params[5],//packageName,
							params[6],//puchaseState,
							params[7],//purchaseTime,
							params[8],//sku,
							params[9],//token,
							UserEvents.PACKAGE_PARAMTER//application
							);
					LogUtil.printError( "" , "UserEvents.USER_ID : " + UserEvents.USER_ID );
					LogUtil.printError( "" , "requestResult : " + requestResult );
				} catch (TimeoutException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
    			return null;
    		}
    		
    		@Override
    		protected void onPostExecute(String result) {
    			super.onPostExecute(result);
    		}
    		
    	}
    
	
	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
	  // On failure it only logs and the page stays open. On success it starts verification with
	  // the purchase fields, or with "usercancelled" in all ten slots when there is no purchase.
	  // It then consumes the purchase, whose success finishes the activity. Consumption does not
	  // wait for verification, so both run at once.
	  public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
	  {
	     if (result.isFailure()) {
	    	 LogUtil.printError( TAG, "result.isFailure ..." );
	    	 LogUtil.printError( "" , "UserEvents.USER_ID : " + UserEvents.USER_ID );
	     }else{
		     if( purchase != null ){
		    	 new requestTask( NutsWebViewActivity.this ).execute(
		    			 purchase.getDeveloperPayload(),
		    			 purchase.getSignature(),
		    			 purchase.getItemType(),
		    			 purchase.getOrderId(),
		    			 purchase.getOriginalJson(),
		    			 purchase.getPackageName(),
		    			 purchase.getPurchaseState()+"",
		    			 purchase.getPurchaseTime()+"",
		    			 purchase.getSku(),
		    			 purchase.getToken()
		    			 );
		    } else {
		    	new requestTask( NutsWebViewActivity.this ).execute(
		    			"usercancelled",
		    			 "usercancelled",
		    			 "usercancelled",
		    			 "usercancelled",
		    			 "usercancelled",
		    			 "usercancelled",
		    			 "usercancelled",
		    			 "usercancelled",
		    			 "usercancelled",
		    			 "usercancelled"
		    			 );
		    }

	     LogUtil.printError( TAG, "Purchase successful." );
	     
	     if( purchase != null ){
	    	 LogUtil.printError( TAG , "mCommodityId : " + mCommodityId );
	        LogUtil.printError( TAG , "purchase : " + purchase );
	        mHelper.consumeAsync(
		        		  purchase , mConsumeFinishedListener );
	     }
	     }
	
	  }
	};
    
    /**
     * mHelper was created in onCreate before any purchase could start; forwarding here is what
     * lets the purchase listener fire at all.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Pass on the activity result to the helper for handling
      if( data!=null )
    	  LogUtil.printInfo( TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
      if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
          // not handled, so handle it ourselves
          super.onActivityResult(requestCode, resultCode, data);
      }
      else {
    	  LogUtil.printInfo( TAG, "onActivityResult handled by IABUtil.");
      }
    }
	
	/**
	 * Returns the code and model as extras and finishes. For example, after consumption the caller
	 * gets result code 100 with code 2 and an empty model.
	 */
	private void intentHandleResult( int code , String model ){
		Intent intent = new Intent();
		intent.putExtra( HANDLE_RESULT_KEY, code );
		intent.putExtra( HANDLE_RESULT_MODEL, model );
		setResult( REQUEST_CODE , intent );
		this.finish();
	}
	
	/**
	 * 返回键监听
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the back key and shows a confirmation. Exiting returns the last stored page
		// result, and cancelling keeps the page open.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			AlertDialog.Builder dialog = new AlertDialog.Builder( NutsWebViewActivity.this );
			dialog.setTitle( "您確定要退出支付頁面嗎?" );
			dialog.setPositiveButton( "退出" , new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,
					int whichButton) {
				intentHandleResult( resultCodeS , resultModelBase64StringS  );
			}
			});
			dialog.setNegativeButton( "取消" , new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,
					int whichButton) {
			}
			});
			dialog.show();	
			return true;
		}
		// Keys other than back keep their default handling.
		return super.onKeyDown(keyCode, event);
	}		    	
	
}
