/*
 * Runs InAppPurchaseManagerImpl for engine id 3 through setup, product listing, purchase and
 * consume, with only the product "gold" registered. The main looper is idled after each step that
 * finishes later, and the test checks the engine calls that result.
 */
package com.e1c.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** In-app purchases against the store's stand-in, which sells nothing paid. */
@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {
	@Test
	public void setupListPurchaseUnknownProductAndConsumeReachEngine() throws Exception {
		Engine.start();
		// Only gold is registered, so a query for gold and silver yields a single SkuDetails.
		IabHelper.registerProduct("{\"productId\":\"gold\",\"type\":\"inapp\",\"title\":\"Gold (Game)\",\"price\":\"1\"}");
		InAppPurchaseManagerImpl store = InAppPurchaseManagerImpl.getInstance(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(store.purchasesSupported());

		store.queryPurchasesList(new String[] {"gold", "silver"});
		shadowOf(Looper.getMainLooper()).idle();
		store.queryOwnedPurchasesList();
		shadowOf(Looper.getMainLooper()).idle();
		// Setup, the product query and the owned query each end with one NativeTaskFinish(3).
		assertEquals(Arrays.asList("NativeTaskFinish(3)", "NativeTaskFinish(3)", "NativeTaskFinish(3)"), Engine.calls("NativeTaskFinish"));
		store.getPurchasesList(true, new String[] {"gold", "silver"});
		assertTrue(Engine.calls("NativeQueryPurchases").get(0).startsWith("NativeQueryPurchases(3, SkuDetails[1]{"));

		// A known product starts a purchase and returns true; after idling, its result arrives as
		// not purchased.
		assertTrue(store.queryPurchaseProcess("gold"));
		shadowOf(Looper.getMainLooper()).idle();
		// An unknown product returns false, and the engine is told Unknown SKU without any idling.
		assertFalse(store.queryPurchaseProcess("bronze"));
		assertEquals(Arrays.asList("NativeFinishPurchase(3, false, gold, Not purchased.)", "NativeFinishPurchase(3, false, bronze, Unknown SKU)"),
				Engine.calls("NativeFinishPurchase"));
		assertFalse(store.purchaseIsByed("gold"));
		assertFalse(store.queryConsumeProcess("gold")); // nothing owned to consume
	}
}
