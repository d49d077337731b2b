/*
 * Checked exception that only carries a message; it adds no fields or behaviour of its own.
 */
package org.dortetra.sina.engine;

/** An error of a dialog, handed to WeiboDialogListener.onError. */
public class DialogError extends Exception {
    public DialogError(String message) {
        super(message);
    }
}
