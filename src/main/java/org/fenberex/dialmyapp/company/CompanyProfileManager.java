/*
 * Keeps a local store of company profiles, looked up by phone or by name, backed by an address
 * book file and per-profile files in a "profiles.dir" folder, and refreshes them on periodic sends
 * and server messages. At startup, configure reads address_book.json, strips and decodes a "v1_"
 * prefix when present, loads the text into the ProfileStore, and on first launch merges bundled
 * predefined profiles when their config "time" is newer. Server "update" and "force_update"
 * messages carry names or name-to-version maps, which checkProfilesForUpdate reduces to the
 * missing or older profiles before asking the store to fetch them. Two LRU caches sit over the
 * profile files: a large one that keeps only four summary fields and a small one that keeps the
 * full JSON. storeProfile writes encoded files and primes the summary cache, and listeners hear of
 * changes only when notifyListeners or notifyProfileChanged is called.
 */
package org.fenberex.dialmyapp.company;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import app.company.profiles.CompanyProfile;
import app.company.profiles.ProfileContact;
import app.company.profiles.ProfileStore;
import app.config.Flags;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.ValueReportingSubsystem;
import org.fenberex.dialmyapp.netconnection.NetConnection;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.util.PrefetchManager;
import org.fenberex.dialmyapp.util.StreamUtils;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

