/*
 * Shows a paywall with three subscription plan cards, runs the Play Billing purchase for the
 * chosen plan, and then writes the granted benefits to Firebase. onCreate binds the views and
 * starts the billing connection. Once it connects, a query for "premium_membership" returns that
 * product's offers. loadProductsToOffers writes them into the cards by index, following the order
 * of offerViews, prices, pricesMonthly and months, and then selects the 3-month card. Tapping a
 * card changes selectedOffer, and the buy button launches the flow with that offer's token.
 * Results arrive in onPurchasesUpdated, which updates the user's Firebase records by product id
 * and consumes each purchase.
 */
package com.belrelin;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.firebase.crashlytics.internal.model.ImmutableList;
import com.belrelin.Adapter.ProductRecyclerAdapter;
import com.belrelin.Util.FirebaseListener;
import com.belrelin.Util.SharedUtil;
import com.belrelin.Util.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BillingActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    private static String TAG = "BillingActivity";
    private Button closeButton;
    private BillingClient billingClient;

    private LinearLayout offer1;
    private LinearLayout offer3;
    private LinearLayout offer6;
    private LinearLayout selectedLinearLayout = null;

    private ArrayList<ProductDetails> items;
    private ProductRecyclerAdapter productRecyclerAdapter;

    /**
     * Offers of the queried product in the order the store returns them; index i pairs with
     * offerViews[i], prices[i], pricesMonthly[i] and months[i]. It stays null until the product
     * query succeeds, and setSelectedOffer checks for that.
     */
    private List<ProductDetails.SubscriptionOfferDetails> offers;
    private LinearLayout[] offerViews;
    /**
     * Length of each plan in months, used to divide a plan's total price into a per-month figure;
     * the order must match offerViews.
     */
    private int[] months = new int[]{1, 3, 6};
    /**
     * The offer whose token the buy button sends; only setSelectedOffer assigns it, once offers
     * are loaded.
     */
    private ProductDetails.SubscriptionOfferDetails selectedOffer;
    private TextView offer1Price;
    private TextView offer3Price;
    private TextView offer6Price;
    private TextView offer1Monthly;
    private TextView offer3Monthly;
    private TextView offer6Monthly;
    private Button buyButton;
    private TextView oldPrice;
    private TextView[] prices;
    private TextView[] pricesMonthly;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billing);
        // The connection only reports back through callbacks, and those callbacks fill the views
        // bound below.
        setUpBillingClient();

        closeButton = findViewById(R.id.close_btn);

        offer1 = findViewById(R.id.month_1_offer);
        offer3 = findViewById(R.id.month_3_offer);
        offer6 = findViewById(R.id.month_6_offer);

        oldPrice = findViewById(R.id.old_price);

        // Array order fixes the pairing with offers by index: card 0 is one month, card 1 three
        // months and card 2 six months.
        offerViews = new LinearLayout[]{offer1, offer3, offer6};

        offer1Price = findViewById(R.id.month_1_price);
        offer3Price = findViewById(R.id.month_3_price);
        offer6Price = findViewById(R.id.month_6_price);

        prices = new TextView[]{offer1Price, offer3Price, offer6Price};

        offer1Monthly = findViewById(R.id.month_1_monthly);
        offer3Monthly = findViewById(R.id.month_3_monthly);
        offer6Monthly = findViewById(R.id.month_6_monthly);

        pricesMonthly = new TextView[]{offer1Monthly, offer3Monthly, offer6Monthly};


        buyButton = findViewById(R.id.buy_button);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // A tap before the products load only highlights the card, because setSelectedOffer
        // returns early while offers is null.
        offer1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedOffer(offer1);
            }
        });

        offer3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedOffer(offer3);
            }
        });

        offer6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedOffer(offer6);
            }
        });
    }

    /**
     * Only the first returned product is used, so the list must hold at least one entry or get(0)
     * throws.
     */
    private void loadProductsToOffers(List<ProductDetails> productDetailsResult) {
        ProductDetails item = productDetailsResult.get(0);
        List<ProductDetails.SubscriptionOfferDetails> offerDetails = item.getSubscriptionOfferDetails();
        Log.d(TAG, "loadProductsToOffers: " + offerDetails);

        offers = offerDetails;

        // Reaching past the three cards throws ArrayIndexOutOfBoundsException, and so does an
        // empty pricing phase list. Both are subclasses of IndexOutOfBoundsException, so they are
        // logged and the loop goes on. With fewer than three offers, the later cards keep their
        // layout text.
        for (int i = 0; i < offerDetails.size(); i++) {
            try {
                ProductDetails.SubscriptionOfferDetails offerDetail = offerDetails.get(i);
                // prices set
                prices[i].setText(offerDetail.getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice());

                pricesMonthly[i].setText(getOfferString(offerDetail, months[i]));
            } catch (IndexOutOfBoundsException e) {
                Log.e(TAG, "loadProductsToOffers: " + e.toString());
            }
        }

        // The listener captures item, so every launch targets the product loaded here. The offer
        // is read from selectedOffer at click time, so the most recent card tap wins.
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImmutableList productDetailsParamsList = ImmutableList.from(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                // product details from queryProductDetailsAsync()
                                .setProductDetails(item)
                                // offer token of the currently selected offer
                                .setOfferToken(selectedOffer.getOfferToken())
                                .build()
                );

                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build();

                // Launch the billing flow
                BillingActivity.this.billingClient.launchBillingFlow(BillingActivity.this, billingFlowParams);
            }
        });

        // Selects the 3-month card by default, which also fills the old-price and buy-button
        // texts.
        setSelectedOffer(offer3);
    }

    /**
     * Clears the tint of all three cards and then tints the chosen one, so exactly one card is
     * highlighted. The offer lookup compares view identity against offerViews. If offers has no
     * entry at the card's index, for example only two offers and the 6-month card tapped, the card
     * is highlighted but selectedOffer and the texts stay as they were.
     */
    private void setSelectedOffer(LinearLayout linearLayout) {
        offer1.getBackground().setTintList(null);
        offer3.getBackground().setTintList(null);
        offer6.getBackground().setTintList(null);
        selectedLinearLayout = linearLayout;
        selectedLinearLayout.getBackground().setTint(ContextCompat.getColor(getApplicationContext(), R.color.titlePink));
        if (offers == null) {
            return;
        }

        for (int i = 0; i < offers.size(); i++) {
            if (linearLayout == offerViews[i]) {
                selectedOffer = offers.get(i);
                int month = months[i];
                // The string resources hold a literal X that replace swaps for the formatted
                // amount.
                oldPrice.setText(getString(R.string.old_price_x).replace("X", getOfferOldPrice(selectedOffer, month)));
                buyButton.setText(getString(R.string.only_x_a_month).replace("X", getOfferString(selectedOffer, month)));
            }
        }
    }

    /**
     * Multiplies the monthly price by 1.43 and formats it like getOfferString. For example,
     * 29,940,000 micros over 3 months is 9.98 a month; times 1.43 this gives 14.2714, shown as
     * "USD 14.27".
     */
    private String getOfferOldPrice(ProductDetails.SubscriptionOfferDetails offer, int month) {
        ProductDetails.PricingPhase pricingPhase = offer.getPricingPhases().getPricingPhaseList().get(0);
        String currency = pricingPhase.getPriceCurrencyCode();
        double price = getOfferMonthlyPrice(offer, month) * 1.43;
        return currency + " " + String.format("%.2f", price);
    }

    /**
     * Amounts come in micros, millionths of the currency unit, so dividing by month * 1e6 gives
     * units per month. The double literal keeps the division in floating point. For example,
     * 29,940,000 / (3 * 1,000,000) = 9.98.
     */
    private double getOfferMonthlyPrice(ProductDetails.SubscriptionOfferDetails offer, int month) {
        ProductDetails.PricingPhase pricingPhase = offer.getPricingPhases().getPricingPhaseList().get(0);
        double price = pricingPhase.getPriceAmountMicros() / (month * 1e6);

        return price;
    }

    /**
     * Prefixes the currency code to the monthly figure. String.format rounds it to two places and
     * uses the default locale, so some devices show a comma as the decimal separator.
     */
    private String getOfferString(ProductDetails.SubscriptionOfferDetails offer, int month) {
        ProductDetails.PricingPhase pricingPhase = offer.getPricingPhases().getPricingPhaseList().get(0);
        String currency = pricingPhase.getPriceCurrencyCode();
        double price = getOfferMonthlyPrice(offer, month);
        return currency + " " + String.format("%.2f", price);
    }

    private void setUpBillingClient() {
        // Registering this activity as the listener sends the results of launchBillingFlow to
        // onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(BillingActivity.this).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "Connected");

                    if (billingClient.isReady()) {
                        // Close the screen if the feature is not supported
                        BillingResult result = billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);
                        Log.d(TAG, "onBillingSetupFinished: " + result);
                        // Only FEATURE_NOT_SUPPORTED closes the screen. finish() does not end this
                        // callback, so the product query below still runs.
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
                            finish();
                        }
                        // Get item
                        final QueryProductDetailsParams queryProductDetailsParams =
                                QueryProductDetailsParams.newBuilder()
                                        .setProductList(
                                                ImmutableList.from(
                                                        QueryProductDetailsParams.Product.newBuilder()
                                                                .setProductId("premium_membership")
                                                                .setProductType(BillingClient.ProductType.SUBS)
                                                                .build()))
                                        .build();

                        // Only an OK reply fills the cards; any other response code closes the
                        // screen.
                        billingClient.queryProductDetailsAsync(queryProductDetailsParams,
                                new ProductDetailsResponseListener() {
                                    @Override
                                    public void onProductDetailsResponse(BillingResult billingResult,
                                                                         List<ProductDetails> productDetailsList) {
                                        // Process the result
                                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                            loadProductsToOffers(productDetailsList);
                                        } else {
                                            finish();
                                        }
                                    }
                                }
                        );
                    } else {
                        Log.d(TAG, "Billing Client Not Ready");
                    }
                } else {
                    // Any setup result other than OK is reported as a sign-in prompt, and the
                    // screen stays open with its cards unfilled.
                    ToastUtil.show(BillingActivity.this, "You need to be logged in to Google", ToastUtil.TOAST_INFO);
                    Log.d(TAG, "billingResult: " + billingResult);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A lost connection is only logged; nothing here reconnects.
                Log.d(TAG, "Disconnected");
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Every purchase in an OK update is handled. Its product id picks which Firebase writes
        // run, and the purchase is consumed whatever its id, including ids that match no case.
        int response = billingResult.getResponseCode();
        if (response == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                Log.d(TAG, "onPurchasesUpdated() response: " + response);
                Log.i("dev", "successful purchase...");
                // Only the first product id of each purchase chooses what is granted.
                String id = purchase.getProducts().get(0);
                Log.i(TAG, "onPurchasesUpdated: " + id);
                switch (id) {
                    case "sl_5":
                        updateFirebaseCoins(5);
                        break;
                    case "sl_21":
                        updateFirebaseCoins(20);
                        break;
                    case "sl_50":
                        updateFirebaseCoins(50);
                        break;
                    // Premium sets the membership flag, adds 5 coins and records when the last
                    // superlike grant happened.
                    case "premium_membership": {
                        updateUserPremium(true);
                        updateFirebaseCoins(5);
                        updateLastSuperlikeAdded();
                        Log.d(TAG, "Premium beeee!!!!");
                    }
                    break;
                }
                // Consume the purchase
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                ConsumeResponseListener listener = new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        Log.i("TAG", String.valueOf(billingResult.getResponseCode()));
                    }
                };

                // The consume result is only logged, whatever its code.
                billingClient.consumeAsync(consumeParams, listener);
            }
        } else if (response == BillingClient.BillingResponseCode.USER_CANCELED) {
            //if purchase is cancelled
            ToastUtil.show(this, R.string.cancelPurchase, "toast_warning");
            // Response codes other than OK and USER_CANCELED pass through without any message.
            Log.d(TAG, "onPurchasesUpdated() response: User cancelled" + response);
        }
    }

    /**
     * The new total is FirebaseListener's current coin count plus coins, so 12 current plus 5
     * writes 17. setValue replaces the stored number. The returned value is always false.
     */
    private boolean updateFirebaseCoins(int coins) {
        String userId = SharedUtil.getDefaults("shared_userId", getApplicationContext());
        int current = FirebaseListener.getCurrentCoin();
        FirebaseListener.getCoinReference(userId).setValue(current + coins);

        ToastUtil.show(BillingActivity.this, coins + " " + getApplicationContext().getString(R.string.satinAlindi), ToastUtil.TOAST_INFO);

        return false;
    }

    private void updateLastSuperlikeAdded() {
        String userId = SharedUtil.getDefaults("shared_userId", getApplicationContext());
        // Stored as text in the device's default time zone, with a two-digit year and a 24-hour
        // clock.
        String current = (new SimpleDateFormat("yy/MM/dd HH:mm:ss")).format(new Date());
        FirebaseListener.getLastSuperlikeAddedReference(userId).setValue(current);
    }

    /**
     * Writes the flag under the user id that SharedUtil returns for the key shared_userId, shows a
     * toast, and always returns false.
     */
    private boolean updateUserPremium(boolean isPremium) {
        String userId = SharedUtil.getDefaults("shared_userId", getApplicationContext());
        FirebaseListener.getPremiumMembershipReference(userId).setValue(isPremium);

        ToastUtil.show(BillingActivity.this, getString(R.string.upgraded_to_premium), ToastUtil.TOAST_INFO);
        return false;
    }
}
