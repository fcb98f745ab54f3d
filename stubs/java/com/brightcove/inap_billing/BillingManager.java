package com.brightcove.inap_billing;

import android.app.Activity;
import android.content.Context;

import com.brightcove.inap_billing.enums.SkuType;
import com.brightcove.inap_billing.models.AvailableSkuDetails;
import com.brightcove.inap_billing.models.BillingStateResult;
import com.brightcove.inap_billing.models.PurchaseItem;
import com.brightcove.inap_billing.states.BillingState;
import com.brightcove.inap_billing.states.PurchaseItemState;
import com.brightcove.inap_billing.states.PurchaseResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Stand-in for the in-app billing library's BillingManager (package com.brightcove.inap_billing,
 * which no registry here serves). It never contacts Google Play and answers unpaid: it lists the
 * products asked for that its store catalogue (the string array billing_store_products) holds, with
 * their store prices, and no purchase owned, and a purchase attempt ends unpaid (BillingState.ERROR to the purchase listener, and onSubscriptionValid(false) to the
 * status callback of a purchase flow).
 *
 * <p>Only tests may set it to paid, through the package-private {@link #paid} of an instance:
 * then a purchase attempt succeeds, and the purchase is owned, unacknowledged, until confirmed.
 * There is one BillingManager per application, and everything runs on the calling thread.
 */
public class BillingManager {

    /** Receives the outcome of every purchase attempt. */
    public interface OnPurchaseUpdateListener {
        void onPurchaseUpdated(BillingState result, List<PurchaseItem> purchases);
    }

    /** Receives the outcome of a product lookup. */
    public interface BillingItemsCallback {
        void onSuccessResult(PurchaseResult.Success result);

        void onEmptyResult(PurchaseResult.EmptyData result);

        void onLoading(PurchaseResult.Loading result);

        void onError(PurchaseResult.Error result);
    }

    /**
     * Whether the product of a purchase flow is already owned: a flow for an owned product reports
     * true and buys nothing; one that ends unpaid reports false.
     */
    public interface StatusCallBack {
        /** The product is owned already. */
        default void onSubscriptionValid() {
        }

        default void onSubscriptionValid(boolean valid) {
            if (valid) {
                onSubscriptionValid();
            }
        }
    }

    /**
     * Hands each lookup result on to a callback, on the activity's main thread, while the activity
     * is neither finishing nor destroyed.
     */
    public static class BillingItemsCallbackHandler implements BillingItemsCallback {

        private final WeakReference<Activity> activity;
        private final BillingItemsCallback callback;

        private BillingItemsCallbackHandler(Activity activity, BillingItemsCallback callback) {
            this.activity = new WeakReference<>(activity);
            this.callback = callback;
        }

        public static BillingItemsCallbackHandler createBillingItemsCallbackHandler(Activity activity,
                BillingItemsCallback callback) {
            return new BillingItemsCallbackHandler(activity, callback);
        }

        private void deliver(Runnable delivery) {
            Activity current = activity.get();
            if (current != null && !current.isFinishing() && !current.isDestroyed()) {
                current.runOnUiThread(delivery);
            }
        }

        @Override
        public void onSuccessResult(PurchaseResult.Success result) {
            deliver(() -> callback.onSuccessResult(result));
        }

        @Override
        public void onEmptyResult(PurchaseResult.EmptyData result) {
            deliver(() -> callback.onEmptyResult(result));
        }

        @Override
        public void onLoading(PurchaseResult.Loading result) {
            deliver(() -> callback.onLoading(result));
        }

        @Override
        public void onError(PurchaseResult.Error result) {
            deliver(() -> callback.onError(result));
        }
    }

    private static final Map<Context, BillingManager> INSTANCES = new WeakHashMap<>();

    /** Test hook: set only by tests (in this package); purchases then succeed. */
    boolean paid;

    private final String packageName;
    /** The store's products: the fields of billing_store_products by product id. */
    private final Map<String, String[]> storeProducts = new java.util.HashMap<>();
    private final Map<SkuType, List<PurchaseItem>> purchases = new EnumMap<>(SkuType.class);
    private OnPurchaseUpdateListener onPurchaseUpdateListener;

    private BillingManager(Context context) {
        this.packageName = context.getPackageName();
        for (String product : context.getResources().getStringArray(uk.brinerix.template.R.array.billing_store_products)) {
            String[] fields = product.split("\\|");
            storeProducts.put(fields[0], fields);
        }
        for (SkuType type : SkuType.values()) {
            purchases.put(type, new ArrayList<>());
        }
    }

    /** Hands the application's BillingManager to the callback, at once. */
    public static void getInstance(Activity activity, Function1<? super BillingManager, Unit> onBillingReady) {
        Context application = activity.getApplicationContext();
        BillingManager manager;
        synchronized (INSTANCES) {
            manager = INSTANCES.get(application);
            if (manager == null) {
                manager = new BillingManager(application);
                INSTANCES.put(application, manager);
            }
        }
        onBillingReady.invoke(manager);
    }

    public void setOnPurchaseUpdateListener(OnPurchaseUpdateListener listener) {
        onPurchaseUpdateListener = listener;
    }

    /** The products asked for that the store sells: empty data when it sells none of them. */
    public void getBillingItems(SkuType type, List<String> skus, BillingItemsCallbackHandler callbackHandler) {
        callbackHandler.onLoading(PurchaseResult.Loading.INSTANCE);
        List<AvailableSkuDetails> details = new ArrayList<>();
        for (String sku : skus) {
            String[] product = storeProducts.get(sku);
            if (product == null) {
                continue;
            }
            details.add(new AvailableSkuDetails(sku, type.getValue(), product[1], Long.parseLong(product[2]), product[3],
                    product[4], product[4], product[5], "", "", 0, "", 0,
                    json("productId", sku, "type", type.getValue(), "price", product[1], "title", product[4])));
        }
        if (details.isEmpty()) {
            callbackHandler.onEmptyResult(PurchaseResult.EmptyData.INSTANCE);
        } else {
            callbackHandler.onSuccessResult(new PurchaseResult.Success(details));
        }
    }

    /** The purchases owned of the type. */
    public BillingStateResult getPurchasesState(SkuType type) {
        return new BillingStateResult(new ArrayList<>(purchases.get(type)), BillingState.OK);
    }

    /** A purchase flow for a product of the type; the outcome goes to the purchase listener. */
    public void startPurchaseFlow(SkuType type, StatusCallBack statusCallBack, String sku) {
        if (find(sku) != null) {
            statusCallBack.onSubscriptionValid(true);
            return;
        }
        if (!launchPurchase(type, sku)) {
            statusCallBack.onSubscriptionValid(false);
        }
    }

    public void subscribe(Activity activity, String sku) {
        launchPurchase(SkuType.SUBS, sku);
    }

    public void purchase(Activity activity, String sku) {
        launchPurchase(SkuType.INAPP, sku);
    }

    /** Reports the attempt to the purchase listener; true when it was paid. */
    private boolean launchPurchase(SkuType type, String sku) {
        if (!paid) {
            notifyPurchaseUpdated(BillingState.ERROR, Collections.emptyList());
            return false;
        }
        long time = System.currentTimeMillis();
        String token = UUID.randomUUID().toString();
        PurchaseItem item = new PurchaseItem(packageName, sku, time, token, PurchaseItemState.PURCHASED, "",
                false, type == SkuType.SUBS,
                json("packageName", packageName, "productId", sku, "purchaseTime", time, "purchaseToken", token,
                        "purchaseState", 1, "acknowledged", false, "autoRenewing", type == SkuType.SUBS),
                "");
        purchases.get(type).add(item);
        List<PurchaseItem> bought = new ArrayList<>();
        bought.add(item);
        notifyPurchaseUpdated(BillingState.OK, bought);
        return true;
    }

    private void notifyPurchaseUpdated(BillingState state, List<PurchaseItem> items) {
        if (onPurchaseUpdateListener != null) {
            onPurchaseUpdateListener.onPurchaseUpdated(state, items);
        }
    }

    public void confirmPurchase(PurchaseItem purchaseItem) {
        confirmPurchase(purchaseItem, null);
    }

    /**
     * Acknowledges an owned, unacknowledged purchase (OK); anything else is an ERROR, which is
     * all a null or already acknowledged purchase gets.
     */
    public void confirmPurchase(PurchaseItem purchaseItem, Function1<? super BillingState, Unit> state) {
        BillingState result = BillingState.ERROR;
        if (purchaseItem != null && !purchaseItem.isAcknowledged()) {
            for (List<PurchaseItem> items : purchases.values()) {
                for (int i = 0; i < items.size(); i++) {
                    PurchaseItem owned = items.get(i);
                    if (owned.getPurchaseToken().equals(purchaseItem.getPurchaseToken()) && !owned.isAcknowledged()) {
                        items.set(i, new PurchaseItem(owned.getPackageName(), owned.getSku(), owned.getPurchaseTime(),
                                owned.getPurchaseToken(), owned.getPurchaseState(), owned.getDeveloperPayload(), true,
                                owned.isAutoRenewing(), owned.getOriginalJson(), owned.getSignature()));
                        result = BillingState.OK;
                    }
                }
            }
        }
        if (state != null) {
            state.invoke(result);
        }
    }

    public void acknowledgePurchase(PurchaseItem purchaseItem) {
        confirmPurchase(purchaseItem, null);
    }

    private PurchaseItem find(String sku) {
        for (List<PurchaseItem> items : purchases.values()) {
            for (PurchaseItem item : items) {
                if (item.getSku().equals(sku)) {
                    return item;
                }
            }
        }
        return null;
    }

    private static String json(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }
}
