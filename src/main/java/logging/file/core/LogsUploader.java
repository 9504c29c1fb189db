package logging.file.core;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import net.dma.http.ApiRequest;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.netconnection.RESTClient;

/**
 * Sends a FileLogger's log to the logs URL: the log is written into the attachment file, which is
 * then uploaded through the API client on the application's executor.
 */
public class LogsUploader {
    private final Context context;
    private final String url;

    public LogsUploader(final Context context, final String url) {
        this.context = context;
        this.url = url;
    }

    public void send(final FileLogger logger, final File attachment) {
        try (OutputStream out = new FileOutputStream(attachment, false)) {
            logger.copyTo(out);
        } catch (IOException e) {
            BaseApplication.logError("cannot write logs to " + attachment + ": " + e);
            return;
        }
        final BaseApplication application = InjectingRef.getApplicationInstance(context);
        if (application == null) {
            return;
        }
        application.execute(new Runnable() {
            @Override
            public void run() {
                String result = ApiRequest.uploadFile(application.get(RESTClient.class), attachment, url);
                BaseApplication.logInfo("logs sent to " + url + ": " + result);
            }
        });
    }
}
