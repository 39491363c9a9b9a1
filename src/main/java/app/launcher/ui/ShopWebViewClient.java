/*
 * Switches the shop between its web page and its native view by reading and changing the
 * ShopFragment's fields directly.
 */
package app.launcher.ui;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renlelio.launcher.R;

public class ShopWebViewClient extends WebViewClient {
   public final ShopFragment shopFragment;

   public ShopWebViewClient(ShopFragment shopFragment) {
      this.shopFragment = shopFragment;
   }

   @Override
   public void onPageFinished(WebView view, String url) {
      // When a page finishes loading, hides the native scroll view and the progress bar, shows the
      // WebView and reports true through onShopLoaded.
      shopFragment.rootView.findViewById(R.id.shop_scroll).setVisibility(View.INVISIBLE);
      shopFragment.webView.setVisibility(View.VISIBLE);
      shopFragment.progressBar.setVisibility(View.INVISIBLE);
      if (shopFragment.listener != null) {
         shopFragment.listener.onShopLoaded(true);
      }
      super.onPageFinished(view, url);
   }

   @Override
   public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // A URL containing the launcher-site host is not loaded and the fragment returns to its
      // native page; any other URL loads in the WebView.
      if (url.contains("//launcher-site.example")) {
         shopFragment.showShopPage();
         return true;
      }

      return false;
   }
}
