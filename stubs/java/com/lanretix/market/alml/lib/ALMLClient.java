/*
 * Stand-in for the market's billing library and licence server (a billing service, not rebuilt
 * here). It answers on the caller's thread: unpaid for every item, and always refusing the
 * licence. Only a test's own call to setPurchase or setConfirmIntent changes an answer.
 */
package com.lanretix.market.alml.lib;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class ALMLClient {

    public interface IALMLClientCallback {
        void onAuthorizeLicenseResult(int resultCode, String license, String createTime, Map<String, Object> extras);
    }

    public interface IItemReceiptCallback {
        void onUpdateReceiptResult(int resultCode, String receipt, String signature, Map<String, Object> extras);

        void onIssueReceiptResult(int resultCode, String receipt, String signature, Map<String, Object> extras);

        void onInvalidateItemResult(int resultCode, Map<String, Object> extras);

        void onConfirmReceiptResult(int resultCode, String receipt, String signature, Map<String, Object> extras);
    }

    private static final int OK = 0;
    private static final int AUTH_ERROR = -4;
    private static final int ITEM_BUY_CANCEL = -20;
    private static final int ITEM_NOT_REGISTERED = -24;
    private static final int NEEDS_ACTIVITY = -93;
    private static final int DISCONNECTED = -98;

    /** Purchased items: item id to {receipt, signature}. */
    private final Map<String, String[]> purchases = new HashMap<String, String[]>();

    private Intent confirmIntent;

    private boolean bound;

    /** Test only: the item counts as bought, with this receipt and its signature. */
    public void setPurchase(String itemId, String receipt, String signature) {
        purchases.put(itemId, new String[] {receipt, signature});
    }

    /** Test only: the next confirmReceipt answers -93 with this intent as its "intent" extra. */
    public void setConfirmIntent(Intent intent) {
        confirmIntent = intent;
    }

    public int bind(Context context) {
        bound = true;
        return OK;
    }

    public void unbind() {
        bound = false;
    }

    public void confirmReceipt(String packageName, IItemReceiptCallback callback, String itemId,
                               String arg1, String arg2, int count) {
        Map<String, Object> extras = new HashMap<String, Object>();
        String[] purchase = purchases.get(itemId);
        if (!bound) {
            callback.onConfirmReceiptResult(DISCONNECTED, null, null, extras);
        } else if (confirmIntent != null) {
            extras.put("intent", confirmIntent);
            confirmIntent = null;
            callback.onConfirmReceiptResult(NEEDS_ACTIVITY, null, null, extras);
        } else if (purchase != null) {
            callback.onConfirmReceiptResult(OK, purchase[0], purchase[1], extras);
        } else {
            callback.onConfirmReceiptResult(ITEM_NOT_REGISTERED, null, null, extras);
        }
    }

    public void issueReceipt(String packageName, IItemReceiptCallback callback, String itemId,
                             String arg1, String arg2) {
        Map<String, Object> extras = new HashMap<String, Object>();
        String[] purchase = purchases.get(itemId);
        if (!bound) {
            callback.onIssueReceiptResult(DISCONNECTED, null, null, extras);
        } else if (purchase != null) {
            callback.onIssueReceiptResult(OK, purchase[0], purchase[1], extras);
        } else {
            callback.onIssueReceiptResult(ITEM_BUY_CANCEL, null, null, extras);
        }
    }

    public void invalidateItem(String packageName, IItemReceiptCallback callback, String itemId,
                               String arg1, String arg2) {
        int resultCode = !bound ? DISCONNECTED : purchases.remove(itemId) != null ? OK : ITEM_NOT_REGISTERED;
        callback.onInvalidateItemResult(resultCode, new HashMap<String, Object>());
    }

    public void authorizeLicense(String packageName, IALMLClientCallback callback, String publicKey) {
        callback.onAuthorizeLicenseResult(AUTH_ERROR, null, null, new HashMap<String, Object>());
    }
}
