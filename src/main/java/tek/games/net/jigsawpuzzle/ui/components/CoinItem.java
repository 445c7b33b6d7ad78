/*
 * Holds the data for one shop tile. The constructor sets every field except two: availability
 * starts true and can be changed later, and the store details stay null until updateFromSku runs.
 * CoinItemAdapter reads the getters when it binds a tile and hands the whole item back on a tap.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import com.android.billingclient.api.SkuDetails;

/**
 * One shop tile: a coin pack or a free-coins entry. Store pricing replaces the placeholder price
 * once the SKU details arrive.
 */
@SuppressWarnings("deprecation")
public class CoinItem {

	private String productId;
	private String label;
	private int coins;
	private boolean adsFree;
	private int iconRes;
	private int percent;
	private String price;
	private boolean paid;
	/**
	 * Starts true, so a tile is drawn at full strength until the screen marks it otherwise.
	 */
	private boolean available = true;
	private SkuDetails skuDetails;

	public CoinItem(String productId, String label, int coins, boolean adsFree, int iconRes, int percent, String price, boolean paid) {
		this.productId = productId;
		this.label = label;
		this.coins = coins;
		this.adsFree = adsFree;
		this.iconRes = iconRes;
		this.percent = percent;
		this.price = price;
		this.paid = paid;
	}

	public String getProductId() {
		return productId;
	}

	public String getLabel() {
		return label;
	}

	public int getCoins() {
		return coins;
	}

	public boolean isAdsFree() {
		return adsFree;
	}

	public int getIconRes() {
		return iconRes;
	}

	public int getPercent() {
		return percent;
	}

	public String getPrice() {
		return price;
	}

	public boolean isPaid() {
		return paid;
	}

	public boolean isAvailable() {
		return available;
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}

	public SkuDetails getSkuDetails() {
		return skuDetails;
	}

	/**
	 * Takes the store's formatted price and keeps the given label. The title and currency code
	 * are not shown on the tile.
	 */
	public void updateFromSku(String title, String price, String label, String currencyCode, SkuDetails skuDetails) {
		// A null or empty store price keeps the placeholder given to the constructor, while the
		// label is always replaced, even by null.
		if (price != null && price.length() > 0) this.price = price;
		this.label = label;
		this.skuDetails = skuDetails;
	}
}
