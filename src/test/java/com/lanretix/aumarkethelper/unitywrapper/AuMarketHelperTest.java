/*
 * Robolectric tests of the replies AuMarketHelper sends to Unity, driven through the ALMLClient
 * that the helper binds. Each test starts from a fresh launch, so ALMLManager starts over. The
 * setup initializes item gem_100 for the Billing object, then takes the client the manager holds,
 * and the tests load it with purchases or a confirm intent before calling the helper. Replies are
 * read back as the JSON strings sent to Billing's callback methods. Signatures are made here with
 * an RSA key pair whose public half the helper was given.
 */
package com.lanretix.aumarkethelper.unitywrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.lanretix.market.alml.lib.ALMLClient;
import com.unity3d.player.UnityHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
public class AuMarketHelperTest {

    /**
     * One key pair for the whole class: every helper gets its public half, and only signatures
     * made with its private half are expected to pass.
     */
    private static final KeyPair MARKET_KEY = newKeyPair();
    private static final String RECEIPT = "gem_100:order-1";
    /**
     * The reply expected when the market answers ITEM_NOT_REGISTERED to a later confirm; unlike
     * the reply at initialization, it has no itemId field.
     */
    private static final String UNPAID = "{\"resultCode\":-24,\"receipt\":\"\",\"signature\":\"\"}";

    private Activity activity;
    private AuMarketHelper helper;
    private ALMLClient market;

    private static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // A 1024-bit key gives 128-byte blocks, and PKCS#1 padding takes 11 of them, leaving
            // 117 bytes, which is enough for the 32-byte MD5 hex that sign encrypts.
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Signs a receipt as the market does: the MD5 hex of the receipt, encrypted with the private key, in Base64. */
    private static String sign(PrivateKey key, String receipt) throws Exception {
        // BigInteger with signum 1 reads the 16-byte digest as unsigned, and %032x pads it to 32
        // hex digits, so a digest with leading zero bytes still gives 32 characters.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(receipt.getBytes())));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // With a private key in ENCRYPT_MODE, the cipher pads as for a signature, so the public
        // key decrypts the result back to the MD5 hex.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return Base64.getEncoder().encodeToString(cipher.doFinal(md5.getBytes()));
    }

