/*
 * Robolectric tests that start the game from its launcher intent, tap buttons by label, and read
 * the screen text, toasts and log lines. The payment SDK's answer status sits in a static field,
 * so a test sets it before tapping and reset() restores the unpaid default afterwards. Orders and
 * analytics calls are checked through the SkyPayServer and UMGameAgent log tags. Game pins the
 * discount day, so no result depends on the date.
 */
package com.mellario.david.fortconquer;

import static com.mellario.david.fortconquer.Launch.launcherIntent;
import static com.mellario.david.fortconquer.Launch.screen;
import static com.mellario.david.fortconquer.Launch.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.widget.ImageView;

import com.mellario.pay.sdk.SkyPayServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

	/** GameActivity with the day pinned through its hook, so that no test depends on today */
	public static class Game extends GameActivity {
		/**
		 * Static, so the instance Robolectric creates can read it; reset() clears it after each
		 * test.
		 */
		static boolean sWeekend;

		@Override
		public boolean isInDiscountTime() {
			return sWeekend;
		}
	}

	@After
	public void reset() {
		Game.sWeekend = false;
		// The status is static and outlives a test, so it goes back to the unpaid default.
		SkyPayServer.setStatus("pay_status=101");
	}

	private static ActivityController<Game> game() {
		// setup() takes the activity through create, start and resume, so onCreate's purchase
		// setup and the analytics onResume call have already run.
		return Robolectric.buildActivity(Game.class, launcherIntent()).setup();
	}

	private static String lastLog(String tag) {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
		// Takes the newest entry; if nothing was logged under the tag, get throws.
		return logs.get(logs.size() - 1).msg;
	}

	@Test
	public void launcherStartsTheGameScreen() throws Exception {
		Activity game = Launch.start(launcherIntent());
		assertTrue(game instanceof GameActivity);
		assertEquals("== Fort Conquer ==\nCoins: 0   Crystals: 0\n[Shop]\n[Rate]\n[More games]\n", screen(game));
	}

	@Test
	public void shopListsTheSixItems() {
		Game game = game().get();
		tap(game, "Shop");
		assertTrue(screen(game).endsWith("[More games]\n[1000 coins  ¥ 4.00]\n[2500 coins  ¥ 6.00]\n"
				+ "[8000 coins  ¥ 10.00]\n[50 crystals  ¥ 4.00]\n[125 crystals  ¥ 6.00]\n[300 crystals  ¥ 10.00]\n"));
	}

	@Test
	public void paidItemsAreCreditedAndKept() {
		SkyPayServer.setStatus("pay_status=102");
		Game game = game().get();
		tap(game, "Shop");
		// Matched by prefix, since the button reads "1000 coins  ¥ 4.00".
		tap(game, "1000 coins");
		assertEquals("支付成功！", ShadowToast.getTextOfLatestToast());
		String order = lastLog("SkyPayServer");
		// The ¥ 4.00 pack is sent as price=400, and the first pack as pay point 1.
		assertTrue(order, order.contains("&price=400&") && order.contains("&payPointNum=1&")
				&& order.endsWith("&channelId=official"));
		tap(game, "50 crystals");
		assertTrue(lastLog("SkyPayServer").contains("&payPointNum=4&"));
		// A freshly built activity still shows both credits, which proves the balance is read back
		// from preferences rather than held in the old view.
		assertTrue(screen(game().get()).contains("Coins: 1000   Crystals: 50\n"));
	}

	@Test
	public void onlyAPaidAnswerCredits() {
		Game game = game().get();
		tap(game, "Shop");
		tap(game, "1000 coins");
		// Under the default status the tap credits nothing; the status set next is one that the
		// game treats as paid.
		assertEquals("支付失败！", ShadowToast.getTextOfLatestToast());
		assertTrue(screen(game).contains("Coins: 0   Crystals: 0\n"));
		SkyPayServer.setStatus("3rdpay_status=201");
		tap(game, "1000 coins");
		assertEquals("支付成功！", ShadowToast.getTextOfLatestToast());
		assertTrue(screen(game).contains("Coins: 1000   Crystals: 0\n"));
	}

	@Test
	public void chargeWithoutMerchantIdStartsNoPayment() {
		GamePayImpl pay = new GamePayImpl(game().get(), new Handler());
		pay.setAppId("app");
		pay.setMerchantPasswd("password");
		pay.setPrice(400);
		pay.setOrderId("order");
		// Without a merchant id, charge() returns false and no order reaches the SDK log.
		assertFalse(pay.charge());
		assertTrue(ShadowLog.getLogsForTag("SkyPayServer").isEmpty());
	}

	@Test
	public void weekendShowsThePosterOnceAndPaysTheDiscount() {
		Game.sWeekend = true;
		SkyPayServer.setStatus("pay_status=102");
		Game game = game().get();
		assertTrue(game.shouldShowDiscountPost());
		tap(game, "Shop");
		// Opening the shop used up the poster for this run.
		assertFalse(game.shouldShowDiscountPost());
		AlertDialog poster = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(poster.isShowing());
		BitmapDrawable image = (BitmapDrawable) ((ImageView) shadowOf(poster).getView()).getDrawable();
		assertEquals(240, image.getBitmap().getWidth());
		poster.dismiss();
		tap(game, "Shop");
		// The latest dialog is still the dismissed poster, so the second opening of the shop
		// showed none.
		assertEquals(poster, ShadowAlertDialog.getLatestAlertDialog());

		// At rate 20 the 1000-coin pack carries 200 bonus, and during the discount it is ordered
		// as pay point 11.
		tap(game, "1000 coins + 200 bonus  ¥ 4.00");
		assertTrue(lastLog("SkyPayServer").contains("&payPointNum=11&"));
		assertTrue(screen(game).contains("Coins: 1200   Crystals: 0\n"));
	}

	@Test
	public void rateMoreGamesAndBackOpenTheMarket() {
		Game game = game().get();
		tap(game, "Rate");
		Intent rate = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=com.renlalia.fortconquer", rate.getDataString());
		tap(game, "More games");
		assertEquals("market://search?q=pub:renlalia", shadowOf(game).getNextStartedActivity().getDataString());
		game.onBackPressed();
		assertEquals("market://search?q=pub:renlalia", shadowOf(game).getNextStartedActivity().getDataString());
		assertTrue(game.isFinishing());
	}

	@Test
	public void analyticsHearsResumePauseAndPaidPurchases() {
		SkyPayServer.setStatus("pay_status=102");
		ActivityController<Game> controller = game();
		tap(controller.get(), "Shop");
		tap(controller.get(), "1000 coins");
		controller.pause();
		StringBuilder calls = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UMGameAgent")) {
			calls.append(item.msg.split(" ")[0]).append(' ');
		}
		// setup() logs setDebugMode, init and onResume, the paid tap logs pay, and pause() logs
		// onPause; only the first word of each message is compared.
		assertEquals("setDebugMode init onResume pay onPause ", calls.toString());
		// The pay entry, fourth in the list, carries 4.0 and item 1 for the ¥ 4.00 first pack.
		assertTrue(ShadowLog.getLogsForTag("UMGameAgent").get(3).msg.startsWith("pay 4.0 item=1 "));
	}
}
