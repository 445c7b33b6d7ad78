package tek.games.net.jigsawpuzzle.data;
import static org.robolectric.Shadows.shadowOf;
import android.app.Activity;
import android.os.Looper;
import android.widget.ImageView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
@RunWith(RobolectricTestRunner.class)
public class ScratchGlideTest {
  @Test public void t() throws Exception {
    ShadowLog.stream = System.out;
    Activity a = Robolectric.buildActivity(Activity.class).setup().get();
    ImageView v = new ImageView(a); a.setContentView(v);
    Glide.with(a).load(System.getProperty("u")).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL).listener(new com.bumptech.glide.request.RequestListener<String, android.graphics.Bitmap>() { public boolean onException(Exception e, String m, com.bumptech.glide.request.target.Target<android.graphics.Bitmap> t, boolean f) { System.out.println("EXC " + e); if (e != null) e.printStackTrace(System.out); return false; } public boolean onResourceReady(android.graphics.Bitmap r, String m, com.bumptech.glide.request.target.Target<android.graphics.Bitmap> t, boolean c, boolean f) { System.out.println("READY " + r); return false; } }).into(v);
    for (int i = 0; i < 50 && v.getDrawable() == null; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
    System.out.println("DRAWABLE " + v.getDrawable());
  }
}
