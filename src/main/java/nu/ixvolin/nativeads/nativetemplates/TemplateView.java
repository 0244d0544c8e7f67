/*
 * Frame layout that inflates into itself the native-ad template named by its gnt_template_type
 * attribute. It then fills that template's headline, body, call-to-action and icon views from a
 * NativeAd. Styles set on it are only stored.
 */
package nu.ixvolin.nativeads.nativetemplates;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.NativeAd;

import nu.ixvolin.mylibrary.R;
import templates.TemplateStyle;

/**
 * Shows a native ad in the template layout that its gnt_template_type attribute names.
 */
public class TemplateView extends FrameLayout {

    private TemplateStyle styles;

    public TemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TemplateView, 0, 0);
        // Without the attribute, the medium template layout is used.
        int templateType = a.getResourceId(R.styleable.TemplateView_gnt_template_type,
                R.layout.gnt_medium_template_view_new);
        a.recycle();
        // Inflated as children of this view, so setNativeAd finds the template's views under it;
        // every template layout used must carry the primary, body, cta and icon ids.
        LayoutInflater.from(context).inflate(templateType, this);
    }

    public void setStyles(TemplateStyle styles) {
        this.styles = styles;
    }

    /**
     * Puts the ad's headline, body, call to action and icon into the template's views.
     */
    public void setNativeAd(NativeAd nativeAd) {
        ((TextView) findViewById(R.id.primary)).setText(nativeAd.getHeadline());
        ((TextView) findViewById(R.id.body)).setText(nativeAd.getBody());
        ((TextView) findViewById(R.id.cta)).setText(nativeAd.getCallToAction());
        // An ad without an icon clears the icon view.
        NativeAd.Image icon = nativeAd.getIcon();
        ((ImageView) findViewById(R.id.icon)).setImageDrawable(icon == null ? null : icon.getDrawable());
    }
}
