/*
 * Plugs payment, analytics and a weekend discount into the inherited game activity. onCreate
 * configures a GamePayImpl with app, version and channel data and builds the six shop items.
 * onBuyClicked turns an item into a charge request and parks the item on RetHandle, whose result
 * message later credits the purchase and shows a toast. Weekend checks drive the discount rate,
 * the post image loaded by readPost and whether the discount post is offered. UMGameAgent is
 * initialised in onCreate and told of each resume and pause.
 */
package com.mellario.david.fortconquer;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.droidhen.fortconquer.FortConquerActivity;
import com.droidhen.fortconquer.ShopItem;
import com.umeng.analytics.game.UMGameAgent;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

public class GameActivity extends FortConquerActivity {

	public final static String SHOW_DISCOUNT_PIC_TIME = "discount.showTime";

/**
 * Set once the post image has been handed to setPostData, so readPost reads the asset only until
 * one load succeeds.
 */
private boolean bPostRead = false;
/**
 * Set by notidyDiscountPostShow and never cleared, so the discount post is offered at most once
 * per activity instance.
 */
private boolean bPostShowed = false;

	
	static {
		// Runs when the class loads, before any instance exists, and assigns the inherited static
		// field.
		PACKAGE_NAME = "com.renlalia.fortconquer";
	}

	/**
	 * Returns the manifest versionCode, or -1 when the package manager cannot find this package.
	 */
	private int getVersion(Context c) {
		PackageInfo pinfo = null;
		try {
			pinfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return -1;
		}
		return pinfo.versionCode;
	}
	
