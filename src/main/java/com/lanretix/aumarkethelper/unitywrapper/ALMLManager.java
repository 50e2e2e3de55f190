/*
 * Holds one shared ALMLClient and tracks its bind state, the RSA public key used to check
 * receipts, and the labels for numeric result codes. Callers set a context before exeBind, because
 * bind passes mContext to the client. createPublicKey must succeed before checkSignatureReceipt,
 * which decrypts with mPublicKey. exeBind and exeUnbind keep mIsBinded in step with the client, so
 * a rebind first unbinds. All of this state lives in the single instance returned by getInstance.
 */
package com.lanretix.aumarkethelper.unitywrapper;

import android.content.Context;
import android.util.Log;

import com.lanretix.market.alml.lib.ALMLClient;
import com.lanretix.market.alml.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * ALMLManager<BR>
 * class of ALML management
 * 	singleton
 */
public class ALMLManager {

    private static String TAG = ALMLManager.class.getSimpleName();
    /**
     * Created eagerly when the class loads, so getInstance normally finds it non-null and returns
     * it at once.
     */
    private static ALMLManager instance = new ALMLManager();
    /**
     * One client for the whole process: bind and unbind act on this same object, and getALMLClient
     * hands it out to callers.
     */
    private ALMLClient mALMLClient = new ALMLClient();
    /**
     * Set by setContext and passed to bind by exeBind, so it has to be set before any bind.
     */
    private Context mContext;

    /**
     * Null until createPublicKey succeeds, and set back to null when key parsing fails.
     */
    private PublicKey mPublicKey;
    /**
     * True only from a bind that returned 0 until exeUnbind runs, so unbind is only ever called on
     * a bound client.
     */
    private boolean mIsBinded = false;

    /**
     * (コンストラクタ)
     * ALMLManagerを生成します
     *
     */
    private ALMLManager(){

    }

    /**
     * インスタンスを取得する<BR>
     *
     * @return instance
     */
    public static ALMLManager getInstance() {

        // The null check is repeated inside the lock so that two threads that both pass the first
        // check still create only one instance.
        if(instance == null){
            synchronized(ALMLManager.class){
                if(instance == null){
                    instance = new ALMLManager();
                }
            }
        }
        return instance;
    }

    /**
     * ALMLクライアントを取得する<BR>
     *
     * @return ALMLクライアント
     */
    public ALMLClient getALMLClient() {
        return mALMLClient;
    }

	/**
	 * コンテキストをセットする
	 *
	 * @param context context
	 * @return なし
	 */
    public void setContext(Context context){
        this.mContext = context;
    }

	/**
	 * 課金に必要なバインドを行う
	 *
     * @param なし
	 * @return バインド結果を返す
	 */
    public int exeBind() {

    	// A second bind first releases the current binding, so repeated calls do not stack
    	// bindings.
    	if (mIsBinded) {
    		exeUnbind();
    	}

        // ALMLクライアントのバインド
        int iResult = mALMLClient.bind(mContext);
        String strMsg = null;
        // Only 0 marks the client as bound. Every other code leaves mIsBinded false and is logged
        // with its label; for example, -2 logs ALML_PERMISSION_ERROR(-2). The raw code is returned
        // in every case.
        switch(iResult) {
        	case 0:
        		mIsBinded = true;
        		break;
        	case -99:
                strMsg = "ALML_APPLICATION_ERROR(" + iResult +")";
                break;
        	case -2:
                strMsg = "ALML_PERMISSION_ERROR(" + iResult +")";
                break;
        	case -1:
                strMsg = "ALML_MARKET_APP_NOTHING(" + iResult +")";
                break;
            default:
                strMsg = "unknown result(" + iResult +")";
        }

        if (strMsg != null) Log.w(TAG, strMsg);

        return iResult;
    }

    /**
     * 課金に必要なバインド解除を行う<BR>
     * （一度BINDに成功した場合のみ呼び出し可能）
     *
     * @param なし
     * @return なし
     */
    public void exeUnbind() {
        // Has no effect when not bound, so a call made twice or before any bind does nothing.
        if (mIsBinded) {
	        mALMLClient.unbind();
	        mIsBinded = false;
        }
    }

    /**
     * Decodes the Base64 text into X.509 bytes and builds an RSA public key from them. An
     * unsupported algorithm or a malformed key spec clears the key rather than keeping the old
     * one. Exceptions thrown by the decoder itself are not caught here.
     */
    public void createPublicKey(String publicKey) {
        byte[] decodedKey = Base64.decode(publicKey, 2);

        KeyFactory keyFactory = null;
		try {
			keyFactory = KeyFactory.getInstance("RSA");
			PublicKey key = keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
	        mPublicKey = key;
		} catch (NoSuchAlgorithmException e) {
			mPublicKey = null;
		} catch (InvalidKeySpecException e) {
			mPublicKey = null;
		}
    }

