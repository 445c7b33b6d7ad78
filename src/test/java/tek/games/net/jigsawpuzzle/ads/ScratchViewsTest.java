package tek.games.net.jigsawpuzzle.ads;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.github.lzyzsd.circleprogress.ArcProgress;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.wang.avi.AVLoadingIndicatorView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScratchViewsTest {
    @Test
    public void draw() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(a);
        root.setBackgroundColor(Color.DKGRAY);
        ArcProgress arc = new ArcProgress(a);
        arc.setProgress(60);
        root.addView(arc, new LinearLayout.LayoutParams(200, 200));
        AVLoadingIndicatorView avi = new AVLoadingIndicatorView(a);
        avi.show();
        root.addView(avi, new LinearLayout.LayoutParams(150, 60));
        AdView ad = new AdView(a);
        ad.setAdSize(AdSize.BANNER);
        ad.setAdUnitId("x");
        ad.loadAd(new AdRequest.Builder().build());
        root.addView(ad, new LinearLayout.LayoutParams(-2, -2));
        a.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();
        View v = a.getWindow().getDecorView();
        v.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 800, 300);
        Bitmap b = Bitmap.createBitmap(800, 300, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("/tmp/stubs_views.png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    }
}
