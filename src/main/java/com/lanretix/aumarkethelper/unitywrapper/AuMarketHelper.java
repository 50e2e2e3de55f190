/*
 * Bridges the Unity game layer to the ALMLClient market client. Unity calls the public methods,
 * and results return as JSON strings through UnityPlayer.UnitySendMessage to the named game object
 * and callback methods. Init must run first: it sets up the shared ALMLManager, its key and its
 * client on the UI thread, then invokes a listener, which InitializeProduct uses to bind and
 * confirm receipts. Receipt results pass through processConfirmReceiptResult or
 * mItemReceiptCallback, which check signatures, escape quotes and keep the last verified receipt
 * for GetReceiptData. A result that carries an intent is kept for startActivity.
 */
package com.lanretix.aumarkethelper.unitywrapper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.util.Log;

import com.lanretix.market.alml.lib.ALMLClient;
import com.lanretix.market.alml.lib.ALMLClient.IALMLClientCallback;
import com.lanretix.market.alml.lib.ALMLClient.IItemReceiptCallback;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

public class AuMarketHelper {

	private String TAG = "Unity";
	/**
	 * Assigned inside Init's UI-thread runnable, so it stays null until that runnable has run;
	 * Bind and Unbind test for this.
	 */
	protected ALMLManager mAlmlMng;
	/**
	 * Remembered so that an issue result of -98 can retry issueReceipt for the same item after
	 * rebinding.
	 */
	String mLastIssueItemId = null;
	/**
	 * Sent back as itemId in confirm results; it is "" when confirmReceipt was given null.
	 */
	String mLastConfirmItemId = null;
	/**
	 * Holds the quote-escaped receipt after a signature check succeeds. Operations that start a
	 * new flow reset it to "" or null, and GetReceiptData returns it.
	 */
	String mResultPaymentData = null;
    boolean invalidBeforeBuy;
    private final int VERSION = 18;
    /**
     * Taken from ALMLManager during Init; every market call goes through it, so all of them need
     * Init to have completed.
     */
    protected ALMLClient mALMLClient;
    protected static ProgressDialog mProgressDlg;

    /**
     * Called once Init's UI-thread setup has finished; work that needs mAlmlMng belongs here.
     */
    interface InitListener
    {
        void OnInitialized();
    }

    /**
     * Target object of every UnitySendMessage; set by Init and non-null only after a non-null name
     * was passed in.
     */
    private String mGameObject;

    /**
     * Intent from the last confirm result with code -93, held until startActivity launches it and
     * clears it.
     */
    Intent mLastIntent = null;
    public AuMarketHelper() {
    }

    /**
     * An earlier initialisation is unbound first. The bind and the first confirm happen later on
     * the UI thread, so VERSION is returned before any result is known.
     */
    public int InitializeProduct(final String gameObject, final String base64EncodedPublicKey, String itemCode, final String resultCallback, final String errorCallback) {
        Log.d(TAG, "Java:InitializeProduct");
        if (mGameObject != null) {
            Unbind();
        }
        mResultPaymentData = "";

        Init(gameObject, base64EncodedPublicKey, new InitListener() {
            public void OnInitialized()	{
                Log.d(TAG, "Java:InitializeProduct:OnInitialized");
                int iResult = mAlmlMng.exeBind();
                // A successful bind goes straight to a confirm with no item id. A failed bind
                // reports its code to CallbackBind instead of to the given callbacks.
                if (iResult == 0) {
                    confirmReceipt(null, resultCallback, errorCallback);
                } else {
                	 UnityPlayer.UnitySendMessage(mGameObject, "CallbackBind", "{\"resultCode\":" + iResult + "}");
                }
            }
        });


		return VERSION;
	}

