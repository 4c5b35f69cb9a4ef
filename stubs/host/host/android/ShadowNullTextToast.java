/*
 * Host stand-in: Robolectric's Toast, which on a phone also takes a null text in makeText (the
 * app's ToastUtils makes its toasts so and sets the text afterwards); Robolectric's own shadow
 * fails on it, so those toasts were never shown.
 */
package host.android;

import android.content.Context;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@Implements(Toast.class)
public class ShadowNullTextToast extends ShadowToast {
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        return ShadowToast.makeText(context, text == null ? "" : text, duration);
    }
}
