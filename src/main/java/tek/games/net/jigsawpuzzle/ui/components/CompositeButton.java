/*
 * Builds a horizontal, centred row in code from an icon view and a white label. The row itself is
 * clickable and focusable, so it acts as the button. Every constructor runs setupViews. The icon
 * is hidden whenever it has no drawable, so a button with only text takes no room for an icon.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A button made of an icon and a label. The XML attributes android:src and android:text set them.
 */
public class CompositeButton extends LinearLayout {

    private ImageView iconView;
    private TextView textView;

    public CompositeButton(Context context) {
        super(context);
        setupViews(context, null);
    }

    public CompositeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews(context, attrs);
    }

    private void setupViews(Context context, AttributeSet attrs) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setClickable(true);
        setFocusable(true);
        // 24dp converted to pixels for this device; at a density of 3 this is 72px, and a quarter
        // of it (18px) pads each side of the label.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        iconView = new ImageView(context);
        addView(iconView, new LayoutParams(size, size));
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        textView.setPadding(size / 4, 0, size / 4, 0);
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        if (attrs != null) {
            // The indices used by getDrawable and getText follow the order of this array: 0 is src
            // and 1 is text.
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.src, android.R.attr.text});
            Drawable icon = a.getDrawable(0);
            CharSequence text = a.getText(1);
            // The TypedArray goes back to its pool here, which is why both values are read before
            // this line.
            a.recycle();
            iconView.setImageDrawable(icon);
            textView.setText(text);
        }
        // Covers the constructor without attributes and XML that sets no src: either way the icon
        // takes no space.
        iconView.setVisibility(iconView.getDrawable() == null ? GONE : VISIBLE);
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public void setText(int resId) {
        textView.setText(resId);
    }

    public void setIcon(int resId) {
        // A resource id of zero or less clears and hides the icon, so the label is centred on its
        // own.
        if (resId > 0) {
            iconView.setImageResource(resId);
            iconView.setVisibility(VISIBLE);
        } else {
            iconView.setImageDrawable(null);
            iconView.setVisibility(GONE);
        }
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }
}
