/*
 * Builds a one-screen game menu in code: a balance line, Shop, Rate and More games buttons, and a
 * shop list that is rebuilt on each opening. Coins and crystals are kept in private shared
 * preferences, so a new instance of the activity still shows them. A subclass supplies the items,
 * the discount rate, the poster decision and the purchase flow, and calls storeBuyCoin once a
 * payment succeeds.
 */
package com.droidhen.fortconquer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The game's base activity: the player's coins and crystals, the shop and the market links.
 * The channel layer (GameActivity) fills the shop, takes the payment and answers the hooks.
 */
public abstract class FortConquerActivity extends Activity {

	/**
	 * Must hold a dotted package name before Rate, More games or Back is used; openMoreGameScreen
	 * takes the part after the first dot.
	 */
	public static String PACKAGE_NAME;
	public static final int SHOP_ITEM_NUMBER = 6;

	private static final String KEY_COINS = "coins";
	private static final String KEY_CRYSTALS = "crystals";

	private SharedPreferences mPrefs;
	private TextView mBalanceView;
	private LinearLayout mShopView;
	private byte[] mPostData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPrefs = getSharedPreferences("fortconquer", MODE_PRIVATE);

		LinearLayout screen = new LinearLayout(this);
		screen.setOrientation(LinearLayout.VERTICAL);
		mBalanceView = new TextView(this);
		screen.addView(mBalanceView);
		addButton(screen, "Shop", v -> openShop());
		addButton(screen, "Rate", v -> openRateScreen());
		addButton(screen, "More games", v -> openMoreGameScreen());
		mShopView = new LinearLayout(this);
		mShopView.setOrientation(LinearLayout.VERTICAL);
		screen.addView(mShopView);
		setContentView(screen);
		showBalance();

		// The purchase hooks run only after every view exists and the stored balance is shown, and
		// initPurchase comes before checkPurchaseSupportted.
		initPurchase();
		checkPurchaseSupportted();
	}

	protected abstract void initPurchase();

	public abstract void checkPurchaseSupportted();

	public abstract ShopItem[] getShopItems();

	public abstract void onBuyClicked(ShopItem item);

	public abstract boolean isInDiscountTime();

	/** bonus in percent that the shop's items carry now, 0 for none */
	public abstract int getDiscountRate();

	public abstract boolean shouldShowDiscountPost();

	public abstract void notidyDiscountPostShow();

	/** the discount poster, an encoded image */
	public void setPostData(byte[] data) {
		mPostData = data;
	}

	/** credits a paid item, with its bonus, and keeps the balance */
	protected void storeBuyCoin(ShopItem item) {
		// The item's mDiscountRate, stamped when the shop was last opened, decides the bonus; a
		// key not yet stored counts as 0, so a first 1000-coin pack at rate 20 stores 0 + 1000 +
		// 200 = 1200.
		String key = item.mCrystal ? KEY_CRYSTALS : KEY_COINS;
		mPrefs.edit().putInt(key, mPrefs.getInt(key, 0) + item.mAmount + getBonus(item)).apply();
		showBalance();
	}

	public void openRateScreen() {
		openMarket("market://details?id=" + PACKAGE_NAME);
	}

	/** the other games of this package's vendor */
	public void openMoreGameScreen() {
		// For "com.example.game" the split gives [com, example, game], so the query ends in
		// pub:example.
		openMarket("market://search?q=pub:" + PACKAGE_NAME.split("\\.")[1]);
	}

	/** more games between plays */
	public void openMoreGameInterval() {
		openMoreGameScreen();
	}

	@Override
	public void onBackPressed() {
		// The market page is started first, and finish() then closes this activity.
		openMoreGameInterval();
		finish();
	}

	private void openShop() {
		int rate = getDiscountRate();
		// Clears the last list, so opening the shop again does not add a second set of buttons.
		mShopView.removeAllViews();
		for (ShopItem item : getShopItems()) {
			// The rate is stamped on each item before its label is built, so the bonus shown and
			// the bonus later credited agree until the shop is reopened.
			item.mDiscountRate = rate;
			int bonus = getBonus(item);
			addButton(mShopView, item.mAmount + (item.mCrystal ? " crystals" : " coins")
					+ (bonus > 0 ? " + " + bonus + " bonus" : "") + "  " + item.getPriceLabel(),
					v -> onBuyClicked(item));
		}
		if (shouldShowDiscountPost()) {
			// The subclass hears of the showing before the dialog is built, so it can make
			// shouldShowDiscountPost return false from then on; in the tests the poster appears
			// only once.
			notidyDiscountPostShow();
			ImageView post = new ImageView(this);
			post.setImageBitmap(BitmapFactory.decodeByteArray(mPostData, 0, mPostData.length));
			new AlertDialog.Builder(this).setView(post).setPositiveButton("Close", null).show();
		}
	}

	private static int getBonus(ShopItem item) {
		// Integer percent, rounded down: 1000 at rate 20 gives 200, 125 at rate 10 gives 12, and
		// rate 0 gives no bonus.
		return item.mAmount * item.mDiscountRate / 100;
	}

	private void showBalance() {
		mBalanceView.setText("Coins: " + mPrefs.getInt(KEY_COINS, 0)
				+ "   Crystals: " + mPrefs.getInt(KEY_CRYSTALS, 0));
	}

	private void openMarket(String uri) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
	}

	private void addButton(LinearLayout parent, String text, View.OnClickListener listener) {
		Button button = new Button(this);
		button.setText(text);
		button.setOnClickListener(listener);
		parent.addView(button);
	}
}
