/*
 * Routes URLs for the activity using rules from the url_filter.filter_list config, and opens URLs
 * outside the app. filterUrl reduces a URL to its path form and returns os_browser or internal for
 * the last matching rule, or null when none matches. handleExternalUrl sends one special intent
 * URL to the app's notification settings, writes cached PDFs to a local file served through
 * FileProvider, and otherwise calls openExternalUrl, which starts a VIEW intent and shows an error
 * dialog when that fails.
 */
package com.ralnotor.troposphere.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.WebCache;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Objects;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public class UrlFilter {

    public static final String JUMP_OS_BROWSER = "os_browser";
    /**
     * Callers only ever receive os_browser or internal, because app_browser is folded into
     * os_browser.
     */
    private static final String JUMP_APP_BROWSER = "app_browser";
    private static final String JUMP_INTERNAL = "internal";

    private final JSONArray filterList;
    private TroposphereActivity mActivity;

    public UrlFilter(TroposphereActivity activity) {
        mActivity = activity;
        filterList = Config.getArray("url_filter.filter_list");
    }

    public String filterUrl(String url) {
        // Fragment and query are removed before matching, so a URL ending in "doc.pdf?x=1#p" can
        // match a suffix rule of ".pdf".
        String fullUrl = Utils.unifyPath(Utils.removeParams(Utils.removeFragment(url)));
        String jump = null;

        // With no list, no rule applies and null is returned.
        if (filterList != null) {
            // No break: every rule is tested and the last match sets the result.
            for (JSONObject filterEntry : filterList.toJSONList()) {

                // Keys in one match object are ANDed; unknown keys leave m unchanged, and an empty
                // match object matches every URL.
                boolean m = true;      // all keys in match object must match
                JSONObject match = filterEntry.getJSONObject("match");
                for (String matchMode : match.keySet()) {
                    String matchUrl = Utils.unifyPath((String) match.get(matchMode));

                    switch (matchMode) {
                        case "suffix":
                            m &= fullUrl.endsWith(matchUrl);
                            break;
                        case "prefix":
                            m &= fullUrl.startsWith(matchUrl);
                            break;
                        case "exact":
                            m &= fullUrl.equals(matchUrl);
                            break;
                    }
                }

                if (m) {
                    String handler = filterEntry.optString("handler", null);

                    // A handler string takes precedence over the external flag; any handler other
                    // than the two browser names means internal.
                    if (handler != null) {
                        switch (handler) {
                            case JUMP_APP_BROWSER:
                            case JUMP_OS_BROWSER:
                                jump = JUMP_OS_BROWSER;
                                break;
                            default:
                                jump = JUMP_INTERNAL;
                        }
                    } else if (filterEntry.getBoolean("external")) {
                        jump = JUMP_OS_BROWSER;
                    } else {
                        jump = JUMP_INTERNAL;
                    }
                }

            }
        }

        return jump;
    }

    public void handleExternalUrl(String externalUrl) {
        // Compared against the raw URL, so the settings link must match exactly.
        if (Objects.equals(externalUrl, "intent://push_notifications_settings")) {
            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, mActivity.getPackageName());
            mActivity.startActivity(intent);
        } else if (isPdfUrl(externalUrl)){
            copyPdfToFile(externalUrl);
        } else {
            openExternalUrl(externalUrl);
        }
    }

    private boolean isPdfUrl(String url){
        return url.toLowerCase().endsWith(".pdf");
    }

    private void copyPdfToFile(final String url) {
        // Created on the calling thread but bound to the main looper, so openExternalUrl, which
        // may show a dialog, runs on the main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                // Only bytes already in WebCache are used; with none, or on any failure while
                // writing, the original URL is opened instead.
                byte[] fileData = WebCache.getInstance().getCachedData(url);
                if (fileData != null && fileData.length > 0){
                    try {
                        Uri output = copyPdfToFile(fileData);
                        handler.post(() -> openExternalUrl(output.toString()));
                        return;
                    } catch (Exception ignore){}
                } 
                handler.post(() -> openExternalUrl(url));
            }
        }.start();
    }

    private Uri copyPdfToFile(byte[] bytes) throws Exception {
        File documentDir = IOUtil.getDocumentDir(mActivity, null);
        // Fixed name, so each PDF overwrites the previous one.
        File outputFile = new File(documentDir, "file.pdf");
        FileOutputStream output = new FileOutputStream(outputFile);
        output.write(bytes);
        output.close();
        // The authority must match a FileProvider declared for the package name plus
        // ".fileprovider".
        return FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".fileprovider", outputFile);
    }

    public void openExternalUrl(String externalUrl) {
        try {
            Uri uri = Uri.parse(externalUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(externalUrl));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // Content URIs get read grants so the receiving app can open the file.
            if (externalUrl.startsWith("content")){
                grantFilePermissions(intent, uri);
            }
            // Posted before startActivity, so listeners hear of the jump even when no activity is
            // found.
            NotificationCenter.postNotification("navigation.external_jump", "url", externalUrl);
            mActivity.startActivity(intent);
        } catch (Exception e) {

            final AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();

            String errorMsg;
            // The message depends on what failed to open: a mailto link, a PDF checked without
            // query or fragment, or anything else.
            if (externalUrl.toLowerCase().startsWith("mailto:")) {
                errorMsg = Config.getString("lang.error.android.email_activity_not_found");
            } else if (isPdfUrl(Utils.removeParams(Utils.removeFragment(externalUrl)))) {
                errorMsg = Config.getString("lang.error.android.pdf_activity_not_found");
            } else {
                errorMsg = Config.getString("lang.error.android.activity_not_found");
            }

            alertDialog.setMessage(errorMsg);
            alertDialog.setTitle(Config.getString("lang.label.error"));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, Config.getString("lang.label.ok"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    alertDialog.dismiss();
                }
            });

            alertDialog.show();
        }
    }

    private void grantFilePermissions(Intent intent, Uri fileUri){
        PackageManager pm = mActivity.getPackageManager();
        // Grants read access to every activity that can handle the intent, since which one will
        // open it is not known beforehand.
        List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resolveInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            mActivity.grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }
}
