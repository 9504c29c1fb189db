package org.fenberex.dialmyapp.app;

import logging.file.core.FileLogger;
import logging.file.core.LogsUploader;

import java.io.File;
import java.io.IOException;

import org.fenberex.dialmyapp.api.RestClientConfiguration;

import app.userdata.DeviceIdentity;

public class LogsSender {
    /**
     * Uploads to the API host's /logs.upload with the network package name and device ID. The
     * attachment file is recreated empty before each send. A null callback is replaced by a new
     * FileLogger built on the files directory.
     */
    public static void sendLogs(BaseApplication application, final FileLogger callback){
                String logsUrl =  "https://" + RestClientConfiguration.getAPIServerHost(application) + "/logs.upload?android=" + BaseApplication.getPackageForNetwork(application) + "&pid=" + DeviceIdentity.getDeviceId(application);
                LogsUploader asyncHttpClient = new LogsUploader(application, logsUrl);
                final File attachmentFile = new File(application.getFilesDir(), "dma_attachement.xml");

                try {
                    if (!attachmentFile.exists()) {
                        attachmentFile.createNewFile();
                    } else {
                        attachmentFile.delete();
                        attachmentFile.createNewFile();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Nothing is sent when the file could not be created or read.
                if (attachmentFile.exists() && attachmentFile.canRead()) {
                    if(callback == null){
                        try {
                            asyncHttpClient.send(new FileLogger(application.getFilesDir()), attachmentFile);
                        } catch (IOException e) {
                        }
                    }else {
                        asyncHttpClient.send(callback, attachmentFile);
                    }
                }

    }
}
