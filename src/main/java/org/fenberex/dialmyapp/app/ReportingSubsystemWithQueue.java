/*
 * Reporting subsystem backed by a QueuePrefs store named after the subsystem: enqueue stores a
 * string and triggers a report, wantToSend hands out queue.get(), and doSend POSTs it, calling
 * queue.remove() only when the response has a non-null result.
 */
package org.fenberex.dialmyapp.app;

import android.content.Context;

import net.request.HttpMethod;
import net.request.Request;

import org.fenberex.dialmyapp.util.preferences.QueuePrefs;

public class ReportingSubsystemWithQueue extends ReportingSubsystem {

    public final QueuePrefs queue;

    public ReportingSubsystemWithQueue(Context context, String name, String url) {
        super(context, name, url);
        this.queue = new QueuePrefs(application, name);
    }

    public void enqueue(String data) {
        queue.put(data);
        tryReport();
    }

    @Override
    public boolean doSend(Object data) throws Exception {
        String post_url = this.url;
        String actualData = data.toString();
        logInfo("actualData=" + actualData);
        // Entries marked "@239@" carry their own target URL on the first line
        if (actualData.startsWith("@239@")) {
            // For "@239@U\nB", index is the first newline, substring(5, index) gives U after the
            // five-character marker and B is the rest; without a newline index is -1 and substring
            // throws, which run logs as a failed send.
            int index = actualData.indexOf('\n');
            post_url = actualData.substring(5, index);
            actualData = actualData.substring(index + 1);
        }
        Request req = new Request(HttpMethod.POST, post_url);
        req.setBody(actualData);
        req.setUseCache(Boolean.TRUE);
        if (netConnection.runSync(req).getResult() != null) {
            queue.remove();
            return true;
        }
        return false;
    }

    @Override
    public Object wantToSend() {
        return queue.get();
    }
}