/**
 * Subsystem that owns the profile store, its file layout and both caches, and reacts to the
 * scheduler and to server messages through the overridden hooks.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class CompanyProfileManager extends ValueReportingSubsystem{
    /**
     * Boxed copy of the platform constant, 86,400,000 ms.
     */
    public static final Long DAY_IN_MILLIS = DateUtils.DAY_IN_MILLIS;

    /**
     * Runs only when the "DMA_USE_PROFILES_FROM_CDN" preference is true, falling back to the Flags
     * default when the preference is not set; it then starts an address book fetch with a NOOP
     * callback and records the current time, and it returns true in both cases.
     */
    @Override
    public boolean doSend(Object o) throws Exception {
        if(application.getPreferences().getBoolean("DMA_USE_PROFILES_FROM_CDN", Flags.USE_PROFILES_FROM_CDN)){
            logInfo("inside doSend before updateFullCDN");
            profileStore.fetchAddressBook(ITypedCallback.NOOP,false,false,false,null);
            // The timestamp is saved as soon as the fetch call returns, whatever the outcome
            // reported to the NOOP callback.
            saveLastUpdate(System.currentTimeMillis());
        }
        return true;
    }

    @Override
    public void onMessage(JSONObject msg) {
        // A message without "cmd" yields an empty string, which matches neither command.
        String cmd = msg.optString("cmd");

        // "update" and "force_update" differ only in the forceUpdate flag. A message without a
        // "profiles" array is ignored.
        if("update".equals(cmd)){
            JSONArray profilesOnServer = msg.optJSONArray("profiles");

            if(profilesOnServer != null){
                logInfo("updating profiles - " + profilesOnServer);
                checkProfilesForUpdate(profilesOnServer, false);
            }
        }
        if("force_update".equals(cmd)){

            JSONArray profilesOnServer = msg.optJSONArray("profiles");

            if(profilesOnServer != null){
                logInfo("updating profiles - " + profilesOnServer);
                checkProfilesForUpdate(profilesOnServer, true);
            }
        }
    }

    @Override
    public void onPackageReplaced() {
        super.onPackageReplaced();
        // Passes true, so bundled profiles replace stored ones only when the bundled config "time"
        // is strictly newer than the store's version.
        loadPredefinedProfiles(true);
    }

    @Override
    public Long getDefaultUpdateInterval() {
        // 23 hours, which is 82,800,000 ms and just under one day.
        return Long.valueOf(DateUtils.HOUR_IN_MILLIS*23);
    }

    @Override
    public void onStartup() {
        super.onStartup();

        isFirstLaunch();
    }

    /**
     * Receives the set of names split from the newline-separated string given to notifyListeners.
     */
    public static interface UpdateListener {
        void onProfilesUpdated(HashSet<String> profileNames);
    }

    /**
     * Only one instance is held, in the listener field; the flag is passed through unchanged from
     * notifyProfileChanged.
     */
    public static interface ProfileChangeListener {
        void onProfileChanged(String profileName, boolean newProfileWasDownloaded);
    }

    public CompanyProfileManager(Context context) {
        super(context, "CompanyProfileManager", "<unused url>");
    }

    public PrefetchManager prefetchManager;
    public ProfileChangeListener listener;
    public BloomerManager bloomerManager;

    /**
     * One-shot flag shared by findProfile and findCompanyProfile: after either one sets it,
     * neither repeats a missed lookup again.
     */
    public boolean retried = false;
    /**
     * Every read or write of this list synchronizes on the list itself.
     */
    public final List<UpdateListener> listeners = new ArrayList<UpdateListener>();

    /**
     * A null result means no bundled profiles, and loadPredefinedProfiles returns at once.
     */
    public static String readPredefinedContent(BaseApplication application){
        return application.getConfiguration().getPredefinedJsonContent(application);
    }

    public NetConnection netConnection = NetConnection.getInstance(application);

    /**
     * Summary cache of up to 400 entries, since LruCache counts each entry as one by default. On a
     * miss it loads the profile file and keeps only profile, logo, search-title and version as
     * strings. When no file is found it returns and caches an empty object, so getCachedJson does
     * not return null for a missing profile.
     */
    public LruCache<String,JSONObject> profileCache = new LruCache<String,JSONObject>(400){
        @Override
        public JSONObject create(String key) {
            logInfo("creating JSON object for key="+key);
            JSONObject jsonObject = loadJsonObject(key);
            JSONObject jsonObjectNew = new JSONObject();
            try {
                if(jsonObject!=null) {
                  jsonObjectNew.put("profile", jsonObject.optString("profile"));
                  jsonObjectNew.put("logo", jsonObject.optString("logo"));
                  jsonObjectNew.put("search-title", jsonObject.optString("search-title"));
                  jsonObjectNew.put("version", jsonObject.optString("version"));
                }
                return jsonObjectNew;
            } catch (JSONException e) {
                BaseApplication.logInfo("exception while load profile "+key+"  ex="+e);
            }
            return jsonObjectNew;
        }
    };
    /**
     * Full-JSON cache of 40 entries. When loadJsonObject returns null, LruCache stores nothing and
     * get returns null, so a missing profile is read from disk again on each request.
     */
    public LruCache<String,JSONObject> longProfileCache = new LruCache<String,JSONObject>(40){
        @Override
        public JSONObject create(String key) {
            logInfo("creating JSON object long for key="+key);
            return loadJsonObject(key);
        }
    };

    /**
     * Main store; loadPredefinedProfiles builds a temporary ProfileStore and applies it into this
     * one.
     */
    public final ProfileStore profileStore = new ProfileStore(this);
    /**
     * Backed by the private SharedPreferences file named "UserDataManager".
     */
    public final PreferencesHolder preferences =
            new PreferencesHolder(application.getSharedPreferences("UserDataManager", Context.MODE_PRIVATE));

    public static File addressBookFile(BaseApplication application) {
        File fileDir = new File(application.getConfiguration().getFilesDir(application));
        return new File(fileDir, "address_book.json");
    }

    public ProfileContact fetchProfile(String aEncodedPhone){
        return fetchProfileAsync(aEncodedPhone, null);
    }

    public ProfileContact fetchProfileAsync(final String aEncodedPhone, final ITypedCallback<ProfileContact> typedCallback) {
        return profileStore.lookupPhone(aEncodedPhone, typedCallback);
    }

    /**
     * On a miss while retried is still false, it sets the flag and peeks once more. Only the first
     * miss, counted across both find methods, gets a second peek; later misses return null at
     * once.
     */
    public ProfileContact findProfile(String aEncodedPhone){
        ProfileContact peeked = profileStore.peekPhone(aEncodedPhone);

        if(peeked == null && !retried){
            retried = true;
            peeked = profileStore.peekPhone(aEncodedPhone);
        }

        return peeked;
    }

    /**
     * Uses the same shared retried flag as findProfile, so a retry used here is no longer
     * available there, and the reverse.
     */
    public CompanyProfile findCompanyProfile(final String companyName) {
        CompanyProfile companyProfile = profileStore.getProfile(companyName);

        if(companyProfile == null && !retried){
            retried = true;
            companyProfile = profileStore.getProfile(companyName);
        }

        return companyProfile;
    }

    /**
     * Non-forced form of requestCompanyProfileUpdate.
     */
    public void requestCompanyProfile(final String companyName, final ITypedCallback<CompanyProfile> callback){
        requestCompanyProfileUpdate(companyName, false, callback);
    }

    public void requestCompanyProfileUpdate(final String companyName, boolean forceUpdate, final ITypedCallback<CompanyProfile> callback){
        profileStore.loadProfileByName(companyName, forceUpdate, callback);
    }

    public void downloadCompanyProfile(final String url, final ITypedCallback<CompanyProfile> callback) {
        profileStore.requestProfileFromUrl(url, callback);
    }

    public JSONObject getCachedJson(final String companyName){
        return profileCache.get(companyName);
    }

    /**
     * The full profile JSON, read from its file through the long cache; null when none is stored.
     */
    public JSONObject getProfile(final String profileName) {
        return longProfileCache.get(profileName);
    }

    /**
     * The summary of a profile: name, logo, search-title and version.
     */
    public JSONObject getCompanyInfo(final String profileName) {
        return getCachedJson(profileName);
    }

    public PreferencesHolder getPreferences(){
        return preferences;
    }

    /**
     * Tries the "v1_" file first: it reads the text, decodes it with BaseApplication.decode and
     * parses it. When that file is absent, it reads the legacy file and parses it as plain JSON. A
     * missing file or any decode or parse failure gives null.
     */
    public final JSONObject loadJsonObject(String profileName) {
        logInfo("loading JSON object for key="+profileName);
        // Every call logs each frame of the current call stack, one log line per frame.
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        for (StackTraceElement e : stackTraceElements) {
            logInfo(e.toString());
        }
        String stringContents = null;
        File fileProfile = getProfileFile(profileName);
        if(fileProfile.exists()){
            stringContents = StreamUtils.getStreamContents(fileProfile);
            try{
                stringContents = BaseApplication.decode(stringContents);
                return new JSONObject(stringContents);
            }
            catch (JSONException e){
                BaseApplication.logError("exception in retrieving profile JSONException="+e);
            }
            catch (UnsupportedEncodingException e) {
                BaseApplication.logError("exception in retrieving profile decoding error="+e);
            } catch (IllegalArgumentException e){
                BaseApplication.logError("load profile; decoding error: " + e.getLocalizedMessage() + "; toDecode: " + stringContents);
            }
            // A "v1_" file that fails to decode or parse returns null here, and the legacy file is
            // not consulted.
            return null;
        }

        // fall back to the legacy, unencoded profile file
        File file = getLegacyProfileFile(profileName);
        if(file.exists() == false){
            return null;
        }


        stringContents = StreamUtils.getStreamContents(file);
        try {
            return new JSONObject(stringContents);
        } catch (JSONException e) {
        }
        return null;
     }

    /**
     * Splits on newlines into a set, so "a\nb\na" delivers {a, b}. A null or empty string notifies
     * no one. Callbacks run while the list lock is held and the list is being iterated, so a
     * callback must not add or remove listeners.
     */
    public void notifyListeners(final String changeNames) {
        if(!TextUtils.isEmpty(changeNames)){
            final HashSet<String> names = new HashSet<String>(Arrays.asList(changeNames.split("\n")));
            synchronized (listeners){
                for(UpdateListener updateListener : listeners){
                    updateListener.onProfilesUpdated(names);
                }
            }
        }
    }

    /**
     * Removes the profile from the store and from both caches, then deletes only its "v1_" file.
     * Exceptions from the delete are logged and not rethrown.
     */
    public void removeProfile(final String profileName) {
        profileStore.removeProfile(profileName);
        profileCache.remove(profileName);
        longProfileCache.remove(profileName);
        try {
            File file = getProfileFile(profileName);
            if (file != null) file.delete();
        } catch (Throwable e) {
            BaseApplication.logInfo("Cannot remove profile file: " + e);
        }
    }

    public void removeUpdateListener(final UpdateListener updateListener) {
        synchronized (listeners){
            listeners.remove(updateListener);
        }
    }

    /**
     * Writes the whole JSON, encoded with BaseApplication.encode, to the file the caller gives.
     * The summary cache is updated first, keyed by the object's "profile" field. The full cache is
     * left alone, so an older full copy stays there until it is evicted or clearCache runs.
     */
    public void storeProfile(File fileProfiles, JSONObject jsonObject) {
        try{
            String content = jsonObject.toString();

            JSONObject jsonObjectNew = new JSONObject();
            jsonObjectNew.put("profile", jsonObject.optString("profile"));
            jsonObjectNew.put("logo", jsonObject.optString("logo"));
            jsonObjectNew.put("search-title", jsonObject.optString("search-title"));
            jsonObjectNew.put("version", jsonObject.optString("version"));
            
            profileCache.put(jsonObject.optString("profile"), jsonObjectNew);

            FileOutputStream fout = new FileOutputStream(fileProfiles);
            PrintWriter writer = new PrintWriter(fout);
            writer.print(BaseApplication.encode(content));
            writer.flush();
            writer.close();
        }
        catch (IOException e){
            BaseApplication.logError("exception in storing profile="+e);
        }
        catch (JSONException e) {
            BaseApplication.logError("exception in storing profile="+e);
        }

    }

    /**
     * Does nothing when no listener is set.
     */
    public void notifyProfileChanged(final String profileName, boolean downloaded) {
        if(listener!=null){
            listener.onProfileChanged(profileName,downloaded);
        }
    }

    /**
     * Reads the bundled profile content and takes the "time" field of local/config.json as its
     * version. With checkVersions false it always loads. Otherwise it loads only when that time is
     * strictly greater than the store's version: a time of 501 against a version of 500 loads, and
     * 500 against 500 is skipped. JSON errors end the method without logging.
     */
    public final void loadPredefinedProfiles(boolean checkVersions) {
        final String predefinedProfilesContent = readPredefinedContent(application);
        if(predefinedProfilesContent == null) return;

        final ProfileStore updateStore = new ProfileStore(this);

        try {
            String content = StreamUtils.getStreamContents(StreamUtils.openAsset(application, "asset:///local/config.json"));
            JSONObject jsonObject = new JSONObject(content);
            // A missing "time" reads as 0.
            updateStore.version = jsonObject.optLong("time");

            if(!checkVersions || updateStore.version>profileStore.version){
                logInfo("loading update from predefined as update.verion="+updateStore.version+" and state.version="+profileStore.version+" and loaded="+checkVersions);
            }
            else{
                logInfo("not loading update from predefined as update.verion="+updateStore.version+" and state.version="+profileStore.version+" and loaded="+checkVersions);
                return;
            }

            updateStore.loadSingleProfileJson(new JSONObject(predefinedProfilesContent));
            // The callback logs every profile name now in the main store and then sends a debug
            // broadcast.
            profileStore.applyProfiles(updateStore,false, true, true, new ITypedCallback(){
                @Override
                public void onSucceed( Object result ) {
                    for (CompanyProfile cp : profileStore.getProfileCollection()) {
                        logInfo("Predefined: " + cp.getProfileName());
                    }
                    application.debugBroadcast("PREDEFINED LOADED");
                }
            });
        } catch (JSONException e) {}
    }

    /**
     * Keeps the update period and requests no complete address book download.
     */
    public void checkProfilesForUpdate(final JSONArray profiles, boolean forceUpdate) {
       checkProfilesForUpdate(profiles, forceUpdate, false, false);
    }

    /**
     * Each array entry is either a plain name, which is always queued, or an object mapping names
     * to versions. An object entry queues a name only when no local profile exists or the local
     * version is lower: {"x": 7} queues x at local version 5 but not at 7. A non-numeric version
     * reads as 0, so only missing profiles are queued. The LinkedHashSet drops duplicates and
     * keeps first-seen order, and an empty result makes no store call.
     */
    public void checkProfilesForUpdate(final JSONArray profiles, boolean forceUpdate, boolean  ignoreUpdatePeriod, boolean shouldDownloadCompleteAddressBook) {
        final LinkedHashSet<String> profilesToUpdate = new LinkedHashSet<String>();
        for (int i = 0; i!=profiles.length(); i++){
            JSONObject jsonObject = profiles.optJSONObject(i);
            if (jsonObject == null){
                String name = profiles.optString(i);
                if(name != null){
                    profilesToUpdate.add(name);
                }
            }
            else {
                Iterator<String> keys = jsonObject.keys();
                while(keys.hasNext()){
                    String name = keys.next();
                    long version = jsonObject.optLong(name);
                    // This lookup may use up the shared one-shot retry.
                    CompanyProfile companyProfile = findCompanyProfile(name);
                    BaseApplication.logInfo("companyProfile "+name+" check for update required "+companyProfile);
                    if (companyProfile == null || companyProfile.getVersion() < version){
                        if(companyProfile != null) {
                            BaseApplication.logInfo("companyProfile  " + name + "  version " + companyProfile.getVersion() + " less then current from server:" + version);
                        }
                        else{
                            BaseApplication.logInfo("companyProfile "+name+ " is null, so try to update");

                        }
                        profilesToUpdate.add(name);
                    }
                }
            }
        }

        if(!profilesToUpdate.isEmpty()){
            profileStore.updateProfilesWithCheck(ITypedCallback.NOOP, false, forceUpdate, ignoreUpdatePeriod, shouldDownloadCompleteAddressBook, profilesToUpdate.toArray(new String[profilesToUpdate.size()]));
        }
    }

    @Override
    public void configure() {
        super.configure();

        File addressBookFile = addressBookFile(application);
        String content = StreamUtils.getStreamContents(addressBookFile);
        logInfo("address_book found="+content);

        if(content!=null) {
             // Only prefixed content is decoded; content without the prefix is loaded as it is,
             // and a decoding failure discards it so nothing is loaded.
             if (content.startsWith("v1_")) {
                  content = content.replaceFirst("v1_", "");
                  try {
                    content = BaseApplication.decode(content);
                } catch (UnsupportedEncodingException e) {
                    content=null;
                    BaseApplication.logInfo("failed to load address_book");
                }
            }

        }
        if(content!=null) {
             profileStore.loadFromString(content);
        }
        // Sent whether or not any content was loaded.
        application.debugBroadcast("ADDRESS BOOK LOADED");

        if(isFirstLaunch()){
            loadPredefinedProfiles(true); // load predefined profiles if persistent content is old
        }
    }

    public void addUpdateListener(UpdateListener listener) {
        synchronized (listeners){
            listeners.add(listener);
        }
    }

    public void clearCache() {
        // Clears only the full-JSON cache; summaries in profileCache stay.
        longProfileCache.evictAll();
    }

    public void refreshAddressBook(ITypedCallback<String> typedCallback, boolean shouldDownloadCompleteAddressBook) {
        // A forced update with no profile names given; a null callback is replaced with NOOP.
        profileStore.updateProfilesWithCheck(typedCallback != null ? typedCallback : ITypedCallback.NOOP, false, true, false, shouldDownloadCompleteAddressBook);
    }

    public Collection<CompanyProfile> getCompanyProfiles() {
        return profileStore.getProfileCollection();
    }

    @Override
    public Object wantToSend() {
        // Returning null when there is no connection means there is no payload to send.
        if(!checkNetConnection())
            return null;
        return Boolean.TRUE;
    }

    /**
     * Creates the folder on every call. The file name is the UTF-8 name in URL-safe Base64 without
     * padding or line breaks, so "ab" becomes "YWI" and the name cannot contain '/'.
     */
    public File getLegacyProfileFile(final String profileName){
        File fileDir = new File(application.getConfiguration().getFilesDir(application));
        File fileProfiles = new File(fileDir, "profiles.dir");
        fileProfiles.mkdirs(); //assert folder
        String hashedName = null;
        try {
            hashedName = Base64.encodeToString(profileName.getBytes("UTF-8"),Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (UnsupportedEncodingException e) {
        }
        return new File(fileProfiles, hashedName);
    }

    /**
     * Same encoding with a "v1_" prefix, so "ab" maps to "v1_YWI"; the prefix keeps encoded-format
     * files apart from legacy files in the same folder.
     */
    public File getProfileFile(final String profileName){
        File fileDir = new File(application.getConfiguration().getFilesDir(application));
        File fileProfiles = new File(fileDir, "profiles.dir");
        fileProfiles.mkdirs(); //assert folder
        String hashedName = null;
        try {
            hashedName = "v1_"+Base64.encodeToString(profileName.getBytes("UTF-8"),Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (UnsupportedEncodingException e) {
        }
        return new File(fileProfiles, hashedName);
    }

    /**
     * Loads the full JSON through the long cache, copies its four summary fields into
     * profileCache, and returns the full object. When no profile is stored it returns null and
     * leaves the summary cache unchanged.
     */
    public JSONObject promoteProfileToCache(final String companyName) {
        JSONObject jsonObject = longProfileCache.get(companyName);
        JSONObject jsonObjectNew = new JSONObject();
        if(jsonObject!=null){
            try {
              jsonObjectNew.put("profile", jsonObject.optString("profile"));
              jsonObjectNew.put("logo", jsonObject.optString("logo"));
              jsonObjectNew.put("search-title", jsonObject.optString("search-title"));
              jsonObjectNew.put("version", jsonObject.optString("version"));
              profileCache.put(companyName, jsonObjectNew);
            } catch (JSONException e) {
                BaseApplication.logInfo("exception while load profile "+companyName+"  ex="+e);
            }
        }
        return jsonObject;
    }
}