    /**
     * 応答結果に対する表示文字列を取得する
     *
     * @param 応答結果
     * @return 応答結果に対する表示文字列
     */
    public String getResultMsg(int iResult) {
        String strMsg = null;

        // These labels describe the results of market operations, so -1 and -2 mean connection and
        // server errors here, not the bind errors that exeBind logs. Any unlisted code gets an
        // "unknown result" label, so the method never returns null.
        switch(iResult) {
            case -99:
                strMsg = "ALML_APPLICATION_ERROR(" + iResult +")";
                break;
            case -98:
                strMsg = "ALML_MARKET_APP_DISCONNECT(" + iResult +")";
                break;
            case -8:
                strMsg = "ALML_INPUT_ERROR(" + iResult +")";
                break;
            case -1:
                strMsg = "ALML_CONNECT_ERROR(" + iResult +")";
                break;
            case -2:
                strMsg = "ALML_SERVER_ERROR(" + iResult +")";
                break;
            case -3:
                strMsg = "ALML_SERVER_MAINTENANCE(" + iResult +")";
                break;
            case -4:
                strMsg = "ALML_AUTH_ERROR(" + iResult +")";
                break;
            case -5:
                strMsg = "ALML_UPDATING(" + iResult +")";
                break;
            case -6:
                strMsg = "ALML_NEED_VERSION_UP(" + iResult +")";
                break;
            case -20:
                strMsg = "ALML_ITEM_BUY_CANCEL(" + iResult +")";
                break;
            case -21:
                strMsg = "ALML_ALREADY_BOUGHT(" + iResult +")";
                break;
            case -22:
                strMsg = "ALML_ITEM_USE_CANCEL(" + iResult +")";
                break;
            case -23:
                strMsg = "ALML_ITEM_NOT_UPDATE(" + iResult +")";
                break;
            case -24:
                strMsg = "ALML_ITEM_NOT_REGISTERED(" + iResult +")";
                break;
            case -25:
                strMsg = "ALML_ITEM_STATUS_INVALID(" + iResult +")";
                break;
            case -26:
                strMsg = "ALML_ITEM_UPDATE_EXCLUDED(" + iResult +")";
                break;
            case -27:
                strMsg = "ALML_ITEM_SETTING_EXCLUDED(" + iResult +")";
                break;
            case -28:
                strMsg = "ALML_ITEM_MISMATCH_COUNT(" + iResult +")";
                break;
            default:
               strMsg = "unknown result(" + iResult +")";
        }

        return strMsg;
    }


	/**
	 * 課金済データが正しいものかチェックする
	 *
	 * @param String value(signした値)
	 * @param String sign(sign)
	 * @return true(正しい署名), false(不正な署名)
	 */
	public boolean checkSignatureReceipt(String value, String sign) throws Exception {
		// Decrypts the Base64 signature with the stored RSA public key under PKCS#1 padding and
		// expects the plaintext to be the hex MD5 of value. Every crypto failure is rethrown, so a
		// bad key or a malformed signature reaches the caller as an exception rather than as
		// false.
		boolean vResult = false;

		byte[] sByte = Base64.decode(sign, 2);
		Cipher cipher = null;
		byte[] plainText=null;

		try {
			cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		} catch (NoSuchAlgorithmException e) {
			throw e;
		} catch (NoSuchPaddingException e) {
			throw e;
		}

		try {
			// Depends on createPublicKey having stored a key; the decrypted bytes are then turned
			// into the string that is compared against the digest.
			cipher.init(Cipher.DECRYPT_MODE, this.mPublicKey);
		} catch (InvalidKeyException e) {
			throw e;
		}

		try {
			plainText = cipher.doFinal(sByte);
		} catch (IllegalBlockSizeException e) {
			throw e;
		} catch (BadPaddingException e) {
			throw e;
		}

		/* プレーンテキストの文字列化 */
		String sResult = new String(plainText);

		// plain textのハッシュ値
		byte[] dValue = null;
		MessageDigest dgst = null;

		// ハッシュ生成
		try {
			dgst = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw e;
		}
		// getBytes uses the platform default charset, so the digest covers value's bytes in that
		// encoding.
		dgst.update(value.getBytes());
		dValue = dgst.digest();

		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < dValue.length ; i++) {
			// Bytes below 0x10 get a leading zero, so every byte becomes exactly two lowercase hex
			// digits. For example, byte 0x0A gives "0a" rather than "a", and the 16 digest bytes
			// give 32 characters.
			if((dValue[i]&0xff) < 0x10) {
				sb.append("0"+Integer.toHexString(dValue[i]&0xFF));
			} else {
				sb.append(Integer.toHexString(dValue[i]&0xFF));
			}
		}

		// The match is exact and case-sensitive, so the decrypted text must be exactly the
		// lowercase hex string, with nothing before or after it.
		if (sb.toString().equals(sResult)) {
			vResult = true;
		} else {
			vResult = false;
		}

		return vResult;
	}
}
