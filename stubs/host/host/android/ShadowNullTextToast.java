/*
 * Host stand-in: the phone's Toast.makeText takes a null text (the app's ToastUtils makes its
 * toasts that way and sets the text afterwards); Robolectric's ShadowToast throws on it. This
 * shadow hands such a toast on with an empty text and is otherwise Robolectric's.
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
