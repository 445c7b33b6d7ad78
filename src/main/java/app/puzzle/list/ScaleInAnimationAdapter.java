/*
 * Wraps another adapter, and through getAnimators it supplies two animators that grow a view from
 * the given scale to full size on both axes; with 0.96 a cell starts 4% smaller.
 */
package app.puzzle.list;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

@SuppressWarnings("NonEmptyMethod")
public class ScaleInAnimationAdapter extends AnimationAdapter {
	private final float scale;

	public ScaleInAnimationAdapter(@NonNull RecyclerView.Adapter adapter, final float scale) {
		super(adapter);
		this.scale = scale;
	}

	@NonNull
	@Override
	protected Animator[] getAnimators(@NonNull View view) {
		ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", scale, 1f);
		ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", scale, 1f);
		return new ObjectAnimator[]{ scaleX, scaleY };
	}
}
