/*
 * Handles logger actions dispatched by the navigation manager: init installs the file logger, and
 * handleAction routes by action name. send_feedback posts the feedback JSON as a multipart
 * request, and its outcome reaches the caller through FeedbackRequestListener. log_data writes the
 * data at debug level and replies OK at once. Any other action gets a not-found response.
 */
package com.ralnotor.troposphere.logger;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

import org.jsonmap.JSONObject;

@TroposphereController
public class LoggerController extends BaseController {
    public LoggerController(NavigationManager navigationManager) {
        super(navigationManager);
    }

    @Override
    protected void init() throws Exception {
        LogUtil.addFileLogger();
    }

    @Override
    public void handleAction(String action, JSONObject data, Object meta,
            NavigationManager.ActionRequestListener actionRequestListener) {
        switch (action) {
            case "send_feedback":
                sendFeedback(data, actionRequestListener);
                break;
            case "log_data":
                TropoLogger.d(action, data.toString());
                Utils.notifyAsyncListener(actionRequestListener, CacheResponse.OK);
                break;
            default:
                CacheResponse response = CacheResponse.notFoundResponse("action");
                Utils.notifyAsyncListener(actionRequestListener, response);
        }
    }

    /**
     * The URL comes from this controller's feedback_url address resolved through Config. The
     * caller's listener is not called here but when the request finishes or fails.
     */
    private void sendFeedback(JSONObject data, NavigationManager.ActionRequestListener listener) {
        String url = Config.getURL(getAddress("feedback_url"));
        WebCache.AsyncRequestListener requestListener = new FeedbackRequestListener(listener);
        new LogFeedbackRequest(url, data, requestListener).execute();
    }
}
