/*
 * Posts a string map as a URL-encoded form body on an AsyncTask background thread and only logs
 * the outcome. execute must get the URL string and then the Map, which doInBackground casts by
 * position. The task's result is always null, so callers learn nothing beyond completion.
 */
package com.mz.jix.report;

import android.os.AsyncTask;

import com.mz.jix.Core;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class SendTask extends AsyncTask<Object,Void, Result>
{
    @Override
    protected Result doInBackground(Object... params) {
        Core.logd("jreporter: send task: doInBackground");
        // A wrong type or too few arguments throws here, outside the try below.
        String url = (String)params[0];
        Map<String,String> data = (Map<String,String>) params[1];

        try
        {
            // Any exception, including a malformed URL or a network failure, is caught and logged.
            post(url,data);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Core.loge("jreporter: bkgd send failed");
            return null;
        }

        Core.logd("jreporter: send task: background send done");
        return null;
    }

    /**
     * AsyncTask calls this on the UI thread after a normal finish, and calls onCancelled instead
     * after a cancel.
     */
    @Override
    protected void onPostExecute(Result result) {
        Core.logd("jreporter: send task: post exe");
    }

    @Override
    protected void onCancelled(Result result) {
        Core.logd("jreporter: send task: cancelled");
    }

    /**
     * Joins entries as key=value with &, each side UTF-8 encoded, e.g. {"a b":"x&y"} gives
     * a+b=x%26y; entry order follows the map's iteration order.
     */
    private String getQuery(Map<String,String> params) throws UnsupportedEncodingException
    {
        StringBuilder stringBuilder = new StringBuilder();
        boolean first = true;
        for(Map.Entry<String,String> entry : params.entrySet())
        {
            if(first)
                first=false;
            else
                stringBuilder.append("&");
            stringBuilder.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            stringBuilder.append("=");
            // A null value is sent empty.
            stringBuilder.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
        }

        return stringBuilder.toString();
    }

    /**
     * Returns false only for a null or empty URL; otherwise it returns true once a status arrives,
     * whatever that status is, so a 500 still yields true, and IO failures propagate.
     */
    boolean post(String urlAddress, Map<String,String> postParams) throws IOException
    {
        if (urlAddress == null || urlAddress.isEmpty())
        {
            Core.loge("jreporter: invalid url: " + (urlAddress == null ? "null" : "''"));
            return false;
        }

        long startTimestamp_ms = System.currentTimeMillis();

        URL url = new URL(urlAddress);
        Core.logd("jreporter: open connection url=" + url.toString());
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setRequestMethod("POST");
        urlConnection.setDoOutput(true);

        String query = getQuery(postParams);
        Core.logd("jreporter: body length: " + query.length());

        // The body must be fully written before getResponseCode, which sends the request and waits
        // for the reply.
        OutputStream outputStream = urlConnection.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
        writer.write(query);
        writer.flush();
        writer.close();
        outputStream.close();

        Core.logd("jreporter: done writing wait for repsp");

        int resp = urlConnection.getResponseCode();
        String respMsg = urlConnection.getResponseMessage();
        Core.logd(String.format(Core.getCurrentLocale(), "jreporter: cn resp: #%d %s", resp, respMsg));
        urlConnection.disconnect();
        long endTimestamp_ms = System.currentTimeMillis();
        Core.logd("jreporter: send timing: " + Core.timeReportStr(startTimestamp_ms, endTimestamp_ms));
        return true;
    }
}
