/*
 * Robolectric tests of the premium screen. The setup signs a user in and runs MainActivity, so the
 * user id is saved and the coin count followed. It then opens BillingActivity and lets pending
 * work finish. One test checks the prices shown, that picking an offer updates them, and that a
 * buy that is never completed changes nothing. The other completes purchases and checks what they
 * grant.
 */
package com.belrelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.QueryPurchasesParams;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The premium screen on the store stand-in, opened after MainActivity has signed alice in. */
@RunWith(RobolectricTestRunner.class)
public class BillingActivityTest {

    private BillingActivity billing;

    @Before
    public void open() {
        Demo.signIn("alice");
        // Run before BillingActivity because it saves the user id and starts the coin listener.
        Robolectric.buildActivity(MainActivity.class).setup();
        billing = Robolectric.buildActivity(BillingActivity.class).setup().get();
        // Lets pending callbacks and database writes finish before the asserts.
        Demo.idle();
    }

    private String text(int id) {
        return ((TextView) billing.findViewById(id)).getText().toString();
    }

    @Test
    public void premiumScreenShowsTheOffersAndAnUnpaidBuyChangesNothing() {
        assertEquals("$9.99", text(R.id.month_1_price));
        assertEquals("$23.99", text(R.id.month_3_price));
        assertEquals("$35.99", text(R.id.month_6_price));
        // The monthly figure is the total divided by the months: 23.99 / 3 = 7.997 shows as 8.00,
        // and 35.99 / 6 = 5.998 shows as 6.00.
        assertEquals("USD 9.99", text(R.id.month_1_monthly));
        assertEquals("USD 8.00", text(R.id.month_3_monthly));
        assertEquals("USD 6.00", text(R.id.month_6_monthly));
        // The three-month offer is selected at the start; both old prices are 1.43 times the
        // monthly figure shown (8.00 gives 11.44, 6.00 gives 8.58).
        assertEquals("Old price: USD 11.44", text(R.id.old_price));
        assertEquals("Buy: only USD 8.00 a month", text(R.id.buy_button));

        billing.findViewById(R.id.month_6_offer).performClick();
        assertEquals("Old price: USD 8.58", text(R.id.old_price));
        assertEquals("Buy: only USD 6.00 a month", text(R.id.buy_button));

        billing.findViewById(R.id.buy_button).performClick();
        Demo.idle();
        assertEquals(billing.getString(R.string.cancelPurchase), ShadowToast.getTextOfLatestToast());
        // An unpaid buy shows the cancel toast, and the stored values keep their starting state.
        assertEquals(3L, Demo.read("Users/alice/superlikeCount"));
        assertEquals(false, Demo.read("Users/alice/premiumMembership"));

        billing.findViewById(R.id.close_btn).performClick();
        assertTrue(billing.isFinishing());
    }

    @Test
    public void completedPurchasesGrantPremiumAndSuperlikes() {
        BillingClient.completePurchase("premium_membership");
        Demo.idle();
        assertEquals(true, Demo.read("Users/alice/premiumMembership"));
        // Premium also grants superlikes: the count rises from 3 to 8 and the time of the grant is
        // stored.
        assertEquals(8L, Demo.read("Users/alice/superlikeCount"));
        assertNotNull(Demo.read("Users/alice/lastSuperlikeAdded"));

        BillingClient.completePurchase("sl_21");
        Demo.idle();
        // A superlike purchase adds to the count, taking it from 8 to 28.
        assertEquals(28L, Demo.read("Users/alice/superlikeCount"));

        List<String> listed = new ArrayList<>();
        BillingClient store = BillingClient.newBuilder(billing).build();
        // Both purchase kinds are queried.
        for (String type : new String[]{BillingClient.ProductType.SUBS, BillingClient.ProductType.INAPP}) {
            store.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type).build(),
                    (result, purchases) -> purchases.forEach(purchase -> listed.addAll(purchase.getProducts())));
        }
        Demo.idle();
        // Only the subscription is still listed; the superlike purchase no longer appears once it
        // has been granted.
        assertEquals(List.of("premium_membership"), listed);
    }
}
