/*
 * Reports app activity to Firebase Analytics. Page metadata becomes a select_content event plus
 * user properties, app messages and "track" actions become one or more configured events, and
 * launch messages record campaign codes. Event parameters and user properties are templates from
 * config or page metadata, rendered against the caller's params with Environment.env values merged
 * in. The source field is set by launch messages, attached to the next select_content event, and
 * then reset to "direct". init must run first, because it creates the analytics instance and
 * subscribes onMessage to every key of the app_messages config.
 */
package com.ralnotor.troposphere.firebaseappmeasurement;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;

import java.util.ArrayList;
import java.util.Arrays;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

@TroposphereController
public class FirebaseAppMeasurementController extends BaseController<View> {
    /**
     * Created in init; every method that logs an event or sets a property depends on it.
     */
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Entry path of the session: "deep_link", "push" or "direct". It is null until onAppLaunch or
     * handleMetadata first assigns it.
     */
    private String source;

    public FirebaseAppMeasurementController(NavigationManager nm) {
        super(nm);
    }

    @Override
    protected void init() throws Exception {
        // The controller itself is passed as the Android Context here.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.setUserId(Utils.getVendorId());
        registerAppMessages();
    }

    private void registerAppMessages() throws NoSuchMethodException {
        // Each key of app_messages is a message name, and its value is the event config that
        // getEventConfig reads later. A missing config makes init fail with
        // IllegalArgumentException.
        JSONObject appMessages = Config.getJSONObject(getAddress("app_messages"));
        if(appMessages == null){
            throw new IllegalArgumentException();
        }

        for(String msg : appMessages.keySet()){
            // Every name routes to the same onMessage method, which uses appMessage.name to find
            // its config again.
            NotificationCenter.addObserver(this, msg, "onMessage");
        }
    }

    @Override
    public void handleMetadata(JSONObject metadata, String url) {
        if(isTrackingDisabled(metadata, url)) return;

        // Params is null here, so the property templates see only Environment.env values.
        setProps(metadata.search("firebase.analytics.props"), null);
        Bundle args = new Bundle();
        args.putString("item_id", Utils.getLastPathComponent(url, true));
        args.putString("item_name", metadata.optString("title", ""));
        args.putString("source", source);
        args.putString("content_type", metadata.optString("content_type"));
        // Configured vars are rendered into the same bundle, so a var that shares a key with a
        // default above, such as item_name, replaces it.
        args = getEventArgs(metadata.search("firebase.analytics.vars"), null, args);
        mFirebaseAnalytics.logEvent("select_content", args);
        if(Utils.isLoggingEnabled()){
            debug("select_content", args);
        }
        // Later page views count as direct until another launch message sets source again.
        source = "direct";

        JSONArray metaAppMessages = metadata.search("firebase.analytics.app_messages");
        if(metaAppMessages == null) return;

        // Each name must be a key of app_messages. The select_content args are converted to JSON
        // and passed as params, so those templates can use item_id, source and the other values.
        for(String name : (Iterable<String>) (Iterable) metaAppMessages){
            trackEvent(name, Utils.bundleToJson(args));
        }
    }

    /**
     * disable_tracking blocks every page. disable_tracking_for_fragment blocks only urls where
     * Utils.getFragment returns a non-empty fragment.
     */
    private boolean isTrackingDisabled(JSONObject metadata, String url) {
        if(metadata.searchBoolean("firebase.analytics.disable_tracking", false)){
            return true;
        }
        else if(metadata.searchBoolean("firebase.analytics.disable_tracking_for_fragment", false)){
            return !TextUtils.isEmpty(Utils.getFragment(url));
        }

        return false;
    }

    private String getSource(JSONObject pushExtras){
        // A push that carries deep_link_url is reported as "deep_link", because this check runs
        // before the from_push check.
        if (pushExtras.get("deep_link_url") != null){
            return "deep_link";
        }
        else if (pushExtras.optBoolean("from_push")){
            return "push";
        }

        return "direct";
    }

    /**
     * Renders each props template against params (a new object when null) with the environment
     * values copied in, and sets the result as a Firebase user property.
     */
    private void setProps(JSONObject props, JSONObject params){
        if(props == null) return;
        if(params == null){
            params = new JSONObject();
        }
        Environment.env.copyTo(params);
        for(String key : props.keySet()){
            String value = renderTemplate(props.getString(key), params);

            //Keep at most the last 36 characters of the property value
            if(value.length() > 36){
                // Example: a 40-character value keeps characters 4 through 39.
                value = value.substring(value.length()-36);
            }
            mFirebaseAnalytics.setUserProperty(key, value);
        }
    }

