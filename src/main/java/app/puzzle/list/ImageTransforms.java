/*
 * Returns a new ARGB_8888 bitmap the same size as the source, painted through a clamped
 * BitmapShader as a rounded rectangle with an 8dp corner radius, so the corners outside it stay
 * transparent. A null source gives null; the source bitmap is left untouched.
 */
package app.puzzle.list;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import app.core.AppUtils;

/**
 * The look of a pack thumbnail: the image with rounded corners.
 */
public class ImageTransforms {

	public static Bitmap transform(Context context, Bitmap source) {
		if (source == null) {
			return null;
		}
		Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		float radius = AppUtils.dpToPx(context, 8);
		canvas.drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), radius, radius, paint);
		return output;
	}
}
