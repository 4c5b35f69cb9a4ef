/*
 * Holds a printf-style message whose text is built on the first getMessage call and then cached.
 * The text can carry a chained cause message and comes with an enabled flag.
 */
package app.message;

public final class FormattedMessage {
    private final boolean enabled;
    final String format;
    final Object[] args;
    final FormattedMessage cause;
    String cachedMessage;

    public FormattedMessage(FormattedMessage cause, String format, Object... params) {
        this.enabled = false;
        this.format = format;
        this.args = params;
        this.cause = cause;
        // With no arguments the format is used verbatim, so a '%' in it is never interpreted.
        if (params.length == 0) {
            this.cachedMessage = format;
        }
    }

    public FormattedMessage(boolean enabled, String format, Object... params) {
        this.enabled = enabled;
        this.format = format;
        this.args = params;
        this.cause = null;
        if (params.length == 0) {
            this.cachedMessage = format;
        }
    }

    public String getMessage() {
        String result = this.cachedMessage;
        // Example: format "id=%d", args {7} and cause text "timeout" give "id=7; timeout". The
        // cause is appended only on this formatting path.
        if (result == null && this.format != null && this.args != null && this.args.length > 0) {
            result = String.format(this.format, this.args);
            if (this.cause != null) {
                result = result + "; " + this.cause.getMessage();
            }

            this.cachedMessage = result;
        }
        return result;
    }

    public boolean isEnabled() {
        return this.enabled;
    }
}
