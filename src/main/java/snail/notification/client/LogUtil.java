/*
 * Returns a class's simple name, e.g. NotificationService, as a log tag.
 */
package snail.notification.client;

public class LogUtil {
    /** The log tag of a class: its simple name. */
    public static String makeLogTag(Class<?> cls) {
        return cls.getSimpleName();
    }
}
