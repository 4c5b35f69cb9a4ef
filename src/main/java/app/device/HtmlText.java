/*
 * Converts HTML to styled text in compact mode, and returns an empty SpannableString for null or
 * empty input.
 */
package app.device;

import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;

public abstract class HtmlText {
    public static Spanned fromHtml(String html) {
        if (html != null && !html.isEmpty()) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT);
        } else {
            return new SpannableString("");
        }
    }
}