    @Override
    public void handleAction(String verb, JSONObject params, Object userData, NavigationManager.ActionRequestListener listener){
        // Only "track" is handled; any other verb is answered with NOT_FOUND. The "event" value
        // must name an app_messages entry.
        if(verb.equals("track")){
            trackEvent(params.getString("event"), params.optJSONObject("params"));
            Utils.notifyAsyncListener(listener, CacheResponse.OK);
        }
        else{
            Utils.notifyAsyncListener(listener, CacheResponse.NOT_FOUND);
        }
    }

    /**
     * Looks up the message's config, renders its vars once into a bundle, applies its props, and
     * logs that same bundle under each name listed in its "events" array.
     */
    private void trackEvent(String name, JSONObject params){
        JSONObject eventConfig = getEventConfig(name);
        Bundle eventArgs = getEventArgs(eventConfig.optJSONObject("vars"), params);
        setProps(eventConfig.search("props"), params);

        String appendName = "";
        if(params != null) {
            // Example: fb_event_suffix "Summer Sale-2" becomes "summer_sale_2", and then
            // "_summer_sale_2" is appended to every event name.
            appendName = params.optString("fb_event_suffix", "").toLowerCase().replaceAll("[- ]", "_");
            if (!TextUtils.isEmpty(appendName)) {
                appendName = "_" + appendName;
            }
        }

        for(JSONObject eventItem : eventConfig.getJSONArray("events").toJSONList()){
            name = eventItem.getString("name") + appendName;
            mFirebaseAnalytics.logEvent(name, eventArgs);
            // The debug log shows the configured name without the suffix that the logged event
            // carries.
            debug(eventItem.getString("name"), eventArgs);
        }
    }

    private void debug(String name, Bundle eventArgs) {
        if(Utils.isLoggingEnabled()){
            logf("{\"%s\": %s}", name, Utils.bundleToJson(eventArgs));
        }
    }

    /**
     * The config is read again on every call rather than cached from registerAppMessages.
     */
    private JSONObject getEventConfig(String name) {
        JSONObject appMessages = Config.getJSONObject(getAddress("app_messages"));
        if(appMessages == null){
            throw new IllegalArgumentException();
        }
        return appMessages.getJSONObject(name);
    }

    private Bundle getEventArgs(JSONObject vars, JSONObject params) {
        return getEventArgs(vars, params, null);
    }

    /**
     * Renders each vars template as a string into event, creating a new bundle when none is
     * passed. Environment values are merged into params before the null check on vars.
     */
    private Bundle getEventArgs(JSONObject vars, JSONObject params, Bundle event) {
        if(event == null){
            event = new Bundle();
        }

        if(params == null){
            params = new JSONObject();
        }
        Environment.env.copyTo(params);

        if(vars == null){
            // With no vars, any defaults already in the passed bundle are returned unchanged.
            return event;
        }

        for(String key : vars.keySet()){
            event.putString(key, renderTemplate(vars.getString(key), params));
        }

        return event;
    }

    @NotificationMethod
    public void onMessage(NotificationCenter.AppMessage appMessage){
        // The message name selects the event config, and its extra supplies the template params.
        trackEvent(appMessage.name, appMessage.extra);
    }

