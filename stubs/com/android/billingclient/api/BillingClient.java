package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/**
 * Stand-in for Google Play Billing's BillingClient (Play Billing is not served here). The products
 * come from the catalogue stubs/billing-catalogue.json, and every answer is posted to the main
 * looper as the real client's are. It answers unpaid: a purchase flow ends with USER_CANCELED and
 * nothing is ever bought. Only test code (in this package under src/test) may switch it to paid:
 * then a purchase flow answers OK with a new purchase, which queryPurchases lists until it is
 * consumed or acknowledged and the history keeps. The signature is a SHA-256 digest of the
 * purchase JSON, not Google's.
 */
public class BillingClient {
    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /** Whether a purchase flow pays; switched by test code only. */
    static boolean paid;
    /** Bought and neither consumed nor acknowledged yet. */
    static final List<Purchase> owned = new ArrayList<>();
    static final List<Purchase> history = new ArrayList<>();
    private static List<SkuDetails> catalogue;
    private static final Random random = new Random();

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            // Only the context is checked here; Play Billing's build() also throws
            // IllegalArgumentException when no listener is set or pending purchases were not
            // enabled.
            if (context == null) throw new IllegalArgumentException("Please provide a valid Context.");
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Reports OK without binding to any service, and never calls onBillingServiceDisconnected,
        // unlike Play Billing, whose connection can fail or drop.
        main.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void endConnection() {
        // nothing is held open
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails details : catalogue()) {
            if (details.getType().equals(params.type) && params.skus.contains(details.getSku())) {
                found.add(details);
            }
        }
        main.post(() -> responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK), found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!paid) {
            // No purchase screen opens and the activity is ignored; the outcome is posted at once,
            // and the returned result is OK in both cases.
            main.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
        } else {
            List<Purchase> bought = List.of(buy(params.skuDetails.getSku(), params.accountId, params.profileId));
            main.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK), bought));
        }
        return result(BillingResponseCode.OK);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), ofType(owned, skuType));
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener responseListener) {
        List<PurchaseHistoryRecord> records = new ArrayList<>();
        for (Purchase purchase : ofType(history, skuType)) {
            records.add(new PurchaseHistoryRecord(purchase.getOriginalJson()));
        }
        main.post(() -> responseListener.onPurchaseHistoryResponse(result(BillingResponseCode.OK), records));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        BillingResult result = settle(params.purchaseToken);
        main.post(() -> responseListener.onConsumeResponse(result, params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        BillingResult result = settle(params.purchaseToken);
        // Acknowledging removes the purchase from owned here, so queryPurchases stops listing it;
        // Play Billing keeps listing an acknowledged purchase.
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(result));
    }

    /**
     * Records a paid purchase of a catalogue product as owned and in the history.
     */
    static synchronized Purchase buy(String sku, String accountId, String profileId) {
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", String.format("GPA.%04d-%04d-%04d-%05d", random.nextInt(10000),
                            random.nextInt(10000), random.nextInt(10000), random.nextInt(100000)))
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("obfuscatedAccountId", accountId)
                    .put("obfuscatedProfileId", profileId)
                    .put("acknowledged", false);
            String data = json.toString();
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
            Purchase purchase = new Purchase(data, Base64.encodeToString(digest, Base64.NO_WRAP));
            owned.add(purchase);
            history.add(purchase);
            return purchase;
        } catch (JSONException | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Whether Play issued this token for a paid purchase; the game-server stand-in asks it.
     */
    public static synchronized boolean issued(String purchaseToken) {
        for (Purchase purchase : history) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) return true;
        }
        return false;
    }

    private static synchronized BillingResult settle(String purchaseToken) {
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                owned.remove(purchase);
                return result(BillingResponseCode.OK);
            }
        }
        return result(BillingResponseCode.ITEM_NOT_OWNED);
    }

    private static synchronized List<Purchase> ofType(List<Purchase> purchases, String skuType) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : purchases) {
            for (SkuDetails details : catalogue()) {
                if (details.getSku().equals(purchase.getSkus().get(0)) && details.getType().equals(skuType)) {
                    found.add(purchase);
                }
            }
        }
        return found;
    }

    private static synchronized List<SkuDetails> catalogue() {
        if (catalogue == null) {
            try (InputStream in = BillingClient.class.getResourceAsStream("/billing-catalogue.json")) {
                JSONArray entries = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                catalogue = new ArrayList<>();
                for (int i = 0; i < entries.length(); i++) {
                    catalogue.add(new SkuDetails(entries.getJSONObject(i).toString()));
                }
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("billing catalogue unreadable", e);
            }
        }
        return catalogue;
    }

    private static BillingResult result(int responseCode) {
        return new BillingResult(responseCode, responseCode == BillingResponseCode.OK ? "" : "response " + responseCode);
    }
}
