/*
 * Receives the shop item whose tile was tapped, including dimmed tiles.
 */
package tek.games.net.jigsawpuzzle.ui.components;

public interface CoinItemClickListener {

	void onCoinItemClick(CoinItem item);
}
