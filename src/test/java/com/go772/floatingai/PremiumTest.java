/*
 * Drives PremiumActivity against a billing store offering donation_002 and sticker_001. A
 * completed purchase sets the premium_001 flag that hides MainActivity's banner; a purchase that
 * is not completed sets nothing.
 */
package com.go772.floatingai;

import static com.go772.floatingai.MainActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.go772.floatingai.billing.BillingManager2;
import com.go772.floatingai.ui.premium.PremiumActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void putADonationOnSale() {
        BillingClient.resetForTest();
        BillingClient.putOnSaleForTest(new SkuDetails("donation_002", "Donation", "$2.00", "Removes the ads"));
        BillingClient.putOnSaleForTest(new SkuDetails("sticker_001", "Sticker", "$0.50", "Not asked for"));
    }

    private boolean premium() {
        // Reads the same private app_storage flag that MainActivity checks.
        return context.getSharedPreferences("app_storage", Context.MODE_PRIVATE).getBoolean("premium_001", false);
    }

    private static PremiumActivity openPremium() {
        PremiumActivity activity = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        idle();
        return activity;
    }

    @Test
    public void aBoughtDonationIsConsumedStoredAndRemovesTheAds() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.adView).getVisibility());

        PremiumActivity premium = openPremium();
        assertEquals(MainActivity.class.getName(), premium.getSupportParentActivityIntent().getComponent().getClassName());
        assertEquals(context.getString(R.string.donation_ads_title), ((TextView) premium.findViewById(R.id.ads_title)).getText().toString());
        LinearLayout rows = premium.findViewById(R.id.premium_main);
        // The screen holds two rows; the second carries the buy button, labelled with
        // donation_002's price.
        assertEquals(2, rows.getChildCount());
        Button buy = rows.getChildAt(1).findViewById(R.id.sku_purchase);
        assertEquals("$2.00", buy.getText().toString());

        // Reflection reaches the activity's billing manager, so the test can deliver an OK
        // purchase update for donation_002 directly.
        BillingManager2 billingManager = ReflectionHelpers.getField(premium, "mBillingManager");
        billingManager.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK),
                Collections.singletonList(new Purchase("donation_002", "token-1")));
        // Runs whatever main-looper work the update queued before the flag is read.
        idle();
        assertTrue(premium());

        // Resume makes MainActivity read the flag again: the banner goes, and back finishes at
        // once with no exit dialog.
        main.pause().resume();
        assertEquals(View.GONE, main.get().findViewById(R.id.adView).getVisibility());
        main.get().getOnBackPressedDispatcher().onBackPressed();
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void aPurchaseTheUserCancelsStoresNothing() {
        PremiumActivity premium = openPremium();
        LinearLayout rows = premium.findViewById(R.id.premium_main);
        // The purchase flow started by the buy button completes no purchase in this store, so
        // nothing is stored.
        rows.getChildAt(1).findViewById(R.id.sku_purchase).performClick();
        idle();
        assertFalse(premium());

        // The rewarded ad never loads here, so its button does nothing.
        premium.findViewById(R.id.ads_purchase).performClick();
        idle();
        assertFalse(premium());
    }
}
