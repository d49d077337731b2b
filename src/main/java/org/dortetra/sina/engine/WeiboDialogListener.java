package org.dortetra.sina.engine;

import android.os.Bundle;

/**
 * Receives a dialog's outcome: a result Bundle, a dialog error, a cancellation, or a Weibo error.
 */
public interface WeiboDialogListener {
    
    /**
     * Called when the dialog completes.
     * 
     * @param values
     *            Bundle parameters returned by the dialog
     */
    public void onComplete(Bundle values);
    
    /**
     * Called when the dialog has an error.
     * 
     * @param e
     *            the returned error 
     */
    public void onError(DialogError e);
    
    /**
     * Called when the dialog is cancelled.
     */
    public void onCancel();
    
    /**
     * Called when a Weibo error occurs.
     */
    public void onWeiboException(WeiboException e);
}
