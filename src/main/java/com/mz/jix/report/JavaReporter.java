/*
 * Gathers crash data, a recorded Throwable plus caller strings in a JSON object, and posts it as
 * form fields to the URL in the "report_url" app resource. Callers record data with
 * setCrashedInfo, set, append or setCrashedStack. A call to send then fills the fields from the
 * metadata, the exception's frames, package, device and time info, and starts a SendTask on a copy
 * of them. The shared instance's mutators and send lock on that instance. Its event id is made
 * once, so every send from it repeats the same id.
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

public class JavaReporter
{
    final String kCrashHandlerVersion = "4.7";

    static JavaReporter _instance = new JavaReporter();
    /**
     * Null until setCrashedInfo is called; while it is null, the stacktrace field is sent as
     * "null" and JavaException as "na".
     */
    Throwable _exception;
    String _uuid;
    /**
     * Never cleared: caller keys and the keys getMetadata adds stay in it, so they carry into
     * every later send.
     */
    JSONObject _metadataJson;
    /**
     * Each send overwrites the same seven keys here before the task gets its copy.
     */
    Map<String, String> _postParams;

    public JavaReporter()
    {
        // A random UUID as 32 hex characters without dashes, fixed for the life of the instance.
        _uuid = getUuid();
        _metadataJson = new JSONObject();
        _postParams = new HashMap<String, String>();
    }

    public static JavaReporter instance()
    {
        return _instance;
    }

    synchronized public boolean setCrashedInfo(Throwable e)
    {
        _exception = e;
        return true;
    }

    synchronized public boolean setCrashedStack(String str)
    {
        return set("stack", str);
    }

    synchronized public boolean append(String key, String str)
    {
        try
        {
            // accumulate keeps the first value as a string and turns repeats into an array, e.g.
            // "a" then "b" under one key gives ["a","b"].
            _metadataJson.accumulate(key,str);
            return true;
        }
        catch(JSONException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    synchronized public boolean set(String key, String str)
    {
        try
        {
            // org.json's put drops a key when given null, so the text "null" is stored to keep the
            // key.
            if (str == null)
            {
                str = "null";
            }

            _metadataJson.put(key,str);
            return true;
        }
        catch(JSONException e)
        {
            Core.loge(Log.getStackTraceString(e));
            return false;
        }
    }

    public SendTask send(boolean blocking)
    {
        return send(blocking, 10);
    }

    /**
     * Returns null and sends nothing when the URL resource is missing or empty. When blocking, it
     * waits up to timeoutSecs; an interruption, a failure inside the task or a timeout is only
     * logged, and the task is returned either way, possibly still running.
     */
    synchronized public SendTask send(boolean blocking, int timeoutSecs)
    {
        String url = Core.appResString("report_url");
        if (url == null || url.isEmpty())
        {
            Core.loge("jreporter: invalid url: " + (url == null ? "null" : "''"));
            return null;
        }

        Core.logd("jreporter: send to url: " + url);

        // Fields are filled before execute, and the task is handed a copy, so a later send does
        // not change a post still running.
        setPostParamFields();

        SendTask sendTask = new SendTask();
        sendTask.execute(url, new HashMap<String, String>(_postParams));
        if (blocking) {
            Core.logd("jreporter: blocking wait on task");
            try {
                // Blocks the calling thread; a timeout does not cancel the task, which keeps
                // posting in the background.
                sendTask.get(timeoutSecs, TimeUnit.SECONDS);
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

    private String getStacktrace()
    {
        if(_exception==null)
            return "null";

        // Starting with an empty array makes each accumulate append, so a single frame still gives
        // an array and no frames give {"stacktrace":[]}.
        JSONObject json = new JSONObject();
        try
        {
            json.put("stacktrace", new JSONArray());
            for (StackTraceElement e : _exception.getStackTrace())
            {
                JSONObject eJson = new JSONObject();
                eJson.put("className", e.getClassName());
                eJson.put("fileName", e.getFileName());
                eJson.put("methodName", e.getMethodName());
                eJson.put("lineNumber", e.getLineNumber());
                json.accumulate("stacktrace",eJson);
            }
        }
        catch (JSONException e)
        {
            // On failure the JSON built so far is still returned.
            e.printStackTrace();
        }
        return json.toString();
    }

    private String getMetadata()
    {
        String name="na";
        // A NullPointerException from Core leaves "na" here, and likewise -1 for the code below.
        try
        {
            name = Core.appVersion();
        }
        catch(NullPointerException e)
        {}

        long code = -1;
        try
        {
            code = Core.appVersionCode();
        }
        catch(NullPointerException e)
        {}

        // These keys are written into the shared metadata, replacing any caller value stored under
        // the same names.
        try {
            _metadataJson.put("AppVersion", name);
            _metadataJson.put("AppVersionCode", code);
            _metadataJson.put("BuildConfig", "Release");
            _metadataJson.put("CrashHandlerVersion", kCrashHandlerVersion);

            StringWriter out = new StringWriter();
            PrintWriter writer = new PrintWriter(out);

            String crashedException="na";
            try {
                // With no exception recorded, this call throws NullPointerException and
                // JavaException stays "na".
                _exception.printStackTrace(writer);
                String s = out.toString();
                crashedException = _exception.toString() + s;
            }
            catch(NullPointerException e) {
                // we don't care.
            }

            _metadataJson.put("JavaException",crashedException);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return _metadataJson.toString();
    }

    private String getUuid()
    {
        return UUID.randomUUID().toString().replace("-","");
    }

    private String getTimestamp()
    {
        // Whole seconds since the epoch; integer division drops the milliseconds, e.g. 1999 ms
        // gives "1".
        return String.valueOf(System.currentTimeMillis()/1000L);
    }

    /**
     * Metadata and stack frames are rebuilt from the current state on each call, so data set after
     * an earlier send is included.
     */
    synchronized private void setPostParamFields()
    {
        // generated metadata json
        _postParams.put("metadata",getMetadata());
        // java exceptions
        _postParams.put("java_stacktrace",getStacktrace());

        _postParams.put("bundle_id",Core.appPackageName());
        _postParams.put("game_id",Core.appResString("game_id"));
        _postParams.put("event_id",_uuid);
        _postParams.put("device_info",DeviceInfo.getDeviceInfo());
        _postParams.put("crashtime", getTimestamp());
    }
}
