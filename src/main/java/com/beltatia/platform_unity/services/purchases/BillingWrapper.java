/*
 * Exposes a billing manager to Unity through static methods. Init checks that no manager exists
 * yet, creates the main-thread handler and the builder, and builds a Google billing manager with
 * the given durable, consumable and service lists. Purchase, subscription, restore and product
 * update requests are posted to the main looper, and the other calls go straight to the instance.
 * Results come back through UnityBillingListener, which sends semicolon-delimited strings or JSON
 * to the Unity object named by TARGET_CLASS. Methods that use the handler or the instance need
 * Init first.
 */
package com.beltatia.platform_unity.services.purchases;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.tfg.libs.core.Logger;
import com.unity3d.player.UnityPlayer;
import com.beltatia.platform.services.purchases.BillingListener;
import com.beltatia.platform.services.purchases.BillingManager;
import com.beltatia.platform.services.purchases.BillingManagerBuilder;
import com.beltatia.platform.services.purchases.BillingManagerSettings;
import com.beltatia.platform.services.purchases.CustomPlayerIdProvider;
import com.beltatia.platform.services.purchases.PayloadBuilder;
import com.beltatia.platform.services.purchases.ProductInfo;
import com.beltatia.platform.services.purchases.ProductType;
import com.beltatia.platform.services.purchases.PurchaseErrorResult;
import com.beltatia.platform.services.purchases.PurchaseInfo;
import com.beltatia.platform_unity.services.analytics.AnalyticsWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class BillingWrapper {

    public static BillingManager instance;

    /**
     * Created on the main looper in CreateBuilder, and the posting methods depend on it being set
     * there.
     */
    private static Handler handler;

    private static boolean debug;

    /**
     * The payload builder returns this field each time a payload is requested, so a later
     * SetCustomPayload affects only payloads requested after it. It stays null until set.
     */
    private static Map<String, String> customPayload;

    /**
     * The request runs later on the main thread, using the activity, sku and location captured
     * when it was posted.
     */
    public static void BuyProduct(final Activity activity, final String sku, final String location) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                instance.requestPurchase(sku, activity, location);
            }
        });
    }

    public static void BuySubscription(final Activity activity, final String sku, final String location)
    {
        BuySubscription(activity, sku, location, null);
    }

    public static void BuySubscription(final Activity activity, final String sku, final String location, final String oldSku)
    {
        Log.d("Unity wrapper", "Calling buy subscription");

        // Posted to the main thread like BuyProduct, with oldSku passed through unchanged, which
        // is null when the three-argument overload is used.
        handler.post(new Runnable() {
            @Override
            public void run()
            {
                instance.requestSubscription(sku, activity, location, oldSku);
            }
        });
    }

    /**
     * Creates the billing manager builder
     *
     * @param activity the activity used to config the builder
     */
    private static BillingManagerBuilder CreateBuilder(Activity activity, boolean debug) {
        // CreateBuilder also sets the shared handler and debug flag, so it must run in Init before
        // the manager is built.
        BillingWrapper.debug = debug;

        handler = new Handler(Looper.getMainLooper());

        // Debug only turns logging on, and a non-debug Init leaves the Logger state as it was.
        if (debug)
            Logger.setEnabled(true);

        // AnalyticsWrapper.instance is read at this moment, so analytics must be initialized first
        // for billing to receive a non-null manager.
        return new BillingManagerBuilder(
                new BillingManagerSettings(
                        activity,
                        AnalyticsWrapper.instance,
                        new UnityBillingListener()
                )
        ).withPayloadBuilder(new PayloadBuilder() {
            @Override
            public Map<String, String> onPayloadRequested() {
                return customPayload;
            }
        }).withDebug(debug);
    }

    // Product string format: title;sku;price
    private static ProductInfo DecodeProductString(String productString) {
        String[] parts = productString.split(";");
        if (parts.length < 3)
            throw new ExceptionInInitializerError("Wrong product string for xiaomi");

        return new ProductInfo(parts[1], parts[2], 0L, parts[0], "", ProductType.IN_APP);
    }

    private static ProductInfo[] DecodeProductsArray(String[] productStrings) {
        if (productStrings == null)
            return new ProductInfo[0];

        ProductInfo[] products = new ProductInfo[productStrings.length];
        for (int i = 0; i < productStrings.length; i++)
            products[i] = DecodeProductString(productStrings[i]);

        return products;
    }

    public static void FinishTransaction(String sku) {
        instance.finishTransaction(sku);
    }

    /**
     * Returns null for an sku the manager does not return a product for, otherwise that product's
     * builder string.
     */
    public static String GetProduct(String sku) {
        ProductInfo product = instance.getProduct(sku);

        if (product != null)
            return product.toBuilderString();

        return null;
    }

    /**
     * Joins each product's GetProduct string with "|" and adds no trailing separator, so two
     * products A and B give "A|B" and an empty list gives "". Each entry is looked up again by
     * sku, so if a lookup returns null, StringBuilder appends the text "null".
     */
    public static String GetProductsList() {
        StringBuilder stringBuilder = new StringBuilder();

        Iterator<ProductInfo> iterator = instance.getProductsList().iterator();

        while (iterator.hasNext()) {
            stringBuilder.append(GetProduct(iterator.next().getSku()));

            if (iterator.hasNext())
                stringBuilder.append("|");
        }

        return stringBuilder.toString();
    }

    public static String GetPurchase(String sku) {
        PurchaseInfo purchase = instance.getPurchase(sku);
        // Gives sku;orderId;token, for example gems_100;o1;t1, or null when the manager has no
        // purchase for the sku.
        return purchase == null ? null : purchase.getSku() + ";" + purchase.getOrderId() + ";" + purchase.getToken();
    }

    public static void Init(Activity activity, String[] durables, String[] consumables, String[] enabledServices, boolean debug) {
        // A repeated Init logs a warning and returns, keeping the first manager and its settings.
        if (!Validate()) return;

        Logger.log(activity, "Initializing Google Billing");
        BillingManagerBuilder builder = CreateBuilder(activity, debug);

        // Arrays.asList throws NullPointerException for a null array, so all three arrays must be
        // non-null, though they may be empty. The instance is assigned only after build returns.
        instance = builder
                .withGoogle()
                .withProducts(Arrays.asList(durables))
                .withConsumables(Arrays.asList(consumables))
                .withEnabledServices(Arrays.asList(enabledServices))
                .build();
    }

    public static boolean IsAvailable() {
        return instance.checkIfBillingIsAvailable();
    }

    public static boolean IsOnFreeTrial() {
        return instance.isOnFreeTrial();
    }

    public static void RestorePurchases() {
        // Posted to the main thread, and the outcome arrives later through
        // onPurchasesRestoreFinished.
        handler.post(new Runnable() {
            @Override
            public void run() {
                instance.restorePurchases();
            }
        });
    }

    public static void ResetSubscriptionExpirations() {
        instance.resetSubscriptionExpirations();
    }

    public static void SetCustomPayload(Map<String, String> customUnityPayload) {
        customPayload = customUnityPayload;
    }

    /**
     * Each call installs a new provider that returns the id captured here.
     */
    public static void SetCustomPlayerId(final String customPlayerId) {
        CustomPlayerIdProvider customPlayerProvider = new CustomPlayerIdProvider() {
            @Override
            public String onCustomPlayerIdRequested() {
                return customPlayerId;
            }
        };

        instance.setCustomPlayerIdProvider(customPlayerProvider);
    }

    public static void UpdateProducts() {
        // Posted to the main thread, and completion is reported through onProductsUpdateFinished.
        handler.post(new Runnable() {
            @Override
            public void run() {
                instance.updateProductsList();
            }
        });
    }

    /**
     * True only while no manager has been assigned.
     */
    private static boolean Validate() {
        if (instance != null) {
            Logger.warn(BillingWrapper.class, "Already initialized");
            return false;
        }

        return true;
    }

    /**
     * Unity listener, which redirects everything to UnitySendMessage
     */
    static class UnityBillingListener implements BillingListener {

        /**
         * Every UnitySendMessage call below targets the Unity object with this name, and the
         * method name sent is the event name.
         */
        public static final String TARGET_CLASS = "TFGBillingManagerBinding";

        /**
         * Each event starts a new thread for its send, so the billing callback that raised it is
         * not blocked by the send.
         */
        private void sendUnityEvent(final String eventName, final String msg) {
            // Execute callback in a separate thread.
            Executors.defaultThreadFactory().newThread(new Runnable() {
                @Override
                public void run() {
                    UnityPlayer.UnitySendMessage(TARGET_CLASS, eventName, msg);
                }
            }).start();
        }

        @Override
        public void onBillingStarted(final boolean success) {
            Logger.log(this, "onBillingStarted; success=%b", success);
            sendUnityEvent("onBillingStarted", Boolean.toString(success));
        }

        /**
         * Exceptions are only logged, and nothing is sent to Unity.
         */
        @Override
        public void onException(Exception e) {
            // Log exception as warning.
            Logger.warn(this, "onException", e);
        }

        @Override
        public void onProductsUpdateFinished(final boolean success) {
            Logger.log(this, "onProductsUpdateFinished; success=%b", success);
            sendUnityEvent("onProductsUpdateFinished", Boolean.toString(success));
        }

        /**
         * A type named X with message m is sent as "X;m;", with a separator after each field.
         */
        @Override
        public void onPurchaseError(PurchaseErrorResult errorResult) {
            // Format: ErrorType;ErrorMessage;
            sendUnityEvent("onPurchaseError",
                    errorResult.getType().name() + ";" + errorResult.getErrorMessage() + ";");
        }

        @Override
        public void onPurchaseSuccess(String sku, String orderId) {
            Logger.log(this, "onPurchaseSuccess");
            // For sku gems_100 and order id o1, Unity receives "gems_100;o1;".
            sendUnityEvent("onPurchaseSuccess", sku + ";" + orderId + ";");
        }

        @Override
        public void onPurchasesRestoreFinished(boolean success, List<? extends PurchaseInfo> ownedItems) {
            Logger.log(this, "onPurchasesRestoreFinished; success=%b", success);

            List<RestoredPurchase> args = new ArrayList<>();
            // ownedItems must be non-null even when success is false, because it is iterated
            // unconditionally.
            for (PurchaseInfo purchase : ownedItems) {
                args.add(new RestoredPurchase(purchase.getSku(), purchase.getOrderId()));
            }

            RestorePurchasesArgs msg = new RestorePurchasesArgs(success, args);
            // Gson serializes the success flag and the list of sku and order id pairs, and the
            // JSON goes to Unity as the message.
            String json = new Gson().toJson(msg);

            sendUnityEvent("onPurchasesRestoreFinished", json);
        }

        @Override
        public void onSubscriptionExpirationUpdated(PurchaseInfo purchaseInfo) {
            Logger.log(this, "onSubscriptionExpirationUpdated",
                    purchaseInfo.getSku(), purchaseInfo.getSubscriptionExpireTime());

            // Four fields are joined by ";" with no trailing separator, unlike the purchase
            // messages, giving sku;orderId;token;expireTime.
            sendUnityEvent("onSubscriptionExpirationUpdated",
                    purchaseInfo.getSku() + ";" + purchaseInfo.getOrderId() + ";" +
                    purchaseInfo.getToken() + ";" + purchaseInfo.getSubscriptionExpireTime());
        }
    }
}
