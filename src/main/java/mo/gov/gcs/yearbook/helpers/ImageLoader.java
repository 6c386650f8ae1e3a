/*
 * Shows images in ImageView widgets through the xUtils image manager, using one shared instance
 * reached by client(). setup must run first, because it stores the application context and the
 * ImageManager that load uses. load turns a path into a URL through AppContext and builds fixed
 * display options. It then gives the view, URL and options to ImageManager.bind.
 */
package mo.gov.gcs.yearbook.helpers;

import android.content.Context;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.WeakReference;

import mo.gov.gcs.yearbook.AppContext;
import mo.gov.gcs.yearbook.R;
import mo.gov.gcs.yearbook.utils.LFS;

import org.xutils.ImageManager;
import org.xutils.common.Callback;
import org.xutils.common.util.DensityUtil;
import org.xutils.image.ImageOptions;
import org.xutils.x;

public class ImageLoader {

  private Context _ctx;
  /**
   * Created eagerly as the single instance; the private constructor keeps other code from making
   * more.
   */
  private static ImageLoader _instance = new ImageLoader();
  private ImageManager _bmu;

  private ImageLoader() {

  }

  public static ImageLoader client() {
    return _instance;
  }

  private Context getContext() {
    return _ctx;
  }

  private ImageManager getUtils() {
    return _bmu;
  }

  public void setup(Context ctx) {
    // Keeps the application context rather than the caller's, so this long-lived singleton does
    // not hold a short-lived Activity.
    _ctx = ctx.getApplicationContext();
    _bmu = x.image();
  }

  public void load(final WeakReference<ImageView> iv, String imagePath) {
    String url = AppContext.getImageURI(imagePath);

    if(iv == null) return ;
    ImageView img = iv.get();

    File imgFile = LFS.fileWithName(_ctx, imagePath);
    ImageCallBack ib = new ImageCallBack(imgFile);

    // Each image is drawn 120 dp square and center-cropped, with 5 dp rounded corners.
    // book_default shows while the image loads and again if loading fails.
    ImageOptions io = new ImageOptions.Builder()
      .setSize(DensityUtil.dip2px(120), DensityUtil.dip2px(120))
      .setRadius(DensityUtil.dip2px(5))
      .setCrop(true)
      .setImageScaleType(ImageView.ScaleType.CENTER_CROP)
      .setLoadingDrawableId(R.drawable.book_default)
      .setFailureDrawableId(R.drawable.book_default) // loading image failure
      .setIgnoreGif(false).build();

    getUtils().bind(img, url, io);
  }

  private class ImageCallBack implements Callback.CommonCallback<File> {

    private File _local;

    public ImageCallBack(File local) { _local = local; }

    @Override
    public void onSuccess(File result) {
    }

    @Override
    public void onError(Throwable ex, boolean isOnCallback) {

    }

    @Override
    public void onCancelled(Callback.CancelledException cex) {

    }

    @Override
    public void onFinished() {

    }
  }
}