    public void Init(String gameobject, final String base64EncodedPublicKey, final InitListener listener) {

        // A null name leaves all earlier state unchanged, and the listener is never called.
        if (gameobject == null) {
            Log.d(TAG, "Java:Init gameObject is null");
            return;
        }
    	mGameObject = gameobject;
        Log.d(TAG, "Java:Init start. gameObject : " + (gameobject == null ? "null" : gameobject));

		final Activity activity = UnityPlayer.currentActivity;
    	// Setup runs on the UI thread, so mAlmlMng and mALMLClient stay null until it runs; the
    	// listener is then called from that same thread.
    	activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
		        Log.d(TAG, "Java:ALMLManager.getInstance()");
		        mAlmlMng = ALMLManager.getInstance();
		        mAlmlMng.setContext(activity);
		        // A null key skips key creation, so the shared manager keeps whatever key it
		        // already holds.
		        if (base64EncodedPublicKey != null) {
			        Log.d(TAG, "Java:createKey");
		        	mAlmlMng.createPublicKey(base64EncodedPublicKey);
		        }
		        Log.d(TAG, "Java: mAlmlMng.getALMLClient() ");
		        mALMLClient = mAlmlMng.getALMLClient();
		        if (listener != null) {
		            listener.OnInitialized();
		        } else {
					Log.d(TAG, "Java:Init listerner is null ");
		        }
			}
		});
    }

    /**
     * Returns false without binding when Init has not completed. Otherwise it binds synchronously,
     * always reports the code to CallbackBind, and returns true even when the bind failed.
     */
    public boolean Bind() {
        if (mAlmlMng != null && mGameObject != null) {
            Log.d(TAG, "Java:Bind");
            int resultCode = mAlmlMng.exeBind();
            Log.d(TAG, "Java:OnBind");
            UnityPlayer.UnitySendMessage(mGameObject, "CallbackBind", "{\"resultCode\":" + resultCode + "}");
            return true;
        } else {
            return false;
        }
    }

    public void Unbind() {
        if (mAlmlMng != null) {
            Log.d(TAG, "Java:UnBind");
            mAlmlMng.exeUnbind();
        }
    }

    /**
     * Only onConfirmReceiptResult is expected for a confirm. The other three callbacks log their
     * source position and send -99 to errorCallback.
     */
    public void confirmReceipt(final String itemID, final String resultCallback, final String errorCallback){
    	confirmReceipt(itemID, new IItemReceiptCallback() {

			@Override
			public void onUpdateReceiptResult(int resultCode, String receipt,
					String signature, Map<String, Object> extras) {
				StackTraceElement[] elems = new Throwable().getStackTrace();
				StackTraceElement elem = elems[0];
				Log.e(TAG, "Illegal callback: " + elem.getFileName() + "(" + elem.getLineNumber() + ")");
            	UnityPlayer.UnitySendMessage(mGameObject, errorCallback, "{\"resultCode\":-99}");
			}

			@Override
			public void onIssueReceiptResult(int resultCode, String receipt,
					String signature, Map<String, Object> extras) {
				StackTraceElement[] elems = new Throwable().getStackTrace();
				StackTraceElement elem = elems[0];
				Log.e(TAG, "Illegal callback: " + elem.getFileName() + "(" + elem.getLineNumber() + ")");
            	UnityPlayer.UnitySendMessage(mGameObject, errorCallback, "{\"resultCode\":-99}");
			}

			@Override
			public void onInvalidateItemResult(int resultCode,
					Map<String, Object> extras) {
				StackTraceElement[] elems = new Throwable().getStackTrace();
				StackTraceElement elem = elems[0];
				Log.e(TAG, "Illegal callback: " + elem.getFileName() + "(" + elem.getLineNumber() + ")");
            	UnityPlayer.UnitySendMessage(mGameObject, errorCallback, "{\"resultCode\":-99}");
			}


			@Override
			public void onConfirmReceiptResult(int resultCode, String receipt,
					String signature, Map<String, Object> extras) {
                String[] stringBuffer = new String[2];
                resultCode = processConfirmReceiptResult(resultCode, receipt, signature, stringBuffer);
                receipt = stringBuffer[0];
                signature = stringBuffer[1];
            	// When the code is -93 and extras holds an intent, that intent is kept for
            	// startActivity.
            	if (resultCode == -93 && extras.containsKey("intent")) {
            		mLastIntent = (Intent)extras.get("intent");
            	}
            	Log.d(TAG, "Java:onConfirmReceipt");
            	// Only a code of 0 after the signature check goes to resultCallback. The JSON is
            	// built by string concatenation, which is why the receipt was quote-escaped first.
            	UnityPlayer.UnitySendMessage(mGameObject, resultCode == 0 ? resultCallback : errorCallback, "{\"resultCode\":" + resultCode + ",\"itemId\":\"" + mLastConfirmItemId + "\"" + ",\"receipt\":\"" + receipt + "\",\"signature\":\"" + signature + "\"}");

			}
    	});
    }

    /**
     * A null item becomes "". The stored receipt is cleared before the asynchronous reply arrives.
     */
    public void confirmReceipt(String str, IItemReceiptCallback callback) {
    	Log.d(TAG, "Java:ConfirmReceipt: itemID: " + str);
        if (str == null) {
            str = "";
        }
        mResultPaymentData = "";
        mLastConfirmItemId = str;
        mALMLClient.confirmReceipt(GetPackageName(), callback, str, "", "", 1);
    }

    /**
     * Passes the license and its creation time to CallbackAuthorizeLicense, whatever result code
     * the client returns.
     */
    public void authorizeLicense(String publickey) {
        Log.d(TAG, "Java:authorizeLicense: " + publickey + ", Package: " + GetPackageName());
        mALMLClient.authorizeLicense(GetPackageName(), new IALMLClientCallback() {
			@Override
			public void onAuthorizeLicenseResult(int resultCode, String license, String createTime,
					Map<String, Object> extras) {
			    UnityPlayer.UnitySendMessage(mGameObject, "CallbackAuthorizeLicense", "{\"resultCode\":" + resultCode + ",\"license\":\"" + license + "\",\"createTime\":\"" + createTime + "\"}");
			}

		}, publickey);
    }

    /**
     * A null item is ignored and no callback fires. The stored receipt is set to null, so
     * GetReceiptData returns nothing until an issue succeeds.
     */
    public void issueReceipt(String itemCode) {
    	Log.d(TAG, "Java:issueReceipt: " + itemCode);
        if (itemCode == null) {
            return;
        }
        mLastIssueItemId = itemCode;
        mResultPaymentData = null;
        mALMLClient.issueReceipt(GetPackageName(), mItemReceiptCallback, itemCode, "", "");
    }

    public void invalidateItem(String itemCode) {
    	invalidateItem(itemCode, mItemReceiptCallback);
    }

    /**
     * A null item calls the callback at once with -99 and null extras, without reaching the
     * client.
     */
    public void invalidateItem(String itemCode, IItemReceiptCallback callback) {
    	Log.d(TAG, "Java:invalidateItem: " + itemCode);
        if (itemCode == null) {
            callback.onInvalidateItemResult(-99, null);
            return;
        }
        mALMLClient.invalidateItem(GetPackageName(), callback, itemCode, "", "");
    }


    /**
     * Default handler for issueReceipt and for single-argument invalidateItem; it reports to fixed
     * callback names rather than to names given by the caller.
     */
    private IItemReceiptCallback mItemReceiptCallback = new IItemReceiptCallback() {
        public void onUpdateReceiptResult(int resultCode, String receipt, String signature, Map<String, Object> extras) {
        }

		public void onIssueReceiptResult(int resultCode, String receipt, String signature, Map<String, Object> extras) {
			Log.d(TAG, "Java:onIssueReceipt: " + resultCode + ", receipt:" + receipt + ", signature: " + signature);
			try {
	        	if (resultCode == 0) {
		            // A receipt is reported only if its signature verifies; a failed check blanks
		            // the receipt and signature and reports -99.
		            if (!mAlmlMng.checkSignatureReceipt(receipt, signature)) {
		            	receipt = "";
		            	signature = "";
		            	resultCode = -99;
		            } else {
			            receipt = receipt.replaceAll("\"", "\\\\\"");
			            mResultPaymentData = receipt;
		            }
	        	} else {
	        		// On -98 the manager rebinds and, on success, retries the same item with this
	        		// same callback, so another -98 rebinds again. A failed rebind with any code
	        		// but -99 goes to CallbackBind and sends no issue result. A -99 continues
	        		// below and reports -99 with a blank receipt and signature.
	        		if (-98 == resultCode) {
	        			// マーケットアプリとの接続が切れている場合は再バインドしてから再発行する
	        			resultCode = mAlmlMng.exeBind();
	        			if (resultCode == 0) {
	        				issueReceipt(mLastIssueItemId);
	        				return;
	        			} else if (resultCode != -99) {
		                    UnityPlayer.UnitySendMessage(mGameObject, "CallbackBind", "{\"resultCode\":" + resultCode + "}");
	        				return;
	        			}
	        			receipt = "";
	        			signature = "";
	        		} else {
	        			receipt = receipt != null ? receipt.replaceAll("\"", "\\\\\"") : "";
	        			signature = signature == null ? "" : signature;
	        		}
	        	}
			} catch (Exception e) {
				receipt = "";
				signature = "";
				resultCode = -99;
			}

        	Log.d(TAG, "Java:callback IssueReceipt");
            UnityPlayer.UnitySendMessage(mGameObject, "CallbackIssueReceipt", "{\"resultCode\":" + resultCode + ",\"receipt\":\"" + receipt + "\",\"signature\":\"" + (signature == null ? "" : signature) + "\"}");
      	}

		public void onInvalidateItemResult(int resultCode,
				Map<String, Object> extras) {

            Log.d(TAG, "Java:onInvalidateItemResult start");

            UnityPlayer.UnitySendMessage(mGameObject, "CallbackInvalidateItem", "{\"resultCode\":" + resultCode + "}");
		}

		@Override
		public void onConfirmReceiptResult(int resultCode, String receipt,
				String signature, Map<String, Object> extras) {
            String[] stringBuffer = new String[2];
            resultCode = processConfirmReceiptResult(resultCode, receipt, signature, stringBuffer);
            receipt = stringBuffer[0];
            signature = stringBuffer[1];
        	if (resultCode == -93 && extras.containsKey("intent")) {
        		mLastIntent = (Intent)extras.get("intent");
        	}
        	Log.d(TAG, "Java:onConfirmReceipt");
        	UnityPlayer.UnitySendMessage(mGameObject, "CallbackConfirmReceipt", "{\"resultCode\":" + resultCode + ",\"itemId\":\"" + mLastConfirmItemId + "\"" + ",\"receipt\":\"" + receipt + "\",\"signature\":\"" + signature + "\"}");
		}
    };

    /**
     * Java has no out parameters, so the cleaned receipt and signature come back in
     * stringBuffer[0] and [1], and the return value is the possibly changed code. For code 0, a
     * verified receipt has each quote escaped with a backslash and is stored; a failed or throwing
     * check gives -99 with both strings blank. Other codes pass through, with null strings turned
     * into "".
     */
    private int processConfirmReceiptResult(int resultCode, String receipt, String signature, String[] stringBuffer) {
        Log.d(TAG, "Java:processConfirmReceipt");

        Log.d(TAG, "Java:Receipt: " + receipt);
        Log.d(TAG, "Java:signature: " + signature);
    	try {
        	if (resultCode == 0) {
				if (mAlmlMng.checkSignatureReceipt(receipt, signature)) {
					receipt = receipt.replaceAll("\"", "\\\\\"");
					mResultPaymentData = receipt;
				} else {
		            Log.d(TAG, "Java:Unknown Error");
		            receipt = "";
		            signature = "";
		            resultCode = -99;
				}
        	} else {
        		receipt = receipt != null ? receipt.replaceAll("\"", "\\\\\"") : "";
        		signature = signature == null ? "" : signature;
        	}

    	} catch (Exception e) {
        	Log.d(TAG, "Java:Exception");
        	receipt = "";
        	signature = "";
            resultCode = -99;
    	}

    	stringBuffer[0] = receipt;
    	stringBuffer[1] = signature;
    	return resultCode;
    }

    /**
     * Every market call sends this activity's package name as the package being queried.
     */
    public static Activity GetActivity() {
    	return UnityPlayer.currentActivity;
    }

    public static String GetPackageName() {
    	return GetActivity().getPackageName();
    }

    /**
     * Confirms one product and reports to the caller's callbacks; unlike confirmReceipt, the JSON
     * carries no itemId.
     */
    public void PaymentCheck(String productId, String inappURL, final String resultCallback, final String errorCallback) {
        mResultPaymentData = null;
        Log.d(TAG, "PaymentCheck: " + productId + ", " + resultCallback + ", " + errorCallback);

        confirmReceipt(productId, new IItemReceiptCallback(){

			@Override
			public void onUpdateReceiptResult(int resultCode, String receipt,
					String signature, Map<String, Object> extras) {
				Log.e(TAG, "Illegal callback");
            	UnityPlayer.UnitySendMessage(mGameObject, errorCallback, "{\"resultCode\":-99}");
			}

			@Override
			public void onIssueReceiptResult(int resultCode, String receipt,
					String signature, Map<String, Object> extras) {
				Log.e(TAG, "Illegal callback");
            	UnityPlayer.UnitySendMessage(mGameObject, errorCallback, "{\"resultCode\":-99}");
			}

			@Override
			public void onInvalidateItemResult(int resultCode,
					Map<String, Object> extras) {
				Log.e(TAG, "Illegal callback");
            	UnityPlayer.UnitySendMessage(mGameObject, errorCallback, "{\"resultCode\":-99}");
			}

			@Override
			public void onConfirmReceiptResult(int resultCode, String receipt, String signature, Map<String, Object> extras) {
				Log.d(TAG, "Java:PaymentCheck onConfirmReceiptResult start");
                String[] stringBuffer = new String[2];
                resultCode = processConfirmReceiptResult(resultCode, receipt, signature, stringBuffer);
                receipt = stringBuffer[0];
                signature = stringBuffer[1];
            	if (resultCode == -93 && extras.containsKey("intent")) {
            		mLastIntent = (Intent)extras.get("intent");
            	}

				UnityPlayer.UnitySendMessage(mGameObject, resultCode == 0 ? resultCallback : errorCallback, "{\"resultCode\":" + resultCode + ",\"receipt\":\"" + receipt + "\",\"signature\":\"" + signature + "\"}");
			}
        });
    }

    /**
     * Consumes a product in two steps. First it confirms the product. Only when the receipt
     * verifies with code 0 does it invalidate the item, reusing this same callback so that
     * onInvalidateItemResult reports the final outcome.
     */
    public void PaymentConsume(final String productId, final String resultCallback, final String errorCallback)
    {
        Log.d(TAG, "PaymentConsume: " + productId + ", " + resultCallback + ", " + errorCallback);

        confirmReceipt(productId, new IItemReceiptCallback(){

			@Override
			public void onUpdateReceiptResult(int resultCode, String receipt,
					String signature, Map<String, Object> extras) {
				Log.e(TAG, "Illegal callback");
            	UnityPlayer.UnitySendMessage(mGameObject, errorCallback, "{\"resultCode\":-99}");
			}

			@Override
			public void onIssueReceiptResult(int resultCode, String receipt,
					String signature, Map<String, Object> extras) {
				Log.e(TAG, "Illegal callback");
            	UnityPlayer.UnitySendMessage(mGameObject, errorCallback, "{\"resultCode\":-99}");
			}

			@Override
			public void onInvalidateItemResult(int resultCode,
					Map<String, Object> extras) {
				Log.d(TAG, "Java:PaymentConsume onInvalidateItemResult start");
				// The stored receipt is cleared only when consumption succeeds.
				if (resultCode == 0) {
	                mResultPaymentData = "";
				}

	            UnityPlayer.UnitySendMessage(mGameObject, resultCode == 0 ? resultCallback : errorCallback, "{\"resultCode\":" + resultCode + "}");
			}

			@Override
			public void onConfirmReceiptResult(int resultCode, String receipt, String signature, Map<String, Object> extras)
			{
				Log.d(TAG, "Java:PaymentConsume onConfirmReceiptResult start");
                String[] stringBuffer = new String[2];
                resultCode = processConfirmReceiptResult(resultCode, receipt, signature, stringBuffer);
                receipt = stringBuffer[0];
                signature = stringBuffer[1];
				if (resultCode == 0) {
					invalidateItem(productId, this);
				} else {
	            	if (resultCode == -93 && extras.containsKey("intent")) {
	            		mLastIntent = (Intent)extras.get("intent");
	            	}
	            	UnityPlayer.UnitySendMessage(mGameObject, errorCallback, "{\"resultCode\":" + resultCode + ",\"receipt\":\"" + receipt + "\",\"signature\":\"" + signature + "\"}");
				}
			}
        });
    }

    /**
     * Returns the last verified, quote-escaped receipt; it is "" or null when a flow has cleared
     * it or nothing has verified yet.
     */
    public String GetReceiptData(){
        return mResultPaymentData;
    }

    /**
     * Logs each entry's key, the class of its value, and the value itself; null entries are
     * skipped.
     */
    void LogMapInfo(String logSource, Map<String, Object> extras) {
		if (extras != null) {
			for (Map.Entry<String, Object> entry : extras.entrySet()) {
				if (entry != null) {
					Object obj = entry.getValue();
					Log.d(TAG, logSource + " : " + entry.getKey() + ", class: " + obj.getClass().getSimpleName() + ", Value: " + obj);
				}
			}
		}
		Log.d(TAG, "---" + logSource + " info finish ---");
    }

	/**
	 * The intent is cleared before launch, so each stored intent starts at most once.
	 */
	public void startActivity() {
		if (mLastIntent != null){
			final Intent intent = mLastIntent;
			mLastIntent = null;
			AuMarketHelper.GetActivity().startActivity(intent);
		}
	}
}
