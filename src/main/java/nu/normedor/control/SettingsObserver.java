/*
 * Forwards content change notifications to one optional ChangeListener. setListener replaces any
 * earlier listener, and with none set a change is dropped. Self notifications follow the
 * ContentObserver default.
 */
package nu.normedor.control;

import android.database.ContentObserver;
import android.os.Handler;

class SettingsObserver extends ContentObserver {

    public SettingsObserver(Handler handler) {
        super(handler);
    }

    private ChangeListener listener;

    public void setListener(final ChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean deliverSelfNotifications() {
        return super.deliverSelfNotifications();
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        if (listener != null) {
            listener.onChanged();
        }
    }

    public interface ChangeListener {
        void onChanged();
    }
}
