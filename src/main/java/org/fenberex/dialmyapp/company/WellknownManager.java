/*
 * Keeps a local manifest that maps resource keys to hashes or versions, plus the resource files
 * themselves, in a "wellknown" directory, and refreshes both from a server. configure loads the
 * manifest, moving it between storage formats or falling back to a bundled asset. doSend runs
 * under a shared static lock: it asks for the server manifest with an ETag, diffs it with
 * findChangedItems, and downloads the changed files either from a CDN with MD5 checks or as Base64
 * from a POST. Files are written under fileLock's write lock, and getContent reads them under the
 * read lock. The new manifest and ETag are stored only after a run with no errors.
 */
package org.fenberex.dialmyapp.company;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.io.IOUtils;
import app.net.response.BytesResponseHandler;
import app.net.response.JsonResponseHandler;
import net.request.Request;
import net.request.Response;
import net.request.HttpMethod;

import app.config.Flags;

import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.GAManager;
import org.fenberex.dialmyapp.app.ValueReportingSubsystem;
import org.fenberex.dialmyapp.userdata.ConfigurationDataManager;
import org.fenberex.dialmyapp.util.StreamUtils;

public class WellknownManager extends ValueReportingSubsystem {

    /**
     * Callback run after each file that fetchFilesFromServer writes; a true return from
     * onFileUpdated is counted as an error by that method.
     */
    public static abstract class FileUpdateListener {
        public abstract boolean onFileUpdated(File file, String testPath, String hash);
    }

    /**
     * In-memory manifest from resource key (a path relative to wellknownDir) to its version or MD5
     * hex string. It is null until configure runs.
     */
    public JSONObject wellknownJson;

    public File wellknownDir;

    /**
     * Plain JSON manifest; configure reads it only when neither stored form exists, then saves it
     * in the current form and deletes it.
     */
    public File jsonFile;

    /**
     * Manifest written through BaseApplication.encode when encrypted storage is off.
     */
    public File encFile;

    /**
     * Manifest written through BaseApplication.writeEncryptedFile when Flags.useEncryptedStorage
     * is on.
     */
    public File encryptedFile;

    /**
     * Write lock guards file and manifest writes; getContent takes the read lock, so readers never
     * see a file halfway through a write.
     */
    public final ReentrantReadWriteLock fileLock = new ReentrantReadWriteLock();

    public final Collection<FileUpdateListener> listeners = Collections.synchronizedCollection(new ArrayList<FileUpdateListener>());

    public WellknownManager(Context context) {
        super(context, "WellknownManager", "<unused url>");
        wellknownDir = new File(application.getConfiguration().getFilesDir(context), "wellknown");
        wellknownDir.mkdirs();
        jsonFile = new File(wellknownDir, "wellknown.json");
        encFile = new File(wellknownDir, "wellknown_enc.json");
        encryptedFile = new File(wellknownDir, "wellknown_encrypted.json");
    }

    public static boolean isAssetUrl(String url){
        return url.matches("(http|https)://.*/assets.*");
    }

    public static boolean isZipUrl(String url){
        return url.matches("zip://.*/wellknown_.*");
    }


    @Override
    public boolean doSend(Object message) throws Exception {
        synchronized (syncLock) {
            logInfo("Request update");
            // Skips the request, returning true, unless a report is pending or the update period
            // has passed.
            if (!reportPending.get() && !checkUpdatePeriodPassed()) {
                return true;
            }

            reportPending.set(false);
            // Records the attempt time before any network work, so a failing request still waits
            // for the next period.
            saveDataAndScheduleUpdate("wellknown", System.currentTimeMillis());
            if(preferences.getBoolean("dma_use_wellknown_hash_verification", true))
                verifyLocalFiles();

            String host = RestClientConfiguration.getAPIServerHost(application.getPreferences(), "wellknown_udpate");
            // The CDN URL passes the API host, with the domain suffix removed, as a query
            // parameter.
            String cdnUrl = "https://" + RestClientConfiguration.getStorageServerHost(application, "wellknown_update")  + "/wellknown/update?host=" + host.replace(".appvendor.example", "");
            String url  =  application.getPreferences().getBoolean("dma_use_cdn_wellknown", Flags.useCdnWellknownByDefault) ? cdnUrl : "/wellknown/update" ;

            Request request = new Request(HttpMethod.GET, url);
            request.setResponseHandler(new JsonResponseHandler());
            request.setUseCache(Boolean.TRUE);
            String eTag = application.getPreferences().getString("WELLKNOWN_ETAG_KEY");
            logInfo("etag in preferences=" + eTag);
            // A stored ETag lets the server answer 304 when the manifest is unchanged.
            if (eTag != null) {
                request.addHeader("If-None-Match", eTag);
            }
            final Response response = netConnection.execute(request);
            // Read before the 304 check, and looked up under the lowercase header name.
            eTag = (String) response.getHeaders().get("ETag".toLowerCase());
            logInfo("responsecode for GET wellknown/update=" + response.getCode());
            if (response.getCode() == 304) {
                //server didn't update wellknown
                return false;
            }

            JSONObject responseJSON = (JSONObject) response.getBody();
            if (responseJSON != null) {
                // Computed against the manifest held before this run; the server manifest itself
                // is saved only after a successful fetch.
                JSONObject changedJson = findChangedItems(responseJSON);
                logInfo("responseJSON=" + responseJSON);
                if(preferences.getBoolean("dma_use_cdn_wellknown", Flags.useCdnWellknownByDefault)) {
                    return fetchFilesFromCdn(changedJson, eTag, responseJSON);
                }
                else {
                    return fetchFilesFromServer(changedJson, eTag, responseJSON);
                }
            } else {
                GAManager.sendEvent(application, "json_parse_error", " " + response.getBody());
                return false;
            }
        }
    }

