/*
 * Data-binding adapters that turn layout attribute values into view settings. Most adapters first
 * cast the view's context to Controller or BaseController and return silently when it is neither.
 * They then look the key up either in the app config (through Config, at the address the
 * controller builds) or in the controller's jump resources JSONObject. The result is applied as
 * text, color, font, drawable, padding, margins or size. Derived values such as Font objects and
 * pixel arrays are written back into the same resources object under suffixed keys, so later
 * bindings of that key skip conversion. Image adapters keep the pending CacheRequest in the view
 * tag and cancel it before starting a new one.
 */
package com.ralnotor.troposphere.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.databinding.BindingAdapter;

import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.Controller;

import java.util.ArrayList;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public class BindingAdapters {
  /**
   * Holds only static adapters and cannot be instantiated.
   */
  private BindingAdapters() {
  }

  /**
   * With requireAll = false, data binding passes defaults for unset attributes: false for both
   * booleans and null for namedArg.
   */
  @BindingAdapter(value = {"configText", "defaultToGlobal", "hideWhenMissing", "namedArg"}, requireAll = false)
  public static void setConfigText(TextView textView, String key, boolean global, boolean hideWhenMissing, String namedArg) {
    if (!(textView.getContext() instanceof Controller)) {
      return;
    }
    Controller controller = (Controller) textView.getContext();
    // The controller maps the key to a config address. With defaultToGlobal the lookup uses
    // Config.opt, which quietly returns namedArg when the value is missing. Otherwise Config.get
    // raises the config error dialog for a missing address.
    String address = controller.getAddress(key);
    String res = (String) (global ? Config.opt(address, namedArg) : Config.get(address));
    // A missing value hides the view only when hideWhenMissing is set; the text is still set
    // either way, to null when missing.
    if (res == null && hideWhenMissing) {
      textView.setVisibility(View.GONE);
    }
    textView.setText(res);
  }

  /**
   * requireAll is left at its default of true, so both attributes must be present for this adapter
   * to apply.
   */
  @BindingAdapter(value = {"backgroundFromFriendlyName", "hideWhenMissing"})
  public static void setBackgroundFromFriendlyName(View view, String key, boolean hideWhenMissing) {
    if (!(view.getContext() instanceof BaseController)) {
      return;
    }
    BaseController controller = (BaseController) view.getContext();
    // The key names an async state held by the controller, whose value is cast to Drawable. A null
    // state or a null value counts as missing.
    Controller.AsyncState state = controller.getAsyncState(key);
    if (state == null || state.value == null) {
      if (hideWhenMissing) {
        view.setVisibility(View.GONE);
      }
      return;
    }
    // ImageViews receive the drawable as their image content; every other view gets it as its
    // background.
    if (view instanceof ImageView) {
      ((ImageView) view).setImageDrawable((Drawable) state.value());
    } else {
      view.setBackground((Drawable) state.value());
    }

  }

  @BindingAdapter("backgroundColorResource")
  public static void setBackgroundColorFromResource(View view, String key) {
    if (!(view.getContext() instanceof BaseController)) {
      return;
    }
    BaseController controller = (BaseController) view.getContext();
    String color = controller.getJumpResources().searchString(key);
    // A missing or empty color string leaves the current background unchanged.
    if (TextUtils.isEmpty(color)) return;
    view.setBackgroundColor(Utils.string2color(color));
  }

  @BindingAdapter(value = {"backgroundColor", "colorResource"}, requireAll = false)
  public static void setBackgroundColor(View view, String key, String color) {
    if (!(view.getContext() instanceof BaseController)) {
      return;
    }
    // An explicit colorResource string takes priority. Without one, the color comes from the
    // config at the controller's address for key, and Config.getString yields an empty string when
    // that value is absent.
    if (TextUtils.isEmpty(color)) {
      view.setBackgroundColor(Config.getColor(((BaseController) view.getContext()).getAddress(key)));
    } else {
      view.setBackgroundColor(Utils.string2color(color));
    }
  }

  @BindingAdapter("resourceText")
  public static void setResourceText(TextView textView, String key) {
    if (!(textView.getContext() instanceof BaseController)) {
      return;
    }
    BaseController controller = (BaseController) textView.getContext();
    textView.setText(controller.getJumpResources().searchString(key));
  }

  @BindingAdapter("onItemClick")
  public static void setOnItemClickListener(ListView listView, AdapterView.OnItemClickListener listener) {
    // Plain pass-through so that layouts can bind an item-click listener.
    listView.setOnItemClickListener(listener);
  }

  @BindingAdapter("resourceFont")
  public static void setResourceFont(TextView textView, String font) {
    if (!(textView.getContext() instanceof BaseController)) {
      return;
    }
    BaseController controller = (BaseController) textView.getContext();
    JSONObject resources = controller.getJumpResources();
    // The cache key is derived from the font name, e.g. "fonts.title" becomes "fonts_title_Java".
    // The Font built on a miss is stored in the shared resources object, so every view bound to
    // the same font reuses it.
    String cachedFont = font.replace('.', '_') + "_Java";
    Font f = (Font) resources.opt(cachedFont);
    // The font JSON is searched only on a cache miss. If that JSON is missing, the view's font is
    // left unchanged and nothing is cached.
    if (f == null) {
      JSONObject obj = controller.getJumpResources().searchJSONObject(font);
      if (obj == null) {
        return;
      }
      f = new Font(obj);
      resources.put(cachedFont, f);
    }
    f.setFont(textView);
  }

  @BindingAdapter(value = {"configFont", "global"}, requireAll = false)
  public static void setConfigFont(TextView textView, String font, boolean global) {
    if (!(textView.getContext() instanceof BaseController)) {
      return;
    }
    BaseController controller = (BaseController) textView.getContext();
    String address = controller.getAddress(font);
    // A new Font is built on every binding; unlike setResourceFont, nothing is cached.
    JSONObject obj = (JSONObject) (global ? Config.opt(address) : Config.get(address));
    Font f = new Font(obj);
    f.setFont(textView);
  }

  @BindingAdapter("resourcePadding")
  public static void setResourcePadding(View view, String key) {
    if (!(view.getContext() instanceof BaseController)) {
      return;
    }
    BaseController controller = (BaseController) view.getContext();
    JSONObject resources = controller.getJumpResources();
    // The resource must be an array of exactly four dp values; a missing array or any other length
    // leaves the padding unchanged.
    JSONArray array = resources.searchJSONArray(key);
    if (array == null) return;
    if (array.length() != 4) return;
    // For example, key "card.pad" caches its converted pixels under "card_pad_JavaPadding".
    String cachedPadding = key.replace('.', '_') + "_JavaPadding";
    int[] padding = (int[]) resources.opt(cachedPadding);
    if (padding == null) {
      padding = new int[4];
      for (int x = 0; x < 4; x++) {
        padding[x] = Utils.dp2px(array.getInt(x));
      }
      resources.put(cachedPadding, padding);
    }
    // The array is ordered top, right, bottom, left, while setPadding takes left, top, right,
    // bottom, so the indices are reordered. For example, [4, 8, 12, 16] gives left 16, top 4,
    // right 8 and bottom 12, each in dp.
    view.setPadding(padding[3], padding[0], padding[1], padding[2]);
  }

  /**
   * Layouts must use the attribute name exactly as spelled here.
   */
  @BindingAdapter("resouceMargin")
  public static void setResourceMargin(View view, String key) {
    if (!(view.getContext() instanceof BaseController)) {
      return;
    }
    BaseController controller = (BaseController) view.getContext();
    JSONObject resources = controller.getJumpResources();
    JSONArray array = resources.searchJSONArray(key);
    if (array == null) return;
    if (array.length() != 4) return;
    // Only views whose layout params carry margins are changed; those params are mutated in place.
    if (!(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) return;
    ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

    String cachedMargin = key.replace('.', '_') + "_JavaMargin";
    int[] margin = (int[]) resources.opt(cachedMargin);
    if (margin == null) {
      margin = new int[4];
      for (int x = 0; x < 4; x++) {
        margin[x] = Utils.dp2px(array.getInt(x));
      }
      resources.put(cachedMargin, margin);
    }
    // Uses the same top, right, bottom, left array order as the padding adapter, reordered for
    // setMargins.
    margins.setMargins(margin[3], margin[0], margin[1], margin[2]);
  }

  @BindingAdapter("resourceImage")
  public static void setResourceImageUrl(final ImageView imageView, String urlResource) {
    if (!(imageView.getContext() instanceof BaseController)) {
      return;
    }

    BaseController controller = (BaseController) imageView.getContext();
    // The resource is a list of alternatives, resolved against the controller's base location. A
    // null URL leaves the image untouched.
    String url = Utils.getAlternativeResourceUrl((ArrayList<Object>) controller.getJumpResources().search(urlResource), controller.getBaseLocation());
    if (url == null) return;
    // The view tag holds the request started by the previous binding; it is cancelled before the
    // new request replaces it in the tag.
    CacheRequest req = (CacheRequest) imageView.getTag();
    if (req != null) {
      req.cancel();
    }
    req = new CacheRequest(url, new WebCache.AsyncRequestAdapter() {
      @Override
      public void requestFinished(CacheResponse r) {
        imageView.setImageDrawable((Drawable) r.value);
      }
    });
    imageView.setTag(req);
    req.setTag(controller.getTag());
    req.execute();
  }

  @BindingAdapter(value="marginTop")
  public static void setMarginTop(View view, String pixels){
    // Only whole dp strings such as "16dp" are accepted; for example, "16", "16px" and "-4dp"
    // return unchanged. "16dp" parses to 16 and becomes dp2px(16).
    if(!pixels.matches("\\d+dp")){
      return;
    }
    int margin = Integer.parseInt(pixels.substring(0, pixels.length() - 2));
    ViewGroup.LayoutParams lp = view.getLayoutParams();
    if(lp instanceof ViewGroup.MarginLayoutParams){
      ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)lp;
      mlp.topMargin = Utils.dp2px(margin);
      // Setting the params back is what makes the view apply the new margin.
      view.setLayoutParams(mlp);
    }
  }

  @BindingAdapter(value = {"imageUrl", "makeRound"}, requireAll = false)
  public static void setImageUrl(final ImageView imageView, String pathResource, final boolean makeRound) {
    BaseController controller;
    String base = null;
    String tag = null;
    // The old image is cleared right away, so the view stays empty until the new image arrives.
    imageView.setImageDrawable(null);
    // Without a BaseController context, base and tag stay null, and the path is resolved with no
    // base location.
    if (imageView.getContext() instanceof BaseController) {
      controller = (BaseController) imageView.getContext();
      base = controller.getBaseLocation();
      tag = controller.getTag();
    }
    String url = Utils.realUrl(pathResource, base);
    if (url == null) return;
    CacheRequest req = (CacheRequest) imageView.getTag();
    if (req != null) {
      req.cancel();
    }
    req = new CacheRequest(url, new WebCache.AsyncRequestAdapter() {
      @Override
      public void requestFinished(CacheResponse r) {

        Drawable drawable = (Drawable) r.value;
        // Rounding assumes the response drawable is a BitmapDrawable.
        if (makeRound) {
          Bitmap croppedBitmap = cropBitmap(((BitmapDrawable) drawable).getBitmap());
          RoundedBitmapDrawable round = RoundedBitmapDrawableFactory.create(BaseApp.getInstance().getResources(), croppedBitmap);
          // A corner radius of half the square's side draws a circle; for example, a 200-pixel
          // side gives a radius of 100.
          round.setCornerRadius(croppedBitmap.getHeight() >> 1);
          round.setAntiAlias(true);
          drawable = round;
        }

        imageView.setImageDrawable(drawable);
        imageView.setVisibility(View.VISIBLE);

      }
    });
    imageView.setTag(req);
    req.setTag(tag);
    req.execute();
  }

  /**
   * Center-crops the bitmap to a square and returns square input unchanged. For example, with
   * 300x200, cropWidth is 200, the x offset is (300-200)>>1 = 50 and the y offset is 0, giving the
   * middle 200x200.
   */
  private static Bitmap cropBitmap(Bitmap original) {
    if (original.getHeight() == original.getWidth()) {
      return original;
    } else {
      int cropWidth = Math.min(original.getWidth(), original.getHeight());
      return Bitmap.createBitmap(original,
              (original.getWidth() - cropWidth) >> 1,
              (original.getHeight() - cropWidth) >> 1,
              cropWidth,
              cropWidth);
    }
  }

  @BindingAdapter("resourceSize")
  public static void setResourceSize(View view, String key) {
    if (!(view.getContext() instanceof BaseController)) {
      return;
    }
    BaseController controller = (BaseController) view.getContext();
    JSONObject resources = controller.getJumpResources();
    // The size string is "WxH" in dp; for example, "48x32" sets width dp2px(48) and height
    // dp2px(32). A missing string changes nothing.
    String strSize = resources.searchString(key, null);
    if (strSize == null) return;
    ViewGroup.LayoutParams lp = view.getLayoutParams();
    // A view that has no layout params yet gets WRAP_CONTENT params before one dimension is
    // overwritten.
    if (lp == null) {
      lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    String[] size = strSize.split("x");
    lp.width = Utils.dp2px(Integer.parseInt(size[0]));
    lp.height = Utils.dp2px(Integer.parseInt(size[1]));
    view.setLayoutParams(lp);
  }

  @BindingAdapter("resourceHeight")
  public static void setResourceHeight(View view, String key) {
    if (!(view.getContext() instanceof BaseController)) {
      return;
    }
    BaseController controller = (BaseController) view.getContext();
    JSONObject resources = controller.getJumpResources();
    // The -1 default together with the <= 0 check means a missing or non-positive height leaves
    // the layout untouched.
    int size = resources.searchInt(key, -1);
    if (size <= 0) return;
    ViewGroup.LayoutParams lp = view.getLayoutParams();
    if (lp == null) {
      lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    lp.height = Utils.dp2px(size);
    view.setLayoutParams(lp);
  }

  @BindingAdapter("resourceWidth")
  public static void setResourceWidth(View view, String key) {
    if (!(view.getContext() instanceof BaseController)) {
      return;
    }
    BaseController controller = (BaseController) view.getContext();
    JSONObject resources = controller.getJumpResources();
    // Same rule as the height adapter: a missing or non-positive width changes nothing.
    int size = resources.searchInt(key, -1);
    if (size <= 0) return;
    ViewGroup.LayoutParams lp = view.getLayoutParams();
    if (lp == null) {
      lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    lp.width = Utils.dp2px(size);
    view.setLayoutParams(lp);
  }

  @BindingAdapter("configTopMargin")
  public static void setConfigTopMargin(View view, String key) {
    if (!(view.getContext() instanceof Controller)) {
      return;
    }
    Controller controller = (Controller) view.getContext();
    // optSize already returns pixels, so the size is applied without further conversion.
    int size = Config.optSize(controller.getAddress(key), -1);
    if (!(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
      return;
    }
    if (size < 0) return;
    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
    // The other three margins are kept, and the params are mutated in place.
    mlp.setMargins(mlp.leftMargin, size, mlp.rightMargin, mlp.bottomMargin);
  }


  /**
   * Unset attributes arrive as 0, and only positive values replace the current padding. For
   * example, paddingTop=8 replaces only the top with dp2px(8), so 0 can never be bound to clear a
   * side.
   */
  @BindingAdapter(value = {"paddingLeft", "paddingTop", "paddingRight", "paddingBottom"}, requireAll = false)
  public static void dynamicPadding(View v, int left, int top, int right, int bottom) {
    int c_left = v.getPaddingLeft(), c_top = v.getPaddingTop(), c_right = v.getPaddingRight(), c_bottom = v.getPaddingBottom();
    if (left > 0) c_left = Utils.dp2px(left);
    if (top > 0) c_top = Utils.dp2px(top);
    if (right > 0) c_right = Utils.dp2px(right);
    if (bottom > 0) c_bottom = Utils.dp2px(bottom);
    v.setPadding(c_left, c_top, c_right, c_bottom);
  }
}
