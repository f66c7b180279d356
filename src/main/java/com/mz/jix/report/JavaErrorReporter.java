/*
 * Collects error data in one shared instance and posts it. set, append, setCrashedInfo and
 * setCrashedStack store fields. send copies metadata, stack frames, app ids, the event id, device
 * info and a timestamp into _postParams, then hands the URL and map to a SendTask. Metadata stays
 * in _metadataJson for the life of the instance, so keys set before one send also go out with
 * later ones. The event id made at construction is reused by every send. The setters and
 * send(boolean, int) are synchronized on the instance.
 */
package com.mz.jix.report;

import android.util.Log;

import com.mz.jix.Core;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JavaErrorReporter {
    Throwable _exception;
    Map<String, String> _postParams;
    final String kCrashHandlerVersion = "4.7";
    JSONObject _metadataJson;
    String _uuid;

    static JavaErrorReporter _instance = new JavaErrorReporter();

    public static JavaErrorReporter instance() {
        return _instance;
    }

    public JavaErrorReporter() {
        _uuid = getUuid();
        _metadataJson = new JSONObject();
        _postParams = new HashMap<>();
    }

    synchronized public boolean setCrashedInfo(Throwable exception) {
        _exception = exception;
        return  true;
    }

	synchronized public boolean setCrashedStack(String stack) {
		return set("stack", stack);
    }

    synchronized public boolean append(String key, String content) {
        try {
            // accumulate keeps repeated keys: the first value is stored as a string, and a second
            // turns it into an array, e.g. ["a","b"].
            _metadataJson.accumulate(key, content);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    synchronized public boolean set(String key, String content) {
        try {
            // A null content is stored as the string "null", since put with a null value would
            // remove the key.
            if(content == null)   {
                content = "null";
            }
            _metadataJson.put(key, content);
        } catch (JSONException e) {
            Core.loge(Log.getStackTraceString(e));
            return false;
        }
        return true;
    }

	public SendTask send(boolean wait) {
		return send(wait, 10);
	}

	/**
	 * Because this method is synchronized, a blocking wait holds the lock, so set, append and
	 * other sends from other threads also wait up to maxWaitS seconds. Wait failures are only
	 * logged, and the task is returned either way.
	 */
	synchronized public SendTask send(boolean wait, int maxWaitS) {
		setPostParamFields();

		// Create the AsyncTask and send data
		SendTask sendTask = new SendTask();
		sendTask.execute("https://reports.example/java_error", _postParams);

		if (wait) {
			// Wait here to receive the server's response
			Core.logd("jreporter: blocking wait on task");
			try {

				// get blocks the calling thread until the task finishes or maxWaitS elapses. On
				// the main thread, this stalls the UI for that time.
				sendTask.get(maxWaitS, TimeUnit.SECONDS);
				Core.logd("jreporter: wait done");
			} catch (InterruptedException e) {
				Core.loge("Send : " + e.toString());
				e.printStackTrace();
			} catch (ExecutionException e) {
				Core.loge("Send : " + e.toString());
				e.printStackTrace();
			} catch (TimeoutException e) {
				Core.loge("Send timeout : " + e.toString());
				e.printStackTrace();
			}
			Core.logd("jreporter: send task done");
		}

		return sendTask;
	}

    private String getStacktrace() {
        if (_exception == null) {
            return "null";
        }

        JSONObject stacktraceJson = new JSONObject();
        try {
            // Seeding an empty array makes accumulate append each frame to it, so stacktrace is a
            // list even for a single frame.
            stacktraceJson.put("stacktrace", new JSONArray());
            for (StackTraceElement element : _exception.getStackTrace()) {
                JSONObject elem = new JSONObject();
                elem.put("className", element.getClassName());
                elem.put("fileName", element.getFileName());
                elem.put("methodName", element.getMethodName());
                elem.put("lineNumber", element.getLineNumber());

                stacktraceJson.accumulate("stacktrace", elem);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return stacktraceJson.toString();
    }

    private String getMetadata() {
        String app_version;
        long app_version_code;
        try {
	    // A NullPointerException from these Core calls falls back to "na" for the version and -1
	    // for the version code.
	    app_version = Core.appVersion();
        } catch (NullPointerException e) {
	    app_version = "na";
        }
        try {
	    app_version_code = Core.appVersionCode();
        } catch (NullPointerException e) {
	    app_version_code = -1;
        }

        try {
            _metadataJson.put("AppVersion", app_version);
            _metadataJson.put("AppVersionCode", app_version_code);
            _metadataJson.put("BuildConfig", "Release");
            _metadataJson.put("CrashHandlerVersion", kCrashHandlerVersion);

	    StringWriter sw = new StringWriter();
	    PrintWriter pw = new PrintWriter(sw);
	    String exceptionMessage;
	    try {
		// With no exception set, this throws NullPointerException and JavaException becomes "na".
		_exception.printStackTrace(pw);
		String exceptionStackTrace = sw.toString();
		exceptionMessage = _exception.toString() + exceptionStackTrace;
	    } catch (NullPointerException e) {
		exceptionMessage = "na";
	    }
            _metadataJson.put("JavaException", exceptionMessage);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return _metadataJson.toString();
    }

    private String getUuid() {
        // A random UUID as 32 hex digits with the dashes removed.
        return UUID.randomUUID().toString().replace("-", "");
    }

    private String getTimestamp() {
        // Unix time in whole seconds, as a string.
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    synchronized private void setPostParamFields() {
        // Runs on every send and overwrites the same keys, so the map always holds the latest
        // values.
        _postParams.put("metadata", getMetadata());
        _postParams.put("java_stacktrace", getStacktrace());
        // Get other info from core java class
        _postParams.put("bundle_id", Core.appPackageName());
        _postParams.put("game_id", Core.appResString("game_id"));
        _postParams.put("event_id", _uuid);
		_postParams.put("device_info", DeviceInfo.getDeviceInfo());
		_postParams.put("crashtime", getTimestamp());
	}
}
