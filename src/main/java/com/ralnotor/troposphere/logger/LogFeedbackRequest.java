/*
 * Builds a multipart POST that uploads user feedback together with the environment, any stored
 * device data and every file in the log directory. The constructor creates one MultipartUtility,
 * and its boundary is used in both the content type and the body, so both must come from that same
 * instance.
 */
package com.ralnotor.troposphere.logger;

import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.io.MultipartUtility;
import com.ralnotor.troposphere.utils.DeviceDataManager;
import com.ralnotor.troposphere.utils.Environment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.jsonmap.JSONObject;

class LogFeedbackRequest extends CacheRequest {

    private JSONObject mUserFeedback;
    private MultipartUtility mUtility;

    LogFeedbackRequest(String url, JSONObject feedback, WebCache.AsyncRequestListener listener) {
        super(url, listener, Method.POST);
        mUserFeedback = feedback;
        mUtility = new MultipartUtility();
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + mUtility.getBoundary();
    }

    @Override
    public void writeBody(OutputStream outputStream) throws IOException {
        // The utility must be bound to the stream before any field is added, and finish() is
        // called only after all parts.
        mUtility.setOutputStream(outputStream);

        mUtility.addFormField("params", mUserFeedback.toString(), "application/json");
        mUtility.addFormField("env", Environment.env.toString(), "application/json");

        DeviceDataManager deviceDataManager = DeviceDataManager.getInstance();
        JSONObject sent = deviceDataManager.getSent();
        // Device data parts are added only when they are non-empty. Both use the field name
        // device_data and are told apart by file name.
        if (!sent.isEmpty()) {
            mUtility.addFormField("device_data", sent.toString(), "application/json", "sent.json");
        }

        JSONObject toSend = deviceDataManager.getToSend();
        if (!toSend.isEmpty()) {
            mUtility.addFormField(
                    "device_data", toSend.toString(), "application/json", "tosend.json");
        }

        File logsDir = LogUtil.getLogDirectory();
        // Each entry in the log directory, including rolled daily files, becomes a 'log' part
        // named after its file.
        for (File log : logsDir.listFiles()) {
            mUtility.addFilePart("log", log, "text/plain", log.getName());
        }

        mUtility.finish();
    }

    @Override
    public boolean hasBody() {
        return true;
    }
}
