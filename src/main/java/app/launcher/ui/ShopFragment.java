/*
 * Builds the donation shop screen. A login, server and amount form is handed to the host through
 * ShopListener, and helper methods fill shop item rows and switch between a WebView and the native
 * scroll view. onCreate reads the theme and derives the colors; onCreateView applies them while
 * finding the views, then signals onShopReady, and the binding methods reuse those colors.
 * ShopWebViewClient shows the web page once it finishes loading and showShopPage switches back,
 * each reporting the change through onShopLoaded. onDetach drops the listener, so any later
 * callbacks are skipped.
 */
package app.launcher.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.renlelio.launcher.R;
import com.renlelio.launcher.SampService;
import com.renlelio.launcher.json.Shop;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ShopFragment extends Fragment implements View.OnClickListener {
   public ShopListener listener;
   public View rootView;
   public Button serverButton;
   public EditText loginInput;
   public EditText donateInput;
   public LayoutInflater inflater;
   public WebView webView;
   public LinearLayout container;
   public ProgressBar progressBar;
   public TextView shopTitle;
   /**
    * Maps each image link to the last ImageView that bindShopCard bound for it; a repeated link
    * replaces the earlier view.
    */
   public Map<String, ImageView> logoImages;
   /**
    * Points to a folder named shop under the app cache directory and is set in onAttach;
    * loadImageDrawable looks for images there.
    */
   public File imageCacheDir;

   public boolean darkTheme;
   public int buttonBackColor;
   public int textColor;
   /**
    * Holds the text color of the opposite theme (white in light mode, black in dark mode) and is
    * used for the pay button, item info and prices.
    */
   public int accentTextColor;

   public interface ShopListener {
      void onPayClick(String login, String server, String amount);
      void onServerButtonClick();
      void onShopLoaded(boolean loaded);
      void onShopReady();
   }


   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // textColor and accentTextColor are already computed in onCreate(), which must run before this.
      rootView = inflater.inflate(R.layout.fragment_shop, container, false);
      this.inflater = inflater;
      this.container = rootView.findViewById(R.id.shop_ll);
      shopTitle = rootView.findViewById(R.id.shop_tv_shop);

      ((TextView)rootView.findViewById(R.id.shop_tv_login)).setTextColor(textColor);
      ((TextView)rootView.findViewById(R.id.shop_tv_server)).setTextColor(textColor);
      ((TextView)rootView.findViewById(R.id.shop_tv_amount)).setTextColor(textColor);
      shopTitle.setTextColor(textColor);

      loginInput = rootView.findViewById(R.id.shop_et_login);
      donateInput = rootView.findViewById(R.id.shop_et_donate);
      serverButton  = rootView.findViewById(R.id.shop_btn_server);
      Button payButton  = rootView.findViewById(R.id.shop_btn_pay);

      ((TextView)rootView.findViewById(R.id.shop_tv_login)).setTextColor(textColor);
      ((TextView)rootView.findViewById(R.id.shop_tv_server)).setTextColor(textColor);
      ((TextView)rootView.findViewById(R.id.shop_tv_amount)).setTextColor(textColor);

      loginInput.setTextColor(textColor);
      donateInput.setTextColor(textColor);
      serverButton.setTextColor(textColor);
      serverButton.setOnClickListener(this);
      payButton.setTextColor(accentTextColor);
      payButton.setOnClickListener(this);
      loginInput.setBackgroundResource(darkTheme ? R.drawable.edittext_back_dark : R.drawable.edittext_back);
      donateInput.setBackgroundResource(darkTheme ? R.drawable.edittext_back_dark : R.drawable.edittext_back);

      serverButton.setBackgroundResource(darkTheme ? R.drawable.edittext_back_dark : R.drawable.edittext_back);

      donateInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
         @Override
         public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
               // Normalizes the typed amount in place when the Done key is pressed; returning
               // false keeps the default Done handling.
               formatPrice(donateInput);
            }
            return false;
         }
      });

      progressBar = rootView.findViewById(R.id.shop_progress_pay);

      if (listener != null) {
         // Called last, after every view field has been assigned, so the host can use those fields
         // from inside this callback.
         listener.onShopReady();
      }

      return rootView;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      if (getArguments() != null) {
         // A missing param1 reads as false, which selects the light theme.
         darkTheme = getArguments().getBoolean("param1");
      }
      logoImages = new HashMap<>();
      buttonBackColor = getResources().getColor(darkTheme ? R.color.colorButtonBackDark : R.color.colorButtonBack);
      textColor = getResources().getColor(darkTheme ? R.color.colorTextWhite : R.color.colorTextBlack);
      accentTextColor = getResources().getColor(!darkTheme ? R.color.colorTextWhite : R.color.colorTextBlack);
   }

   @Override
   public void onAttach(Context context) {
      super.onAttach(context);
      // Assigned before the interface check, so this field is set even when onAttach then throws.
      imageCacheDir = new File(context.getCacheDir(), "shop");
      if (context instanceof ShopListener) {
         listener = (ShopListener) context;
      } else {
         throw new RuntimeException(context.toString() + " must implement OnFragmentServersClickListener");
      }
   }

   @Override
   public void onDetach() {
      super.onDetach();
      listener = null;
      if (webView != null) {
         webView.destroy();
      }
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      if (webView != null) {
         webView.destroy();
      }
   }

   @Override
   public void onClick(View view) {
      switch (view.getId()) {
         // Arrow cases do not fall through, so each button runs only its own branch.
         case R.id.shop_btn_server -> {
            if (listener != null) {
               listener.onServerButtonClick();
            }
         }
         case R.id.shop_btn_pay -> {
            // The login is trimmed, the server is whatever text the server button shows, and the
            // amount goes through formatPrice, which also rewrites the amount field.
            String login = loginInput.getText().toString().trim();
            String server = serverButton.getText().toString();
            String amount = formatPrice(donateInput);
            if (listener != null) {
               listener.onPayClick(login, server, amount);
            }
         }
      }
   }

   public final String formatPrice(EditText editText) {
      // Strips every ruble sign and space, then writes the bare number back with a single sign.
      // Typing "1 000 ₽" returns 1000 and leaves "1000 ₽" in the field; an empty field returns an
      // empty string and shows just " ₽".
      String amount = editText.getText().toString()
         .replace("₽", "")
         .replace(" ", "");
      editText.setText(amount + " ₽");

      return amount;
   }

   /**
    * Returns from the web page to the native shop view and reports false through onShopLoaded.
    * webView must already be set before this is called.
    */
   public final void showShopPage() {
      rootView.findViewById(R.id.shop_scroll).setVisibility(View.VISIBLE);
      webView.setVisibility(View.INVISIBLE);
      webView.stopLoading();
      progressBar.setVisibility(View.INVISIBLE);
      if (listener != null) {
         listener.onShopLoaded(false);
      }
   }

   public final void bindShopCard(ConstraintLayout content, int type, Shop shop) {
      // A type of 0 picks the first set of card ids and any other value the second, so one layout
      // can hold two cards. The card is skipped when either text view is missing.
      TextView nameTextView = content.findViewById(type == 0 ? R.id.item_shop1_tv_top : R.id.item_shop1_tv_top2);
      TextView info1Text = content.findViewById(type == 0 ? R.id.item_shop1_tv_bottom : R.id.item_shop1_tv_bottom2);

      if (nameTextView == null || info1Text == null) {
         return;
      }

      nameTextView.setTextColor(textColor);
      nameTextView.setText(shop.getName());
      info1Text.setTextColor(accentTextColor);
      info1Text.setText(shop.getInfo());

      String img = shop.getImg();

      // An empty link leaves the image view untouched and keeps it out of logoImages.
      if (!img.isEmpty()) {
         ImageView imageView = content.findViewById(type == 0 ? R.id.item_shop1_img : R.id.item_shop1_img2);
         if (imageView == null) {
            return;
         }

         Drawable drawable = loadImageDrawable(img);
         // When no cached file exists, the current image stays in place, but the view is still
         // recorded in logoImages under its link.
         if (drawable != null) {
            imageView.setImageDrawable(drawable);
         }
         logoImages.put(img, imageView);
      }
   }

   public final void bindPriceItem(ConstraintLayout content, int type, Shop shop) {
      // Follows the same type rule as bindShopCard, for rows that show a name and a price.
      TextView nameTextView = content.findViewById(type == 0 ? R.id.item_shop_tv_name : R.id.item_shop_tv_name2);
      TextView priceText = content.findViewById(type == 0 ? R.id.item_shop_tv_price : R.id.item_shop_tv_price2);

      if (nameTextView == null || priceText == null) {
         return;
      }

      nameTextView.setTextColor(textColor);
      nameTextView.setText(shop.getName());
      priceText.setTextColor(accentTextColor);
      // The price gets a space and a ruble sign appended, the same format that formatPrice writes
      // back.
      priceText.setText(shop.getPrice() + " ₽");

   }

   public final Drawable loadImageDrawable(String imageLink) {
      if (imageLink.isEmpty()) return null;

      // Only looks in the local cache and returns null when the link is empty or no file exists;
      // Drawable.createFromPath can also return null for a file it cannot decode.
      File checkImage = new File(imageCacheDir, SampService.toCacheDirName(imageLink));
      if (!checkImage.exists()) {
         return null;
      }

      return Drawable.createFromPath(checkImage.getPath());
   }
}
