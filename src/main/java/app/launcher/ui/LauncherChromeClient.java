/*
 * A WebChromeClient with default behavior, whose constructor ignores its argument.
 */
package app.launcher.ui;

import android.webkit.WebChromeClient;

public class LauncherChromeClient extends WebChromeClient {
    public LauncherChromeClient(ShopFragment shopFragment){
    }
}
