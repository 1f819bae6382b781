/*
 * Holds the app's remote configuration as a lazily loaded singleton JSONObject. init fetches the
 * data through WebCache from getInitialUrl. decodeData then checks a fixed header, splits off an
 * RSA signature and an AES IV, decrypts the rest, verifies the signature over the plaintext,
 * parses it and indexes the controllers by class name. Static accessors resolve dotted addresses:
 * get reports a missing key through the error dialog, while opt quietly returns a fallback. The
 * static flags error, dialog and initializing are shared by all calls: during a load, readers get
 * null or their fallback, and showConfigError shows at most one dialog, which offers exit or a
 * forced re-download.
 */
package com.ralnotor.troposphere.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Html;

import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public class Config {
  public static final int PLATFORM_ID = 14;

  private static Config instance = null;

  /**
   * error is set once a config error has been shown and stays set until reset or close.
   */
  private static boolean error = false;
  /**
   * dialog is true while the error dialog is on screen.
   */
  private static boolean dialog = false;
  /**
   * initializing is true while a load runs; it makes get, opt and init() return early.
   */
  private static boolean initializing = false;
  /**
   * Holds the last missing key, which is appended to the dialog message when logging is enabled.
   */
  private static String lastIncorrectKey;
  private JSONObject config;
  /**
   * Maps each controller's class_name to its index in the "controllers" array; it is rebuilt after
   * each successful decode.
   */
  private HashMap<String, Integer> classToControllerPaths = new HashMap<>();

  /**
   * Set by newInstance; without it init loads nothing and showConfigError shows no dialog.
   */
  private TroposphereActivity mActivity;
  static String INITIAL_URL;

  /**
   * In debug builds, the asset defines.json may override the URL. Any failure reading or parsing
   * it is swallowed and the built-in default is used. The result is cached in INITIAL_URL.
   */
  public static String getInitialUrl() {
    if (INITIAL_URL == null) {
      if (Utils.isDebugEnabled()) {
        try {
          byte[] data = Utils.readDataFromStream(BaseApp.getInstance().getAssets().open("defines.json"));
          JSONObject json = new JSONObject(data);
          INITIAL_URL = json.getString("url");
        } catch (Exception e) {
          /* ignore */
        }
      }
    }

    if (INITIAL_URL == null) {
      INITIAL_URL = "https://config.example/app/2.2/config/troposphere";
    }

    return INITIAL_URL;
  }

  protected Config() {}

  /**
   * Creates the singleton on first use and triggers a load whenever config is null, for example
   * after reset().
   */
  private static Config getInstance() {
    if (instance == null) {
      instance = new Config();
    }
    if (instance.config == null) {
      instance.init(false);
    }
    return instance;
  }

  /**
   * Clears the error flag and drops the loaded config so that the next access reloads it. The
   * instance and its activity are kept.
   */
  public static void reset() {
    error = false;
    if (instance != null) {
      instance.config = null;
    }
  }

  /**
   * Binds the activity and resets state; the actual load happens on the next init() or accessor
   * call.
   */
  public static Config newInstance(TroposphereActivity context) {
    if (instance == null) {
      instance = new Config();
    }
    Config.reset();
    instance.mActivity = context;
    return instance;
  }

  public static void init() {
    // Returns at once while a load is running, which stops config reads made during loading from
    // starting another load.
    if (initializing) return;
    getInstance();
  }

  private void init (boolean recache){
    initializing = true;
    try {
      if (mActivity != null) {
        Environment.env.remove("internet_available");
        // recache deletes the cached copy first, so the config URL is fetched again.
        if(recache) {
          WebCache.getInstance().delete(getInitialUrl());
        }
        WebCache.getInstance();
        byte[] data = WebCache.getInstance().get(getInitialUrl()).getData();
        if (!decodeData(data)) {
          // Decoding config data was unsuccessful
          throw new IllegalStateException("Unable to decode config data");
        }
        // initializing is cleared before firstJump, so code run by firstJump can already read the
        // config.
        initializing = false;
        Config.instance.mActivity.firstJump();
      }
    } catch (Exception e) {
      // Clearing the key makes the dialog show only the generic message for load failures.
      lastIncorrectKey = null;
      showConfigError(e);
      TropoLogger.e("config", e, "");
    }
  }

  private boolean decodeData(byte[] data) {
    try {
      // The data must start with a fixed four-byte header, or decoding fails without touching the
      // current config.
      if (data[0] != 0x25 || data[1] != 0x50 || data[2] != 0x44 || data[3] != 0x46) {
        return false;
      }

      RSAPublicKey key = getPublicKey();

      // For example, a 2048-bit key gives a 256-byte signature at offset 27, the IV at bytes 283
      // to 298, and ciphertext from byte 299 to the end.
      int bLen = key.getModulus().bitLength() / 8;

      byte[] signature = new byte[bLen];
      System.arraycopy(data, 27, signature, 0, bLen);

      byte[] iv = new byte[16];
      System.arraycopy(data, 27 + bLen, iv, 0, 16);

      byte[] encData = new byte[data.length - 27 - bLen - 16];
      System.arraycopy(data, 27 + bLen + 16, encData, 0, encData.length);

      byte[] d = decrypt(encData, iv);

      // The signature is verified over the decrypted plaintext, and config is replaced only when
      // it verifies. Any exception, including data too short for the offsets, ends in false.
      if (isSignatureValid(key, d, signature)) {
        String packedConfig = new String(d);
        config = new JSONObject(packedConfig);
        if (Utils.isLoggingEnabled()) {
          TropoLogger.d("config", "%s", config);
        }
        createControllersMap();
        return true;
      }
    } catch (Exception e) {
      TropoLogger.e("config", e, "Unable to decode config");
    }

    return false;
  }

  /**
   * The AES-CBC key is derived from the app's short name, its project version and a fixed suffix.
   */
  private static byte[] decrypt(byte[] data, byte[] iv) throws Exception {
    String secret = Utils.getShortName() + Utils.getProjectVersion() +
                    "CONFIG_KEY_SECRET_PLACEHOLDER";
    SecretKeySpec skeySpec = new SecretKeySpec(encryptKey(secret), "AES");
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
    cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(iv));
    return cipher.doFinal(data);
  }

  /**
   * Keeps the first half of the 64-byte SHA-512 digest, giving a 32-byte AES key. getBytes uses
   * the platform default charset.
   */
  private static byte[] encryptKey(String key) {
    MessageDigest sha = null;
    try {
      sha = MessageDigest.getInstance("SHA-512");
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    if (sha == null)
      return null;

    sha.update(key.getBytes());
    byte[] sk = sha.digest();

    byte[] finalKey = new byte[sk.length / 2];
    System.arraycopy(sk, 0, finalKey, 0, sk.length / 2);

    return finalKey;
  }

  public static String getString(String address) {
    Object val = Config.get(address);
    // A missing or non-string value becomes ""; get has already reported a missing key.
    if (val == null || !(val instanceof String)) {
      val = "";
    }
    return (String) val;
  }

  public static String getURL(String address) {
    Object val = Config.get(address);
    // A missing value gives ""; otherwise the stored value is resolved by
    // Utils.getAlternativeResourceUrl.
    if (val == null) return "";
    return Utils.getAlternativeResourceUrl(val);
  }

  public static int getColor(String address) {
    String val = getString(address);
    return Utils.string2color(val);
  }

  public static int optColor(String address) {
    // Defaults to white.
    return optColor(address, "#ffffff");
  }
  public static int optColor(String address, String defaul){
    // Uses opt, so a missing color never triggers the error dialog.
    return Utils.string2color(Config.opt(address, defaul));
  }


  public static JSONArray getArray(String address) {
    Object val = Config.get(address);
    if (val == null || !(val instanceof JSONArray)) {
      val = null;
    }
    return (JSONArray) val;
  }

  public static JSONObject getJSONObject(String address) {
    Object val = Config.get(address);
    if (val == null || !(val instanceof JSONObject)) {
      val = null;
    }
    return (JSONObject) val;
  }

  public static int getInt(String address) {
    Object val = Config.get(address);
    // A missing or non-Integer value becomes -1, which cannot be told apart from a stored -1.
    if (val == null || (!(val instanceof Integer))) {
      val = -1;
    }
    return (Integer) val;
  }

  public static boolean getBoolean(String address) {
    Object val = Config.get(address);
    if (val == null || (!(val instanceof Boolean))) {
      val = false;
    }
    return (Boolean) val;
  }

  public static int optSize(String address) {
    return optSize(address, 0);
  }

  /**
   * An Integer is treated as dp and a String is parsed by Utils.dpxString2px. A missing value or
   * any other type falls back to defaultSize in dp; for example, 12 gives dp2px(12).
   */
  public static int optSize(String address, int defaultSize) {
    Object val = opt(address);
    if (val == null) {
      return Utils.dp2px(defaultSize);
    } else {
      if (val instanceof Integer) {
        return Utils.dp2px((Integer) val);
      } else if (val instanceof String) {
        return Utils.dpxString2px((String) val);
      } else {
        return Utils.dp2px(defaultSize);
      }
    }
  }


  /**
   * The cast to T is unchecked, so a wrong type surfaces as a ClassCastException at the caller.
   * During a load, null is returned without any report.
   */
  public static <T> T get(String address) {
    if (initializing) {
      return null;
    } else {
      return (T) getInstance().getLocalObject(address);
    }
  }

  private Object getLocalObject(String address) {
    if (config == null) return null;
    Object obj = Utils.getFromMap(address, config);
    if (obj == null) {
      // A missing key records a readable form of the address and shows the error dialog, which
      // appears only once until reset.
      lastIncorrectKey = prepareKey(address);
      Exception ex = new Exception("Unable to find element key in config: " + address);
      showConfigError(ex);
    }
    return obj;
  }

  /**
   * Rewrites controller addresses to start with their class_name. For example,
   * "controllers[3].title.text" splits into "controllers[3]" and ".title.text". If that
   * controller's class_name is "MainController", the result is "MainController.title.text".
   */
  private String prepareKey(String address) {
    Pattern pattern = Pattern.compile("(controllers.*?)(\\..*?)");
    Matcher matcher = pattern.matcher(address);
    if (matcher.matches()) {
      String tmp = (String) opt(matcher.group(1) + ".class_name");
      if (tmp != null) {
        address = tmp + matcher.group(2);
      }
    }
    return address;
  }

  public static <T> T opt(String address) {
    return opt(address, null);
  }

  /**
   * Returns the fallback during a load; otherwise a missing value is never reported.
   */
  public static <T> T opt(String address, T fallback) {
    if (initializing) {
      return fallback;
    } else {
      return (T) getInstance().optLocalObject(address, fallback);
    }
  }

  /**
   * Walks the address one dotted segment at a time, and a segment like "name[i]" indexes an array.
   * For example, "controllers[2].colors.bg" takes object 2 of controllers, then object colors,
   * then value bg. Any lookup exception, or a null final value, returns the fallback.
   */
  private <T> T optLocalObject(String address, T fallback) {
    try {
      String[] axis = address.split("\\.");
      if (config == null) return fallback;

      JSONObject json = config;
      Object value = null;

      Pattern pattern = Pattern.compile("(.*?)\\[(\\d+)\\]");

      for (int i = 0; i < axis.length; i++) {
        String axi = axis[i];
        Matcher matcher = pattern.matcher(axi);
        if (matcher.matches()) {
          String arrayName = matcher.group(1);
          int index = Integer.parseInt(matcher.group(2));

          if (i == axis.length - 1) {
            value = json.getJSONArray(arrayName).get(index);
          } else {
            json = json.getJSONArray(arrayName).getJSONObject(index);
          }
        } else {
          if (i == axis.length - 1) {
            value = json.get(axi);
            break;
          } else {
            json = json.getJSONObject(axi);
          }
        }
      }

      if (value != null) {
        return (T) value;
      } else {
        return fallback;
      }
    } catch (Exception e) {
      /* ignore */
    }
    return fallback;
  }

  /**
   * synchronized so that two callers cannot both pass the flag check and show two dialogs. The
   * finally block clears initializing on every path, so a failed load unblocks readers even when
   * no dialog is shown.
   */
  public synchronized static void showConfigError(final Exception ex) {
    FabricErrorProvider.sendException(ex);
    try {
      if (Config.error || Config.dialog) {
        return;
      }
      final Config s = Config.instance;
      if (s.mActivity == null || s.mActivity.isFinishing()) {
        return;
      }
      Config.error = true;
      Config.dialog = true;
      String messageForDialog = "Application configuration error.";
      if (Utils.isLoggingEnabled() && lastIncorrectKey != null) {
        messageForDialog += "<br>" + lastIncorrectKey;
      }
      final String message = messageForDialog;
      // The dialog is built and shown on the handler's thread, so showConfigError can be called
      // from a loading thread.
      TroposphereActivity.handler.post(new Runnable() {
        @Override
        public void run() {
          final AlertDialog alertDialog = new AlertDialog.Builder(Config.instance.mActivity).create();
          alertDialog.setMessage(Html.fromHtml(message));
          alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Exit", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
              // Exit finishes the activity and drops the singleton, so the next access creates a
              // new instance with no activity.
              alertDialog.dismiss();
              Config.dialog = false;
              Config.instance.mActivity.finish();
              Config.instance = null;
            }
          });

          alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Update Config and Restart", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
              alertDialog.dismiss();
              Config.dialog = false;
              // The reload runs on a new thread because init downloads the data. reset clears
              // error so that a later failure can show the dialog again, and init(true) deletes
              // the cached copy first.
              new Thread() {
                @Override
                public void run() {
                  Config.reset();
                  Config.instance.init(true);
                }
              }.start();
            }
          });

          // The dialog cannot be dismissed without choosing one of its two buttons.
          alertDialog.setCanceledOnTouchOutside(false);
          alertDialog.setCancelable(false);
          alertDialog.show();
        }
      });



    } finally {
      initializing = false;
    }
  }

  public static JSONObject getAsMap() {
    // Triggers a load first if no config is held.
    return getInstance().config;
  }

  public static boolean isInitialized() {
    // True only when an instance exists, no load is running and config has been decoded.
    return instance != null && !initializing && instance.config != null;
  }

  private static boolean isSignatureValid(RSAPublicKey key, byte[] data, byte[] signature) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
    Signature rsa = Signature.getInstance("SHA512withRSA");
    rsa.initVerify(key);
    rsa.update(data);
    return rsa.verify(signature);
  }

  private static RSAPublicKey getPublicKey() throws NoSuchAlgorithmException, InvalidKeySpecException, IOException {
    // The verification key is read from a DER-encoded X.509 asset.
    X509EncodedKeySpec spec = new X509EncodedKeySpec(openAsset("tropo.android.der"));
    KeyFactory kf = KeyFactory.getInstance("RSA");
    return (RSAPublicKey) kf.generatePublic(spec);
  }

  private static byte[] openAsset(String asset) throws IOException {
    return Utils.readDataFromStream(BaseApp.getInstance().getAssets().open(asset));
  }

  private void createControllersMap() {
    classToControllerPaths.clear();
    JSONArray controllers = config.getJSONArray("controllers");
    // Entries that are not objects are skipped, and a duplicate class_name keeps the last index.
    int length = (controllers == null) ? 0 : controllers.length();
    for (int i = 0; i < length; i++) {
      JSONObject controller = controllers.optJSONObject(i);
      if (controller != null) {
        String className = controller.getString("class_name");
        classToControllerPaths.put(className, i);
      }
    }
  }

  public static String getPath(String className, String param) {
    Integer index = getInstance().classToControllerPaths.get(className);
    // For example, a class at index 2 with param "title" gives "controllers[2].title".
    return Utils.format("controllers[%d].%s", index, param);
  }

  /**
   * Replaces the singleton with the given JSON directly. The mock has no activity and no decode
   * step, so its controller map stays empty.
   */
  public static void mock(JSONObject json) {
    Config mock = new Config();
    mock.config = json;
    instance = mock;
  }

  /**
   * Drops the singleton and clears the error and initializing flags, so the next access starts
   * from a new instance.
   */
  public static void close() {
    error = false;
    instance = null;
    Config.initializing = false;
  }

  public static boolean isError() {
    return error;
  }
}