    /**
     * Returns null when the method was never sent anything, which assertNull uses to prove a
     * callback never fired.
     */
    private static String last(String gameObject, String method) {
        List<String> sent = UnityHost.sent(gameObject, method);
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    @Before
    public void initializeProduct() throws Exception {
        // launch clears ALMLManager's instance, so the client fetched after InitializeProduct is
        // the one this helper bound, with no purchases left from earlier tests.
        activity = UnityHost.launch().get();
        helper = new AuMarketHelper();
        // getEncoded gives the X.509 form of the RSA public key; OnOk and OnErr are the method
        // names on Billing that replies go to.
        String publicKey = Base64.getEncoder().encodeToString(MARKET_KEY.getPublic().getEncoded());
        assertEquals(18, helper.InitializeProduct("Billing", publicKey, "gem_100", "OnOk", "OnErr"));
        market = ALMLManager.getInstance().getALMLClient();
    }

    @Test
    public void initializeProductBindsAndConfirmsUnpaid() {
        // The one OnErr message comes from the confirm that InitializeProduct runs itself, and it
        // carries the market's ITEM_NOT_REGISTERED. List.of with a single entry shows nothing else
        // was sent.
        assertEquals(List.of("{\"resultCode\":-24,\"itemId\":\"\",\"receipt\":\"\",\"signature\":\"\"}"),
                UnityHost.sent("Billing", "OnErr"));
    }

    @Test
    public void paymentCheckAnswersUnpaidThenTheSignedPurchase() throws Exception {
        // With nothing bought, the confirm is answered ITEM_NOT_REGISTERED, which goes to OnErr.
        helper.PaymentCheck("gem_100", "", "OnOk", "OnErr");
        assertEquals(UNPAID, last("Billing", "OnErr"));

        String signature = sign(MARKET_KEY.getPrivate(), RECEIPT);
        // Once gem_100 is bought with a receipt signed by the market key, the same call goes to
        // OnOk with that receipt and signature, and GetReceiptData returns the receipt.
        market.setPurchase("gem_100", RECEIPT, signature);
        helper.PaymentCheck("gem_100", "", "OnOk", "OnErr");

        assertEquals("{\"resultCode\":0,\"receipt\":\"" + RECEIPT + "\",\"signature\":\"" + signature + "\"}",
                last("Billing", "OnOk"));
        assertEquals(RECEIPT, helper.GetReceiptData());
    }

    @Test
    public void receiptIsRejectedUnlessSignedForItWithTheMarketKey() throws Exception {
        // -99 is the reply expected from every failed signature check below, whatever the cause.
        String rejected = "{\"resultCode\":-99,\"receipt\":\"\",\"signature\":\"\"}";
        // Case one: the signature was made with a different key pair.
        market.setPurchase("gem_100", RECEIPT, sign(newKeyPair().getPrivate(), RECEIPT));
        helper.PaymentCheck("gem_100", "", "OnOk", "OnErr");
        assertEquals(rejected, last("Billing", "OnErr"));

        // Case two: the right key signed RECEIPT, but the receipt given is order-2, so its MD5
        // differs from the one that was signed.
        market.setPurchase("gem_100", "gem_100:order-2", sign(MARKET_KEY.getPrivate(), RECEIPT));
        helper.PaymentCheck("gem_100", "", "OnOk", "OnErr");
        assertEquals(rejected, last("Billing", "OnErr"));

        // Case three: a fixed literal as the signature, checked through issueReceipt, whose reply
        // goes to CallbackIssueReceipt; OnOk must not have been called at any point in this test.
        market.setPurchase("gem_100", RECEIPT, "bm90IGEgc2lnbmF0dXJl");
        helper.issueReceipt("gem_100");
        assertEquals(rejected, last("Billing", "CallbackIssueReceipt"));
        assertNull(last("Billing", "OnOk"));
    }

    @Test
    public void issueReceiptAnswersCancelledUnpaidAndTheReceiptWhenBought() throws Exception {
        // With nothing bought, the market's issueReceipt answers ITEM_BUY_CANCEL, which arrives as
        // -20.
        helper.issueReceipt("gem_100");
        assertEquals("{\"resultCode\":-20,\"receipt\":\"\",\"signature\":\"\"}", last("Billing", "CallbackIssueReceipt"));

        String signature = sign(MARKET_KEY.getPrivate(), RECEIPT);
        market.setPurchase("gem_100", RECEIPT, signature);
        helper.issueReceipt("gem_100");
        assertEquals("{\"resultCode\":0,\"receipt\":\"" + RECEIPT + "\",\"signature\":\"" + signature + "\"}",
                last("Billing", "CallbackIssueReceipt"));
    }

    @Test
    public void paymentConsumeInvalidatesThePurchaseOnce() throws Exception {
        market.setPurchase("gem_100", RECEIPT, sign(MARKET_KEY.getPrivate(), RECEIPT));

        // Invalidating a bought item sends {resultCode:0} to OnOk and empties the stored receipt
        // data.
        helper.PaymentConsume("gem_100", "OnOk", "OnErr");
        assertEquals(List.of("{\"resultCode\":0}"), UnityHost.sent("Billing", "OnOk"));
        assertEquals("", helper.GetReceiptData());

        // The first consume removed the purchase, so the second gets ITEM_NOT_REGISTERED on OnErr
        // and OnOk's count stays at one.
        helper.PaymentConsume("gem_100", "OnOk", "OnErr");
        assertEquals(1, UnityHost.sent("Billing", "OnOk").size());
        assertEquals(UNPAID, last("Billing", "OnErr"));
    }

    @Test
    public void bindReportsConnectedAndUnbindDisconnects() {
        assertEquals(true, helper.Bind());
        assertEquals("{\"resultCode\":0}", last("Billing", "CallbackBind"));

        // After Unbind, the market answers DISCONNECTED (-98) to any confirm.
        helper.Unbind();
        helper.PaymentCheck("gem_100", "", "OnOk", "OnErr");
        assertEquals("{\"resultCode\":-98,\"receipt\":\"\",\"signature\":\"\"}", last("Billing", "OnErr"));
    }

    @Test
    public void licenceIsRefused() {
        // The market refuses every licence with -4, and its null license and createTime are
        // expected to appear as the text null in the JSON.
        helper.authorizeLicense("any key");
        assertEquals("{\"resultCode\":-4,\"license\":\"null\",\"createTime\":\"null\"}",
                last("Billing", "CallbackAuthorizeLicense"));
    }

    @Test
    public void startActivityStartsTheIntentOfTheLastAnswerOnce() {
        Intent update = new Intent("market.intent.action.UPDATE");
        // Only the next confirm answers NEEDS_ACTIVITY (-93), with this intent in its extras.
        market.setConfirmIntent(update);
        helper.PaymentCheck("gem_100", "", "OnOk", "OnErr");
        assertEquals("{\"resultCode\":-93,\"receipt\":\"\",\"signature\":\"\"}", last("Billing", "OnErr"));

        // Only the first call is expected to start the intent from the last -93 answer; the
        // assertNull below shows the second call started nothing.
        helper.startActivity();
        helper.startActivity();

        assertEquals(update, shadowOf(activity).getNextStartedActivity());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