	/**
	 * Returns an empty string when neither the UMENG_CHANNEL meta-data nor the channel asset
	 * yields a value.
	 */
	private static String getChannelId(Context c) {
		PackageManager pm = c.getPackageManager();
		String channelId = "";

		try {
			ApplicationInfo appInfo = pm.getApplicationInfo(c.getPackageName(),
					PackageManager.GET_META_DATA);
			if (null != appInfo && null != appInfo.metaData) {
				channelId = appInfo.metaData.getString("UMENG_CHANNEL");
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// a non-empty "channel" asset overrides the manifest channel
		try (InputStream is = c.getAssets().open("channel")) {
			// available() serves as the size of the whole asset; an empty file leaves the manifest
			// value in place.
			if (0 != is.available()) {
				byte[] buf = new byte[is.available()];
				is.read(buf);
				channelId = new String(buf, "utf-8");
			}
		} catch (IOException e) {

		}

		return channelId;
	}
	
	private String getOrderId(Context c) {
		StringBuilder sb = new StringBuilder();
		// Order ids differ only by the current time in milliseconds.
		sb.append("qqconquer_").append(System.currentTimeMillis());
		return sb.toString();
	}
	
	private String getOrderInfo(Context c) {
		return "需要支付N.NN元。";
	}

	

private ShopItem[] mItems;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// The handler must exist before GamePayImpl, which receives it to report payment results.
		mRetH = new RetHandle();
	    mGp = new GamePayImpl(this, mRetH);
	
		
	    mGp.setAppId("YOUR_APP_ID");
        mGp.setAppName("魔兽争霸");
        mGp.setAppVersion(getVersion(this));
        mGp.setChannelId(getChannelId(this));

        mGp.setMerchantId("YOUR_MERCHANT_ID");
        mGp.setMerchantPasswd("YOUR_MERCHANT_PASSWORD");
		
	    mItems = new ShopItem[SHOP_ITEM_NUMBER];
	    
	    mItems[0] = new ShopItem(1000, "\u00A5 4.00", false, "1");
	    mItems[1] = new ShopItem(2500, "\u00A5 6.00", false, "2");
	    mItems[2] = new ShopItem(8000, "\u00A5 10.00", false, "3");
	    
	    mItems[3] = new ShopItem(50, "\u00A5 4.00", true, "4");
	    mItems[4] = new ShopItem(125, "\u00A5 6.00", true, "5");
	    mItems[5] = new ShopItem(300, "\u00A5 10.00", true, "6");
	    
	    UMGameAgent.setDebugMode(false);  
        UMGameAgent.init(this);  
	}
	@Override
	protected void onResume() {
	    super.onResume();  
	    UMGameAgent.onResume(this);  
	}
	@Override
	protected void onPause() {
	    super.onPause();    
	    UMGameAgent.onPause(this);  
	}
	
	@Override
	public void openRateScreen() {
	    super.openRateScreen();
	}
	
	@Override
	protected void initPurchase() {
		// On weekdays the post image is not preloaded here.
		if (isInDiscountTime()) {
			readPost();
		}
	}


	public void readPost() {
		if (!bPostRead) {
			try (InputStream in = getResources().getAssets().open("gfx/post.png")) {
				
				int length = in.available();
				byte[] data = new byte[length];
				in.read(data);
				bPostRead = true;
				
				setPostData(data);
			} catch (Exception e) {
				// Cleared on failure so a later call retries the read.
				bPostRead = false;
				e.printStackTrace();
			}
		}
	}
	
	
	@Override
	public void checkPurchaseSupportted() {
	}
	
	@Override
	public ShopItem[] getShopItems() {

		return mItems;
	}
	
	@Override
	public boolean isInDiscountTime() {
		Calendar cal = Calendar.getInstance();
		// Uses the device's default calendar and time zone, so Saturday and Sunday are local days.
		int week = cal.get(Calendar.DAY_OF_WEEK);
		if (week == Calendar.SUNDAY ||
				week == Calendar.SATURDAY) {
			return true;
		}
		return false;
	}
	
	@Override
	public void notidyDiscountPostShow() {
		readPost();
		bPostShowed = true;
	}

	@Override
	public boolean shouldShowDiscountPost() {
		return isInDiscountTime() && !bPostShowed;
	}
	
	@Override
	public void openMoreGameScreen() {
	    super.openMoreGameScreen();
	}
	@Override
	public void openMoreGameInterval() {
	    super.openMoreGameInterval();    
	}
/**
 * Holds the item of the charge in flight so the result message can credit it.
 */
private class RetHandle extends Handler {

		private int type;
		private ShopItem mShopItem = null;

		public RetHandle() {
		}

		@Override
		public void dispatchMessage(Message msg) {
			// what == 1 means the payment succeeded
			if (msg.what == 1) {
				if (type == 0) {
					storeBuyCoin(mShopItem);
					Toast.makeText(GameActivity.this, "支付成功！", Toast.LENGTH_LONG).show();
				} 
			} else {
				Toast.makeText(GameActivity.this, "支付失败！", Toast.LENGTH_LONG).show();
			}
			// Cleared after every result, success or failure, so the same item is not credited by
			// a later message.
			mShopItem = null;
		}
	}

	private GamePayImpl mGp;
	private RetHandle mRetH;

	@Override
	public void onBuyClicked(ShopItem item) {
		// price label is "¥ X.XX"; the amount is charged in fen
		int amount = (int) Float.parseFloat(item.getPriceLabel().substring(2)) * 100;
		mGp.setPrice(amount);
		mGp.setOrderId(getOrderId(this));
		mGp.setOrderInfo(getOrderInfo(this));
		// discounted items use pay points prefixed with "1"
		if (item.getDiscountRate() > 0 ) {
			// For item id "4" with a positive discount rate, the pay point is "14".
			mGp.setPayPoint("1" + item.getId());
		} else {
			mGp.setPayPoint(item.getId());
		}
		
		mGp.setUseAppUI(true);
		// The item is recorded only when charge() returns true.
		if (mGp.charge()) {
			mRetH.mShopItem = item;
			mRetH.type  = 0;		
		}
	}

	@Override
	public int getDiscountRate() {
		// The rate is 20 on Saturday and Sunday and 0 on other days.
		return isInDiscountTime() ? 20:0;
	}
}