    @NotificationMethod(messages = {
            "app.launch_from_background",
            "app.launch",
            "app.received_push_notification"
    })
    public void onAppLaunch(final NotificationCenter.AppMessage appMessage){
        // Set on the calling thread before the worker starts, so the next handleMetadata sees the
        // new source without waiting for campaign processing.
        source = getSource(appMessage.extra);

        new Thread(){
            @Override
            public void run(){
                // The persisted object holds a "campaign_codes" array of {code, expires} entries,
                // with expires in epoch seconds.
                JSONObject pastYear = Environment.env.search("persist.campaign_codes_from_past_year", new JSONObject());
                JSONObject pushExtras = FirebaseAppMeasurementController.convertDeepLinkExtras(appMessage.extra);
                String codesStr = (String) pushExtras.search("campaign_code");
                // A launch without a campaign code changes nothing and logs no campaign event.
                if(TextUtils.isEmpty(codesStr)) return;
                // Example: "spring,promo" gives two codes, and each is tracked separately.
                String[] codes = codesStr.split(",");

                JSONArray codesFromPastYear = pastYear.search("campaign_codes", new JSONArray());
                int fromPastYearLen = codesFromPastYear.length();
                ArrayList<Integer> removeCodes = new ArrayList<>(fromPastYearLen);
                // Starts true for every incoming code, and is cleared when the code is already
                // stored.
                boolean[] codeNeedsAdding = new boolean[codes.length];
                Arrays.fill(codeNeedsAdding, true);
                for(int i=0; i<fromPastYearLen; ++i){
                    JSONObject campaignCode = codesFromPastYear.getJSONObject(i);
                    boolean isOld = true;

                    for(int n=0; n<codes.length; ++n){
                        if(codes[n].equals(campaignCode.getString("code"))){
                            isOld = false;
                            codeNeedsAdding[n] = false; //Already in list
                            // A code seen again gets its expiry refreshed to the current epoch
                            // seconds plus 31556952.
                            campaignCode.put("expires", (int) ((System.currentTimeMillis() / 1000) + 31556952L));
                            break;
                        }
                    }

                    // An entry is dropped only if it is absent from this launch and its expiry has
                    // passed; expires is in seconds, so it is scaled to milliseconds for the
                    // comparison.
                    if(isOld && (campaignCode.getInt("expires") * 1000L < System.currentTimeMillis())){
                        //Remove indices in reverse order, so that we don't have to keep
                        //track of how far off we are in the array after each removal
                        removeCodes.add(0, i);
                    }
                }

                // Example: removeCodes [5, 2] removes index 5 first, so index 2 still points at
                // the intended entry.
                for(Integer index : removeCodes){
                    codesFromPastYear.remove(index.intValue());
                }

                for(int i=0; i<codeNeedsAdding.length; ++i){
                    if(codeNeedsAdding[i]){
                        // Incoming codes that are not yet stored are appended with a fresh expiry.
                        codesFromPastYear.add(Utils.mapFromArray(
                                "code",
                                codes[i],
                                "expires",
                                (int)((System.currentTimeMillis() / 1000) + 31556952L)
                        ));
                    }
                }

                // The "campaign" object lives in Environment.env, which getEventArgs and setProps
                // copy into template params, so later events can use these fields.
                JSONObject last = (JSONObject) Environment.env.get("campaign");
                if(last == null){
                    last = new JSONObject();
                    Environment.env.put("campaign", last);
                }
                int len = codesFromPastYear.length();
                StringBuilder sb = new StringBuilder();
                // Joins every stored code, e.g. "a,b,c", including codes from earlier launches
                // that have not expired.
                for(int i=0; i<len; ++i){
                    if(sb.length() > 0){
                        sb.append(',');
                    }
                    sb.append(codesFromPastYear.getJSONObject(i).getString("code"));
                }
                last.put("codes_from_past_year", sb.toString());
                // Only the first code of this launch is exposed as the current code.
                last.put("code", codes[0]);
                for(String key : new String[]{"source", "medium", "content"}){
                    last.put(key, pushExtras.get("campaign_" + key));
                }

                pastYear.put("campaign_codes", codesFromPastYear);
                Environment.env.persist("campaign_codes_from_past_year", pastYear);
                // One campaign_details event is logged per code, and all of them share this
                // launch's medium, source and content.
                for(String code : codes) {
                    Bundle args = new Bundle();
                    args.putString("campaign", code);
                    args.putString("medium", pushExtras.optString("campaign_medium"));
                    args.putString("source", pushExtras.optString("campaign_source"));
                    args.putString("content", pushExtras.optString("campaign_content"));
                    mFirebaseAnalytics.logEvent("campaign_details", args);
                }
            }
        }.start();
    }

    /**
     * Maps both supported extras layouts onto campaign_* keys: short cc/cs/cm/ccon keys win over
     * deep_link.query_params. When neither holds a campaign code, an empty object is returned and
     * campaign_code stays unset.
     */
    public static JSONObject convertDeepLinkExtras(JSONObject pushExtras){
        if(pushExtras.get("cc") != null){
            return new JSONObject(
                    "campaign_code", pushExtras.opt("cc"),
                    "campaign_source", pushExtras.opt("cs"),
                    "campaign_medium", pushExtras.opt("cm"),
                    "campaign_content", pushExtras.opt("ccon")
            );
        }
        else if(pushExtras.search("deep_link.query_params.campaign_code") != null){
            return new JSONObject(
                    "campaign_code", pushExtras.search("deep_link.query_params.campaign_code"),
                    "campaign_source", pushExtras.search("deep_link.query_params.campaign_source"),
                    "campaign_medium", pushExtras.search("deep_link.query_params.campaign_medium"),
                    "campaign_content", pushExtras.search("deep_link.query_params.campaign_content")
            );
        }
        return new JSONObject();
    }
}
