/*
 * Turns a list of CoinItem into RecyclerView tiles and passes a tap on any tile, dimmed or not, to
 * the CoinItemClickListener together with that tile's item. The list is held by reference, so
 * changes to it show only after the adapter is notified.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import tek.games.net.jigsawpuzzle.R;

/**
 * Shop tiles: icon, coin label, price and an optional percent badge. A tile whose item is not
 * available is dimmed but still clickable, so the screen can say why it can't be used.
 */
public class CoinItemAdapter extends RecyclerView.Adapter<CoinItemAdapter.CoinItemViewHolder> {

	private List<CoinItem> items;
	private Context context;
	private CoinItemClickListener listener;

	public CoinItemAdapter(List<CoinItem> items, Context context, CoinItemClickListener listener) {
		this.items = items;
		this.context = context;
		this.listener = listener;
	}

	/**
	 * Only swaps the reference; the caller must notify the adapter so the RecyclerView binds the
	 * new items.
	 */
	public void setItems(List<CoinItem> items) {
		this.items = items;
	}

	@NonNull
	@Override
	public CoinItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(context).inflate(R.layout.item_coin_shop, parent, false);
		return new CoinItemViewHolder(view);
	}

	@Override
	public void onBindViewHolder(@NonNull CoinItemViewHolder holder, int position) {
		final CoinItem item = items.get(position);

		holder.icon.setImageResource(item.getIconRes());
		holder.label.setText(item.getLabel());
		holder.price.setText(item.getPrice());
		// A percent of 20 shows "+20%", and zero or less hides the badge. The else branch is
		// needed because a recycled holder may still show the badge of a tile bound earlier.
		if (item.getPercent() > 0) {
			holder.badge.setText("+" + item.getPercent() + "%");
			holder.badge.setVisibility(View.VISIBLE);
		}
		else holder.badge.setVisibility(View.GONE);

		holder.itemView.setBackgroundResource(item.isPaid() ? R.drawable.bg_coin_item_paid_shop : R.drawable.bg_coin_item_free_shop);
		// Drawn at 40% opacity when unavailable; set on every bind because holders are reused
		// between items.
		holder.itemView.setAlpha(item.isAvailable() ? 1f : 0.4f);
		// A new listener is attached on each bind so that it captures this position's item, not
		// the item bound earlier to the same holder.
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) listener.onCoinItemClick(item);
			}
		});
	}

	@Override
	public int getItemCount() {
		// A null list counts as empty, so the adapter can be created before the items arrive.
		return items == null ? 0 : items.size();
	}

	static class CoinItemViewHolder extends RecyclerView.ViewHolder {

		final ImageView icon;
		final TextView label;
		final TextView price;
		final TextView badge;

		CoinItemViewHolder(View itemView) {
			super(itemView);
			icon = itemView.findViewById(R.id.imgCoinItemIcon);
			label = itemView.findViewById(R.id.txtCoinItemLabel);
			price = itemView.findViewById(R.id.txtCoinItemPrice);
			badge = itemView.findViewById(R.id.txtCoinItemBadge);
		}
	}
}