    /**
     * Returns only the keys whose value differs from the local manifest or is missing from it. An
     * updated key carries the old local value and a new key carries "". For example, local
     * {a:1,b:2} and server {a:1,b:3,c:4} give {b:2,c:""}. Keys present only locally are ignored. A
     * JSONException on one key is printed and the loop goes on with the others.
     */
    public final JSONObject findChangedItems(JSONObject responseJSONObject) {
        JSONObject changedJson = new JSONObject();
        Iterator<String> keys = responseJSONObject.keys();
        while (keys.hasNext()) {
            try {
                String key = keys.next();
                if (wellknownJson.has(key)) {
                    if (!wellknownJson.get(key).equals(responseJSONObject.get(key))) {
                        logInfo("Updated item in wellkonwn="+key+":"+ responseJSONObject.get(key));
                        changedJson.put(key, wellknownJson.get(key));
                    }
                } else {
                    logInfo("New item in wellkonwn="+key+":"+ responseJSONObject.get(key));
                    changedJson.put(key, "");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return changedJson;
    }

    /**
     * Downloads every changed file into "<key>.tmp" first and renames them only after the whole
     * loop, so a hash mismatch or a failed download leaves the live files and the stored manifest
     * untouched. Each file's expected MD5 comes from the server manifest, not from changedJson.
     */
    public final boolean fetchFilesFromCdn(JSONObject changedJson, String eTag, JSONObject responseJSON) throws IOException {
        Iterator<String> keys = changedJson.keys();

        boolean errors = false;
        while (keys.hasNext()) {
            try {
                String key = keys.next();
                // optString yields "" for a missing key, which the hash check below rejects.
                String hash = responseJSON.optString(key);
                // Appending the hash gives each file version its own URL, so a cached copy of an
                // older version is not reused.
                String url = "https://cdn.appvendor.example/assets/" + key+"?"+hash;
                Request request = new Request(HttpMethod.GET, url);
                request.setUseCache(Boolean.TRUE);
                request.setRetryEnabled(true);
                request.setResponseHandler(new BytesResponseHandler());
                final Response response = netConnection.runSync(request);
                final byte[] body = (byte[]) response.getBody();

                logInfo("Got file update: " + key);
                String md5 = md5Hex(body);

                // Returns false at once, before any rename, so the live files and the manifest
                // stay as they were.
                if (TextUtils.isEmpty(hash) || !hash.equalsIgnoreCase(md5)) {
                    logInfo("hash of the file "+key+" from server and from wellknown is not equal, quitting hash in wellknown: "+hash+" hash from file:"+md5);
                    return false;
                }
                // Written beside the live file; writeFile rejects keys that would resolve outside
                // wellknownDir.
                writeFile(key + ".tmp", body);

            } catch (Exception e) {
                logError(e);
                errors = true;
            }
        }
        // Any download or write failure stops the run before any rename.
        if (errors) {
            return false;
        }
        logInfo("All files are retrieved, and stored as a tmp files. Will move it to prod");

        Iterator<String> keys2 = changedJson.keys();
        while (keys2.hasNext()) {
            try {
                String key = keys2.next();
                String hash = responseJSON.optString(key);

                File tmpFile = new File(wellknownDir, key + ".tmp");
                File newFile = new File(wellknownDir, key);
                // The same directory-containment check as writeFile, applied to both the source
                // and the target of the rename.
                if (!isInsideDir(wellknownDir, tmpFile) || !isInsideDir(wellknownDir, newFile)) {
                    throw new IOException("Invalid path: " + key);
                }

                // Clears the old file first so the rename does not meet an existing target.
                if (newFile.exists())
                    newFile.delete();

                if(tmpFile.renameTo(newFile))
                {
                    logInfo("file "+key + ".tmp renamed to  " + key);
                    // The in-memory manifest is updated for each renamed file, even if a later
                    // rename fails.
                    wellknownJson.put(key, hash);
                }
                else
                {
                    logInfo("failed to rename file "+key + ".tmp renamed to  " + key);
                    errors = true;
                }

            } catch (Exception e) {
                logError(e);
                errors = true;
            }
        }

        // Stores the full server manifest and its ETag only when there was something to apply or
        // an ETag came back, and no step failed.
        if ((changedJson.length() > 0 || !TextUtils.isEmpty(eTag)) && !errors) {
            saveJson(responseJSON);
            logInfo("wellknown store eTag=" + eTag);
            application.getPreferences().putString("WELLKNOWN_ETAG_KEY", eTag);
        }
        return !errors;
    }

    /**
     * Sends changedJson, which holds old values or "", and receives an object whose keys are
     * "path@version" and whose values are Base64 file contents. Each file is written, added to the
     * manifest and announced to the listeners. Any failure, or any listener returning true, keeps
     * the manifest and ETag from being saved.
     */
    public final boolean fetchFilesFromServer(JSONObject changedJson, String eTag, JSONObject responseJSON) throws IOException {
        Request request = new Request(HttpMethod.POST, "/wellknown/update?exactly-as=true");
        request.setBody(changedJson.toString());
        request.setUseCache(Boolean.TRUE);
        request.setRetryEnabled(true);
        request.setResponseHandler(new JsonResponseHandler());
        final Response response = netConnection.runSync(request);
        final JSONObject body = (JSONObject) response.getBody();
        // A missing or unparsable response body aborts the run and saves nothing.
        if (body == null) {
            return false;
        }

        logInfo("Got files update: " + body.length() + " eTag=" + eTag);

        Iterator<String> keys = body.keys();

        boolean errors = false;
        while (keys.hasNext()) {
            String key = keys.next();
            // Splits at the first '@', so "img/a.png@3f2a" gives path "img/a.png" and version
            // "3f2a". These lines sit outside the try, so a key without '@' throws out of the
            // method.
            int separator = key.indexOf('@');
            String version = key.substring(separator + 1);
            String path = key.substring(0, separator);

            logInfo("Got file update: " + path);
            try {
                // Held only while this one file is written; listeners run after the lock is
                // released.
                fileLock.writeLock().lock();

                File file = new File(wellknownDir, path).getAbsoluteFile();
                try {
                    if (!isInsideDir(wellknownDir, file)) {
                        throw new IOException("Invalid path: " + path);
                    }
                    byte[] encodedContent = Base64.decode(body.getString(key), Base64.DEFAULT);
                    // Removes a directory that occupies the target path so a file can be created
                    // there; File.delete removes only an empty directory.
                    if (file.exists() && file.isDirectory()) {
                        file.delete();
                    }
                    // Creates any subdirectories the path needs under wellknownDir.
                    file.getParentFile().mkdirs();
                    FileOutputStream output = new FileOutputStream(file);
                    ByteArrayInputStream input = new ByteArrayInputStream(encodedContent);
                    IOUtils.copy(input, output);
                    output.close();

                    wellknownJson.put(path, version);
                } finally {
                    fileLock.writeLock().unlock();
                }

                //call event handlers
                errors |= notifyListeners(file, path, version);

            } catch (Exception e) {
                logError(e);
                errors = true;
            }
        }

        if ((body.length() > 0 || !TextUtils.isEmpty(eTag)) && !errors) {
            // store updated wellknown
            saveJson(responseJSON);
            logInfo("wellknown store eTag=" + eTag);
            application.getPreferences().putString("WELLKNOWN_ETAG_KEY", eTag);
        }
        return !errors;
    }

    /**
     * ORs the results of all registered listeners in iteration order and calls every one, even
     * after one has returned true.
     */
    public final boolean notifyListeners(File file, String path, String version) {
        boolean result = false;
        for (FileUpdateListener listener : listeners) {
            result |= listener.onFileUpdated(file, path, version);
        }
        return result;
    }

    /**
     * Writes the manifest in the form chosen by Flags.useEncryptedStorage under the write lock.
     * Security and I/O failures are logged here and not passed to the caller.
     */
    public final void saveJson(JSONObject json) throws IOException {
        fileLock.writeLock().lock();
        try {
            if (Flags.useEncryptedStorage) {
                // When the target file is absent, wellknownDir is rebuilt from the current files
                // directory and created, so the write has a directory to land in.
                if(!encryptedFile.exists()) {
                    wellknownDir = new File(application.getConfiguration().getFilesDir(application), "wellknown");
                    wellknownDir.mkdirs();
                }
                BaseApplication.writeEncryptedFile(application, wellknownDir, "wellknown_encrypted.json", json.toString());
            } else {
                if(!encFile.exists()) {
                    wellknownDir = new File(application.getConfiguration().getFilesDir(application), "wellknown");
                    wellknownDir.mkdirs();
                    encFile = new File(wellknownDir, "wellknown_enc.json");
                }
                writeJsonToFile(encFile, json);
            }
        } catch (final GeneralSecurityException | IOException e) {
            BaseApplication.info("Cannot write to the file: " + e);
        } finally {
            fileLock.writeLock().unlock();
        }
    }

    /**
     * Writes bytes to a path relative to wellknownDir under the write lock. Paths that resolve
     * outside the directory are rejected with an IOException before anything is written.
     */
    public final void writeFile(String path, byte[] decodedContent) throws IOException {
        fileLock.writeLock().lock();
        File file = new File(wellknownDir, path).getAbsoluteFile();
        try {
            if (!isInsideDir(wellknownDir, file)) {
                throw new IOException("Invalid path: " + path);
            }

            if(file.exists() && file.isDirectory())
                file.delete();

            file.getParentFile().mkdirs();
            FileOutputStream fos = new FileOutputStream(file);
            logInfo("writing file " + file);
            IOUtils.copy(new ByteArrayInputStream(decodedContent), fos);
            logInfo("copied file to " + file);
            fos.close();
            logInfo("closed file " + file);
        }finally {
            fileLock.writeLock().unlock();
        }
    }

    /**
     * Takes no lock of its own; saveJson calls it while holding the write lock.
     */
    public final void writeJsonToFile(File encFile, JSONObject json) throws IOException {
        FileOutputStream fos = new FileOutputStream(encFile);
        String encoded = BaseApplication.encode(json.toString());
        // The encoded text is written in the platform default charset.
        IOUtils.copy(new StringReader(encoded), fos, Charset.defaultCharset());
        fos.close();
    }

    @Override
    public void configure() {
        super.configure();
        try {
            if (Flags.useEncryptedStorage && encryptedFile.exists()) {
                wellknownJson = new JSONObject(BaseApplication.readEncryptedFile(application, wellknownDir, "wellknown_encrypted.json"));
            } else if (encFile.exists()) {
                wellknownJson = new JSONObject(BaseApplication.decode(StreamUtils.getStreamContents(new FileInputStream(encFile))));
                if (Flags.useEncryptedStorage) {
                    saveJson(wellknownJson);
                    encFile.delete();
                }
            } else {
                wellknownJson = new JSONObject(StreamUtils.getStreamContents(new FileInputStream(jsonFile)));
                saveJson(wellknownJson);
                jsonFile.delete();
            }
        } catch (Exception e) {
            try {
                InputStream is = application.getAssets().open("platform/wellknown.json");
                String jsonString = StreamUtils.getStreamContents(is);
                wellknownJson = new JSONObject(jsonString).getJSONObject("resources");
                saveJson(wellknownJson);
            } catch (Exception e1) {
                wellknownJson = new JSONObject();
                try {
                    saveJson(wellknownJson);
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. The
     * separator added to the prefix means a base of "/f/wellknown" does not match
     * "/f/wellknown2/x", and the directory itself is not counted as inside. An IOException counts
     * as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the digest as lowercase hex with two digits per byte: a byte of 0x0A gives "a",
     * padded to "0a", for 32 characters in all. If MD5 is unavailable the result is "", which no
     * comparison in this class accepts.
     */
    public static String md5Hex(byte[] bytes) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(bytes);
            byte digest[] = md.digest();
            StringBuilder result = new StringBuilder();
            for (int i = 0, digestLength = digest.length; i < digestLength; i++) {
                String hex = Integer.toHexString(0xFF & digest[i]);
                while (hex.length() < 2) {
                    hex = "0" + hex;
                }
                result.append(hex);
            }

            return result.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    // 1 day
    public static final Long DEFAULT_UPDATE_INTERVAL = DateUtils.DAY_IN_MILLIS;

    /**
     * Static, so doSend calls are serialized across all instances.
     */
    public static Object syncLock = new Object();

    @Override
    public Long getDefaultUpdateInterval() {
        return DEFAULT_UPDATE_INTERVAL;
    }

    public byte[] getContent(String url) {
        byte[] result;
        logInfo("Get stream: " + url);
        String resourceName;
        if(isZipUrl(url)) {
            // Everything after the first ".zip" becomes the resource name.
            resourceName = url.substring(url.indexOf(".zip") + 4);
        }
        else if(isAssetUrl(url)) {
            // The greedy ".*" removes everything up to the last "/assets" in the URL.
            resourceName = url.replaceFirst("(http|https)://.*/assets", "");
        }else return null;

        if (wellknownJson != null && "/wellknown.json".equalsIgnoreCase(resourceName)) {
            try {
                return wellknownJson.toString().getBytes("utf-8");
            } catch (UnsupportedEncodingException e) {
                logError(e);
            }
        } else {
            fileLock.readLock().lock();
            try {
                File file = new File(wellknownDir, resourceName);
                if (!isInsideDir(wellknownDir, file)) {
                    return null;
                }

                if (file.exists()) {
                    try {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        FileInputStream input = new FileInputStream(file);
                        IOUtils.copy(input, stream);
                        input.close();
                        result = stream.toByteArray();
                    } catch (Exception e) {
                        logError(e);
                        return null;
                    }
                    return result;
                }
            } finally {
                fileLock.readLock().unlock();
            }

            // Reached only when no local copy exists; the host in this URL is a placeholder for
            // the asset lookup.
            return StreamUtils.getAssetAsByteArray(application, "http://anyhost/assets" + resourceName);
        }

        return null;
    }

    @Override
    public Object wantToSend() {
        // Without a network connection, nothing is queued and no next update is scheduled.
        if (!checkNetConnection()) {
            return null;
        }

        boolean send = ConfigurationDataManager.isInScope(application);

        // When out of scope, only the next check is scheduled.
        if(!send){
            scheduleNextUpdate();
            return null;
        }

        return wrapRequest("wellknown");
    }

    public Object wrapRequest(String s) {
        return s;
    }

    /**
     * Rebuilds the manifest from the entries whose local file, or bundled asset when no file
     * exists, hashes to the recorded value. It replaces and saves the manifest only when at least
     * one entry failed. An entry that throws an exception is left out of the rebuilt manifest but
     * does not count as a failure.
     */
    public final void verifyLocalFiles(){
        JSONObject json = new JSONObject();
        boolean ok = true;
        Iterator<String> keys = wellknownJson.keys();
        while(keys.hasNext()){
            try {
                String key = keys.next();
                String version = wellknownJson.getString(key);
                byte[] result;
                File file = new File(wellknownDir, key);

                if (file.exists()) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    FileInputStream input = new FileInputStream(file);
                    IOUtils.copy(input, stream);
                    input.close();
                    result = stream.toByteArray();
                }else{
                    result = StreamUtils.getAssetAsByteArray(application,"http://anyhost/assets/"+key);
                }

                // A missing asset (null) or a hash mismatch drops the key from the rebuilt
                // manifest.
                if(result ==null || !version.equalsIgnoreCase(WellknownManager.md5Hex(result))){
                    ok = false;
                    continue;
                }
                json.put(key,version);
            }catch(JSONException ex){
                logError(ex);
            }catch(IOException ex){
                logError(ex);
            }

        }
        if(!ok) {
            try {
                wellknownJson = json;
                saveJson(wellknownJson);
            } catch (IOException ex) {
                logError(ex);
            }
        }
    }

    /**
     * Re-resolves all paths against the current files directory before loading, so a changed
     * storage location is picked up.
     */
    public void reload() {
        wellknownDir = new File(application.getConfiguration().getFilesDir(application), "wellknown");
        wellknownDir.mkdirs();
        jsonFile = new File(wellknownDir, "wellknown.json");
        encFile = new File(wellknownDir, "wellknown_enc.json");
        encryptedFile = new File(wellknownDir, "wellknown_encrypted.json");
        configure();
    }
}
