/*
 * Supplies an array of image descriptors to a list, giving each row an AppImageView that loads
 * that descriptor's image and reusing old rows when the list hands them back.
 */
package nu.ixvolin.library;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

class AppAdapter extends BaseAdapter {

    private final AppImageInfo[] items;

    /**
     * The array is kept as passed, so its length fixes the row count.
     */
    public AppAdapter(AppImageInfo[] items) {
        this.items = items;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final AppImageView imageView;
        if (convertView != null) {
            // A recycled row is cast back, so the list must only recycle views this adapter
            // created.
            imageView = (AppImageView) convertView;
        } else {
            imageView = new AppImageView(parent.getContext());
        }

        AppImageInfo info = items[position];
        imageView.setImageUrl(info);

        return imageView;
    }
}
