/*
 * A list row that inflates an image layout into itself and loads a remote image into it through
 * Glide. setImageUrl sizes the request from the display: the width is the screen width and the
 * height is the longer screen side, raised to the item's width limit when that limit is larger. On
 * a successful load, a listener sets the foreground view to the drawable's intrinsic size, then
 * returns false so Glide still shows the image. The constructor inflates the layout before any
 * setImageUrl call, because both later steps look up child views by id.
 */
package nu.ixvolin.library;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import nu.normedor.control.R;

public class AppImageView extends RelativeLayout {

    public AppImageView(final Context context) {
        super(context);

        inflateLayout();
        setupViews();
    }

    private void setupViews() {
    }

    /**
     * Returns the longer display side, but never less than defaultMaxSize; on a 1080x2340 screen a
     * limit of 3000 gives 3000 and a limit of 800 gives 2340. Without a window manager it returns
     * 500 whatever the argument.
     */
    private int getMaxSize(int defaultMaxSize) {

        final WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            final Display display = wm.getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);
            int maxSize = Math.max(point.x, point.y);
            return maxSize < defaultMaxSize ? defaultMaxSize : maxSize;
        }
        return 500;
    }

    private void inflateLayout() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (layoutInflater != null) {
            // Passing this as the root attaches the layout to the view itself, so findViewById on
            // this view finds imageView and vForeground.
            layoutInflater.inflate(R.layout.listview_item_image, this);
        }
    }

    /**
     * Returns the default display's width in pixels, or 500 when no window manager is available.
     */
    private int getScreenWidth() {
        final WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            final Display display = wm.getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);
            return point.x;
        }
        return 500;
    }

    public void setImageUrl(final AppImageInfo info) {
        int maxSize = getMaxSize(info.maxWidth);

        // The override fixes the decoded size at screen width by maxSize, and fitCenter scales the
        // image inside that box while keeping its aspect ratio. The loading drawable serves as
        // both placeholder and error image, and RESOURCE caches the transformed result on disk.
        final RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .placeholder(R.drawable.loading)
                .error(R.drawable.loading)
                .override(getScreenWidth(), maxSize)
                .fitCenter();

        Glide.with(this.getContext())
                .load(info.url)
                .apply(options)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return updateForegroundSize(resource, model, target, dataSource, isFirstResource);
                    }

                    // Writes the foreground's layout width and height as the drawable's intrinsic
                    // pixels and leaves them unchanged for a null drawable.
                    public boolean updateForegroundSize(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        if (resource == null) return false;

                        View foreground = findViewById(R.id.vForeground);
                        foreground.getLayoutParams().width = resource.getIntrinsicWidth();
                        foreground.getLayoutParams().height = resource.getIntrinsicHeight();
                        return false;
                    }
                })
                .into((ImageView) findViewById(R.id.imageView));
    }
}
