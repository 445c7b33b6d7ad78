/*
 * Passes creation, binding, counts, view types and ids to the wrapped adapter and adds entrance
 * animations on top. Data observers are registered with both this adapter and the wrapped one, so
 * change notices from the inner adapter reach the RecyclerView directly. lastPosition records the
 * highest position animated so far, which is what the firstOnly check compares against.
 */
package app.puzzle.list;

import android.animation.Animator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Wraps an adapter and plays the animators of getAnimators on each view as it is bound. With
 * firstOnly set, each position animates only the first time it is shown.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class AnimationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private final RecyclerView.Adapter adapter;
	private int duration = 300;
	private Interpolator interpolator = new LinearInterpolator();
	private int lastPosition = -1;
	private boolean isFirstOnly = true;

	public AnimationAdapter(@NonNull RecyclerView.Adapter adapter) {
		this.adapter = adapter;
		// Copies the inner adapter's stable-id setting. This happens in the constructor because
		// RecyclerView.Adapter refuses the change once observers are attached.
		super.setHasStableIds(adapter.hasStableIds());
	}

	@NonNull
	protected abstract Animator[] getAnimators(@NonNull View view);

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		return adapter.onCreateViewHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		adapter.onBindViewHolder(holder, position);
		int adapterPosition = holder.getAdapterPosition();
		// With firstOnly, scrolling down through positions 0 to 5 animates each of them; scrolling
		// back to 2 does not, since 2 is not above 5. With firstOnly off, every bind animates.
		if (!isFirstOnly || adapterPosition > lastPosition) {
			for (Animator anim : getAnimators(holder.itemView)) {
				anim.setInterpolator(interpolator);
				anim.setDuration(duration).start();
			}
			lastPosition = adapterPosition;
		} else {
			// A reused view may keep alpha or scale values an earlier animation left, so views
			// that skip the animation are reset to full size and opacity.
			holder.itemView.setAlpha(1f);
			holder.itemView.setScaleX(1f);
			holder.itemView.setScaleY(1f);
		}
	}

	@Override
	public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
		adapter.onViewRecycled(holder);
		super.onViewRecycled(holder);
	}

	@Override
	public int getItemCount() {
		return adapter.getItemCount();
	}

	@Override
	public int getItemViewType(int position) {
		return adapter.getItemViewType(position);
	}

	@Override
	public long getItemId(int position) {
		return adapter.getItemId(position);
	}

	@Override
	public void registerAdapterDataObserver(@NonNull RecyclerView.AdapterDataObserver observer) {
		super.registerAdapterDataObserver(observer);
		adapter.registerAdapterDataObserver(observer);
	}

	@Override
	public void unregisterAdapterDataObserver(@NonNull RecyclerView.AdapterDataObserver observer) {
		super.unregisterAdapterDataObserver(observer);
		adapter.unregisterAdapterDataObserver(observer);
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setFirstOnly(boolean firstOnly) {
		this.isFirstOnly = firstOnly;
	}
}
