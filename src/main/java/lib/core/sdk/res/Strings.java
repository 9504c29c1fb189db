package lib.core.sdk.res;

import br.wyden.mobile.R;

/**
 * Ids of the strings of the message notifications.
 */
public final class Strings {

    private Strings() {
    }

    public static final int notification_text_unread_messages = R.string.notification_text_unread_messages;
    public static final int notification_text_content = R.string.notification_text_content;
}
