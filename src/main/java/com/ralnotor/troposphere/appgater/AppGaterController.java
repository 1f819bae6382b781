/*
 * Shows a blocking modal dialog when the app launches or returns from the background and one of
 * the configured gaters matches the environment. On launch it fetches resource_url, walks the
 * app_gaters array and locks content with the first gater whose criteria match. Locking inflates
 * the dialog view, then downloads a template and optional data, and the rendered HTML fills the
 * dialog's HtmlView. A non-null mDialog marks a gater as locked and blocks new checks until a
 * dismiss action or a failed request unlocks it.
 */
package com.ralnotor.troposphere.appgater;

import android.app.Dialog;

import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.ConfigString;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;
import com.ralnotor.troposphere.views.HtmlView;
import com.ralnotor.troposphere.views.ModalLayout;

import org.jsonmap.JSONObject;

import java.util.List;

@TroposphereController
public class AppGaterController extends BaseController<ModalLayout> {
    /**
     * Set in createView and cleared in unlockContent; a non-null value means a gater is showing.
     */
    private Dialog mDialog;

    private HtmlView mHtmlView;

    public AppGaterController(NavigationManager navigationManager) {
        super(navigationManager);
    }

    @ConfigString(path = "resource_url")
    private String mResourceUrl;

    @NotificationMethod(messages = {"app.launch", "app.launch_from_background"})
    public void onAppLaunch() {
        if (mDialog != null)
            return; // Can not launch another gater if one is already locked

        // The fetch is asynchronous, so checkGaters tests mDialog again when the response arrives.
        CacheRequest request = new CacheRequest(mResourceUrl, new WebCache.AsyncRequestAdapter() {
            @Override
            public void requestFinished(CacheResponse response) {
                checkGaters(response.getJSONResources());
            }
        });
        // Sends the app's initial URL as the Referer of the resource request.
        request.addRequestHeader("Referer", Config.getInitialUrl());
        request.execute();
    }

    private void checkGaters(JSONObject json_resources) {
        if (json_resources == null || mDialog != null)
            return; // a gater is already locked

        List<JSONObject> gaters = json_resources.getJSONArray("app_gaters").toJSONList();

        // Only the first gater whose criteria match is shown; the remaining ones are skipped.
        for (JSONObject gater : gaters) {
            JSONObject criteria = gater.getJSONObject("criteria");

            if (Environment.env.criteriaMet(criteria)) {
                lockContent(gater);
                break;
            }
        }
    }

    private void lockContent(JSONObject gater) {
        createView(gater);

        // Calls the base version directly because this class overrides cancelDownloadingResources
        // with an empty body.
        super.cancelDownloadingResources();

        addAsynchronousRequest(gater.getUrl("template_url", mResourceUrl), "template");

        // The data request is added only when data_url is non-null, so resourcesDownloaded must
        // cope with a missing data state.
        String data_url = gater.getUrl("data_url", mResourceUrl);
        if (data_url != null)
            addAsynchronousRequest(data_url, "data");

        downloadAdditionalResources();
    }

    protected void createView(JSONObject gater) {
        view = inflate(R.layout.app_gater, null, false);

        // The dialog cannot be cancelled by back press or an outside touch, so it stays until
        // unlockContent dismisses it.
        mDialog = new Dialog(this, com.ralnotor.troposphere.R.style.ModalView);
        mDialog.setContentView(view);
        mDialog.setCancelable(false);
        mDialog.show();
        NotificationCenter.postNotification("app.show_modal");

        mHtmlView = view.findViewById(R.id.html);

        // Without paddings the view keeps its inflated background; with them it gets a translucent
        // black backdrop with alpha 0x99.
        JSONObject padding = gater.optJSONObject("paddings");
        if (padding == null)
            return;

        view.setBackgroundColor(0x99000000);
        view.setPaddings(padding);
    }

    void unlockContent() {
        // Returns at once when no gater is shown, so repeated dismiss actions or failures do
        // nothing.
        if (mDialog == null)
            return;

        mDialog.dismiss();
        NotificationCenter.postNotification("app.hide_modal");

        destroyView(view);
        view = null;
        mDialog = null;
    }

    @Override
    protected void resourcesDownloaded() {
        Controller.AsyncState templateState = getAsyncState("template");
        String template = (String)templateState.value();

        Controller.AsyncState dataState = getAsyncState("data");
        // Data stays null when no data request was added.
        JSONObject data = dataState == null ? null : (JSONObject)dataState.value();

        String data_string = renderTemplate(template, data);

        mHtmlView.loadDataWithBaseUrl(templateState.response.getURL(), data_string);

        NotificationCenter.postNotification("app_gater.show");
    }

    /**
     * Does nothing, so calls through this class never cancel gater downloads; lockContent reaches
     * the base behaviour through super.
     */
    @Override
    public void cancelDownloadingResources() { }

    /**
     * A failed download unlocks the content, dismissing the dialog.
     */
    @Override
    public void requestFailed(CacheResponse response) {
        unlockContent();
    }

    @Override
    public void handleAction(String action, JSONObject params, Object sender, NavigationManager.ActionRequestListener listener) {
        // Only dismiss is handled; any other action answers the listener with NOT_FOUND.
        switch (action) {
            case "dismiss":
                unlockContent();
                CacheResponse.OK.notifyListener(listener);
                break;
            default:
                CacheResponse.NOT_FOUND.notifyListener(listener);
        }
    }

    @NotificationMethod(messages = "app.show_modal")
    public void refreshDialogOnModalShow() {
        // Runs whenever any modal is shown, including this class's own notification. It re-checks
        // mDialog because the gater may be unlocked before the posted task runs, then dismisses
        // and reshows the dialog.
        mHandler.postAtFrontOfQueue(() -> {
            if (mDialog ==  null) {
                return;
            }

            mDialog.dismiss();
            mDialog.show();
        });
    }
}
