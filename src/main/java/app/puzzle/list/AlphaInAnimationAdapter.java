/*
 * Fades each bound row in by animating the view's alpha from 0 to 1, with the duration and
 * interpolator AnimationAdapter sets.
 */
package app.puzzle.list;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class AlphaInAnimationAdapter extends AnimationAdapter {
	private static final float DEFAULT_ALPHA_FROM = 0f;

	public AlphaInAnimationAdapter(@NonNull RecyclerView.Adapter adapter) {
		super(adapter);
	}

	@NonNull
	@Override
	protected Animator[] getAnimators(@NonNull View view) {
		return new Animator[]{ ObjectAnimator.ofFloat(view, "alpha", DEFAULT_ALPHA_FROM, 1f) };
	}
}
