/*
 * Checks under Robolectric that the agreement dialog shows the message it was given and that
 * agreeing stores a flag which the static isAlreadyAgree reads back. It also checks that the
 * two-argument constructor's cancel button finishes the host activity. With the third constructor
 * argument true, cancel only dismisses the dialog and uses the platform cancel label.
 */
package nu.ixvolin.mylibrary.view;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import nu.ixvolin.mylibrary.R;

@RunWith(RobolectricTestRunner.class)
public class UniversalAgreementDialogTest {

    /**
     * A real AppCompatActivity driven through create, start and resume; JUnit makes a fresh test
     * instance per method, so each test gets its own unfinished host.
     */
    private final Activity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    private final int text = nu.normedor.control.R.string.overlay_permission_message;

    @Test
    public void agreeIsStored() {
        // Proves nothing was stored beforehand, so the later true can only come from the btnAgree
        // click.
        assertFalse(UniversalAgreementDialog.isAlreadyAgree(host));
        UniversalAgreementDialog dialog = new UniversalAgreementDialog(host, text);
        dialog.show();
        assertEquals(host.getString(text), ((TextView) dialog.findViewById(R.id.tvAccDetail)).getText().toString());
        dialog.findViewById(R.id.btnAgree).performClick();
        assertTrue(dialog.isAgree);
        assertFalse(dialog.isShowing());
        assertTrue(UniversalAgreementDialog.isAlreadyAgree(host));
        // A null context must answer false rather than throw.
        assertFalse(UniversalAgreementDialog.isAlreadyAgree(null));
    }

    @Test
    public void cancelClosesTheAppUnlessItMayCancel() {
        UniversalAgreementDialog strict = new UniversalAgreementDialog(host, text);
        strict.show();
        strict.findViewById(R.id.btnCancel).performClick();
        // The strict dialog ends the whole host activity, not just itself.
        assertTrue(host.isFinishing());

        // A second activity is needed because host is already finishing after the strict cancel.
        Activity other = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        UniversalAgreementDialog lenient = new UniversalAgreementDialog(other, text, true);
        lenient.show();
        assertEquals(other.getString(android.R.string.cancel), ((TextView) lenient.findViewById(R.id.btnCancel)).getText().toString());
        lenient.findViewById(R.id.btnCancel).performClick();
        assertFalse(lenient.isShowing());
        assertFalse(other.isFinishing());
        // Cancelling the lenient dialog stores no agreement.
        assertFalse(UniversalAgreementDialog.isAlreadyAgree(other));
    }
}
