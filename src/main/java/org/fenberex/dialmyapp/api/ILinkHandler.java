/*
 * Callback that receives a Uri to handle and returns nothing.
 */
package org.fenberex.dialmyapp.api;

import android.net.Uri;

public interface ILinkHandler {

    public void handleLink(Uri uri);
}
