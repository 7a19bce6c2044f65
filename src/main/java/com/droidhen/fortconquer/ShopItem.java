package com.droidhen.fortconquer;

/** One pack of the shop: coins or crystals for a price. */
public class ShopItem {

	final int mAmount;
	final boolean mCrystal;
	private final String mPriceLabel;
	private final String mId;
	/** bonus in percent of the amount, set by the base activity as the shop opens */
	int mDiscountRate = 0;

	public ShopItem(int amount, String priceLabel, boolean crystal, String id) {
		mAmount = amount;
		mPriceLabel = priceLabel;
		mCrystal = crystal;
		mId = id;
	}

	public String getPriceLabel() {
		return mPriceLabel;
	}

	public int getDiscountRate() {
		return mDiscountRate;
	}

	public String getId() {
		return mId;
	}
}
