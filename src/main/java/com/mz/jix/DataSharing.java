/*
 * Shares a plain-text message through the system share chooser. The constructor trims all three
 * strings, so none may be null. send() builds an ACTION_SEND intent with the body as text and the
 * subject only when it is non-empty. It shows the chooser titled with the title on the UI thread,
 * and does nothing when the trimmed body is empty.
 */
package com.mz.jix;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

public class DataSharing {
    private String _title;
    private String _body;
    private String _subject;

    public DataSharing(String title, String subject, String bodyText) {
        _title = title.trim();
        _subject = subject.trim();
        _body = bodyText.trim();
    }

    public void send() {
        Core.logd("java: DataSharing::send(): enter");

        if(!_body.isEmpty()) { // avoid empty sharing intent
            final Intent sendMessageIntent = new Intent();

            if (_subject != null && !_subject.isEmpty()) { // message subject
                sendMessageIntent.putExtra(Intent.EXTRA_SUBJECT, _subject);
            }
            sendMessageIntent.setAction(Intent.ACTION_SEND);
            sendMessageIntent.putExtra(Intent.EXTRA_TEXT, _body);
            sendMessageIntent.setType("text/plain");

            // The main activity may not be ready yet when this is called,
            // so it is checked again on the UI thread before sending.
            Core.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppCompatActivity activity = Core.getActivity();
                    if (null != activity) {
                        activity.startActivity(Intent.createChooser(sendMessageIntent, _title));
                    } else {
                        Core.loge("java: DataSharing::send(): unexpected null AppCompatActivity!");
                   }
                }
            });
        } else {
            Core.logd("java: DataSharing::send(): empty message body, no message sent!");
        }

        Core.logd("java: DataSharing::send(): exit");
    }
}
