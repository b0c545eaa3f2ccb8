package kpn.soft.dev.kpntunnel.views;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import kpn.soft.dev.kpntunnel.natives.KPNCore;
import kpn.soft.dev.kpntunnel.util.BuildInfo;
import kpn.soft.dev.kpntunnel.util.LogSink;

/*
** BrandLogView
**
** This class handles creating and maintaining the log window.
*/
public class BrandLogView extends TextView implements LogSink {
    /**
     * Shared by every instance, so the log survives when the view is recreated; the header is
     * built only once until reset.
     */
    private static String logText;

    public BrandLogView(Context parentContext) {
        super(parentContext);
        if (logText == null)
            logText = buildHeader();
    }

    /**
     * The view must be created with an Activity context or this cast fails.
     */
    private void postToUi(String updatedText) {
        ((Activity) getContext()).runOnUiThread(new UiUpdateTask(this, updatedText));
    }

    private String buildHeader() {
        String appName = "BRAND VPN",
                version = KPNCore.parseValidate(BuildInfo.version),
                build = KPNCore.parseValidate(BuildInfo.build);

        String fullHeader = "+ ";
        fullHeader += appName;
        fullHeader += " +\r\n";
        fullHeader += "Version: ";
        fullHeader += version;
        fullHeader += " (Build ";
        fullHeader += build + ")\r\n";
        fullHeader += "BRAND VPN Developers\r\n\r\n";
        return fullHeader;
    }

    //If we create a new view and the log is already populated, this will refresh it.
    public void refreshFromLog() {
        // logText is never null here, because the constructor sets it.
        if (getText().toString().equals("") && logText.length() > 0) {
            postToUi(logText);
        }
    }

    @Override
    public void appendLog(String log) {
        if (logText == null)
            logText = buildHeader();

        String updatedLog = log + "\r\n\r\n";

        //Make sure the log doesn't grow too large. Once it reaches 5000 characters,
        //the oldest whole entries after the header are dropped.
        logText += updatedLog;
        String header = buildHeader();
        while (logText.length() >= 5000 && logText.length() > header.length() + updatedLog.length())
            logText = header + logText.substring(logText.indexOf("\r\n\r\n", header.length()) + 4);
        postToUi(logText);
    }

    public void resetLog() {
        logText = buildHeader();
        postToUi(logText);
    }

}
