/*
 * Keeps the in-memory catalogue of company profiles and the phone-number index. It fills them from
 * the saved address book, the CDN address book, the POST update endpoint or single lookups, and
 * persists them. Each download path loads its response into a scratch ProfileStore and then calls
 * applyProfiles on the live store. applyProfiles rewrites the phone index, stores each profile
 * file, saves the configuration and finally runs the queued waiter callbacks and listener
 * notifications. lookupPhone parks callbacks in the phones map while requestPhoneDelayed asks the
 * server, and applyProfiles or notifyPhoneWaiters answers them when the waiter list is replaced or
 * removed. Update checks are throttled by a last-update time kept in preferences.
 */
package app.company.profiles;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.util.ITypedCallback;

import app.config.Flags;
import app.net.response.JsonResponseHandler;
import app.net.response.RawStringResponseHandler;
import net.request.HttpMethod;
import net.request.Request;
import net.request.Response;
import net.request.ResponseListener;
import app.userdata.DeviceIdentity;

/**
 * Holds company profiles by name and a phone map. A phones value is a profile name String, the
 * shared NO_PROFILE sentinel (known to have no profile), or a LinkedList of callbacks waiting on a
 * server lookup. Only the String values are written by saveConfiguration.
 */
public class ProfileStore {

    /**
     * Twenty-three hours in milliseconds: 1000 * 60 * 60 * 23 = 82,800,000. It applies when
     * preferences hold no server-provided interval.
     */
    public static final Long defaultUpdateInterval = (long) (1000 * 60 * 60 * 23);
    /**
     * Compared by identity in lookupPhone and peekPhone, where it makes both return null without
     * starting a server request.
     */
    public static final Object NO_PROFILE = new Object();

    /**
     * Keyed by profile name. applyProfiles puts light CompanyProfile objects here (name, logo,
     * version), while the full JSON goes to per-profile files.
     */
    public final ConcurrentHashMap<String, CompanyProfile> profiles = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, Object> phones = new ConcurrentHashMap<>();
    public final CompanyProfileManager manager;

    /**
     * Highest store version seen. The load methods only raise it, applyProfiles copies a positive
     * version from a merged store, buildUpdateRequest sends it as sync-since and saveConfiguration
     * writes it.
     */
    public long version;

    public ProfileStore(final CompanyProfileManager manager) {
        this.manager = manager;
    }

    public static CompanyProfileManager getManager(ProfileStore store) {
        return store.manager;
    }

    public static ConcurrentHashMap<String, CompanyProfile> getProfiles(ProfileStore store) {
        return store.profiles;
    }

    public static ConcurrentHashMap<String, Object> getPhones(ProfileStore store) {
        return store.phones;
    }

    /**
     * Static forwarders called from the anonymous runnable in requestPhoneDelayed. The retry
     * receives the already incremented attempt count.
     */
    public static void retryPhoneRequest(ProfileStore store, String phone, int attempts) {
        store.requestPhoneDelayed(phone, attempts);
    }

    public static void finishPhoneRequest(ProfileStore store, String phone) {
        store.notifyPhoneWaiters(phone);
    }

    /**
     * Issues one asynchronous CDN download. The profile version is appended as "&v=<version>", so
     * url must already carry a query string. The "profile" object of each body is appended to the
     * shared Profiles array; a failing put is only logged. When the body is not null, callback
     * receives the whole response object.
     */
    public final void downloadProfileFromCdn(final JSONArray Profiles, final AtomicInteger counter,
                                        String url, long version, final ITypedCallback<JSONObject> callback) {

        final Request request = new Request(HttpMethod.GET, url + "&v=" + version);
        request.setResponseHandler(new JsonResponseHandler());
        request.setResponseListener(new ResponseListener() {
            @Override
            public void onResponse(Response response) {
                final JSONObject jsonObject;
                // Responses of one batch share the Profiles array and the counter, so each
                // response is handled under a lock on that array.
                synchronized (Profiles) {
                    jsonObject = (JSONObject) response.getBody();
                    try {
                        JSONObject obj = jsonObject.optJSONObject("profile");
                        Profiles.put(obj);
                    } catch (Exception ex) {
                        BaseApplication.logInfo("profilesForUpdate.put err: " + ex.getLocalizedMessage());
                    }

                    int currentCounter = counter.decrementAndGet();
                    if (jsonObject == null) {
                        return;
                    }
                    BaseApplication.logInfo("currentCounter=" + currentCounter);
                    callback.onSucceed(jsonObject);
                }
            }
        });
        manager.netConnection.executeWithCallback(request);
    }

    /**
     * Entry point used by lookupPhone; attempt 0 runs after 1 ms (50 * 0 + 1).
     */
    public final void requestPhone(String phone) {
        requestPhoneDelayed(phone, 0);
    }

    /**
     * Asks "/phone.check" about the SHA-256 hex of the number, sent in the profile parameter in
     * place of the number. Each attempt is scheduled 50 * attempts + 1 ms after the call: 1, 51,
     * 101 and 151 ms for attempts 0 to 3. A missing body or a JSONException retries while attempts
     * is below 3, so at most four requests run. After the last failure, finishPhoneRequest removes
     * the entry and answers its waiters with null.
     */
    public final void requestPhoneDelayed(final String phone, final int attempts) {
        final String phoneHash = sha256Hex(phone);
        manager.logInfo("requesting "+phone);
        manager.executeDelayed(new Runnable() {
            @Override
            public void run() {
                final String checkURL = "/phone.check?profile=" + URLEncoder.encode(phoneHash);
                manager.logInfo("checking "+phone);

                manager.logInfo("start downloadUrl for phone number " + phone);
                final Request request = new Request(HttpMethod.GET, checkURL);
                request.setUseCache(Boolean.FALSE);
                request.setResponseHandler(new JsonResponseHandler());
                JSONObject jsonObject = (JSONObject) manager.netConnection.execute(request).getBody();
                manager.logInfo("end downloadUrl for phone number " + phone);
                if(jsonObject != null) {
                    // Parsed into a scratch store, so the live maps change only through
                    // applyProfiles.
                    final ProfileStore newProfileStore = new ProfileStore(manager);
                    try {
                        if (newProfileStore.loadSingleProfileJson(jsonObject)) {
                            // On success, waiters on this number are answered by applyProfiles
                            // when the number is put back with its profile name; an answer that
                            // maps no profile to it answers them with null.
                            applyProfiles(newProfileStore, false, false, false, new ITypedCallback() {
                                @Override
                                public void onSucceed(Object o) {
                                    manager.logInfo("successfully processed " + phone);
                                    if (phones.get(phone) instanceof LinkedList) {
                                        finishPhoneRequest(ProfileStore.this, phone);
                                    }
                                }
                            });

                        } else {
                            manager.logInfo("failed to parse loaded " + phone);
                        }
                    } catch (JSONException jex) {
                        manager.logError(jex);
                        if(attempts < 3) {
                            retryPhoneRequest(ProfileStore.this, phone, attempts+1);
                        }
                        else {
                            finishPhoneRequest(ProfileStore.this, phone);
                        }
                    }
                } else {
                    manager.logError("failed to load " + phone);
                    if(attempts < 3) {
                        retryPhoneRequest(ProfileStore.this, phone, attempts+1);
                    }
                    else {
                        finishPhoneRequest(ProfileStore.this, phone);
                    }
                }
                manager.logInfo("done with " + phone);
            }
        }, 50*attempts + 1, TimeUnit.MILLISECONDS);
    }

    // Gets single profile for the specified url and then callbacks it to the caller
    public void requestProfileFromUrl(final String profileUrl, final ITypedCallback<CompanyProfile> callback) {
        manager.logInfo("requesting profile from url:"+ profileUrl);
        // The profile name is read from the URL's "profile" query parameter and is null when the
        // URL has none. The download itself runs through manager.execute.
        String profileName = Uri.parse(profileUrl).getQueryParameter("profile");

        manager.execute(new PhoneFetchTask(this, profileName, profileUrl, callback));
    }


    // Requests for single profile for the specified name and then callbacks it to the caller
    public final void requestProfileByName(final String profileName, final ITypedCallback<CompanyProfile> callback) {
        manager.logInfo("requesting profile"+profileName);

        // ProfileFetchTask answers the callback only after a successful merge, through
        // ProfileFetchCallback.
        manager.execute(new ProfileFetchTask(this, profileName, callback));
    }

    // Saves profiles to file
    public void saveConfiguration() {
        manager.logInfo("Saving configuration,version=" + version);

        // JSONException and IOException are both swallowed, so callers such as applyProfiles
        // continue as if the save had succeeded.
        try {
            // Builds the format-3 document that loadFromJson reads back: {"profiles":[{profile,
            // logo, version, search-title}], "phones":{number: profileName}, "format":3,
            // "version":version}.
            final JSONObject storeRoot = new JSONObject();
            final JSONArray companies = new JSONArray();

            for (CompanyProfile company : profiles.values()) {
                final JSONObject jsonCompany = new JSONObject();
                jsonCompany.put("profile", company.getProfileName());
                jsonCompany.put("logo", company.getLogo());
                jsonCompany.put("version", company.getVersion());
                jsonCompany.put("search-title",company.getSearchTitle());
                companies.put(jsonCompany);
            }
            storeRoot.put("profiles", companies);

            final JSONObject phonesObject = new JSONObject();

            for (Map.Entry<String, Object> phone : phones.entrySet()) {
                // Waiter lists and the NO_PROFILE sentinel are transient and are not persisted.
                if (phone.getValue() instanceof String) {
                    phonesObject.put(phone.getKey(), phone.getValue());
                }
            }
            storeRoot.put("phones", phonesObject);

            storeRoot.put("format", 3);

            storeRoot.put("version", version);

            // Stored as "v1_" followed by BaseApplication.encode of the JSON indented by two
            // spaces. Opening a FileOutputStream replaces the previous file contents.
            final String st = storeRoot.toString(2);
            final File addressBookFile = CompanyProfileManager.addressBookFile(manager.application);
            try {
                final FileOutputStream fileOutputStream = new FileOutputStream(addressBookFile);
                final PrintWriter out = new PrintWriter(fileOutputStream);
                out.print("v1_" + BaseApplication.encode(st));
                out.flush();
                out.close();
                fileOutputStream.flush();
                fileOutputStream.close();

                manager.logInfo("address_book stored " + storeRoot);
            } catch (IOException ex) {
                // ignored
            }

        }
        catch (JSONException ex) {
            // ignored
        }
    }

    /**
     * Builds a hex string from the SHA-256 digest of the number's bytes in the platform default
     * charset. Each byte is masked with 0xFF so toHexString sees 0–255 rather than a negative int.
     * If the algorithm is unavailable, the raw number is returned and sent instead.
     */
    public final String sha256Hex(final String phone) {

        try {
            final MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(phone.getBytes());
            final byte[] digest = messageDigest.digest();
            final StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < digest.length; ++i)
                stringBuilder.append(Integer.toHexString(digest[i] & 0xFF));
            return stringBuilder.toString();
        }
        catch (NoSuchAlgorithmException ex) {
            return phone;
        }
    }

    /**
     * The time stored here is the reference point for isUpdatePeriodPassed.
     */
    public final void markUpdateTime() {
        manager.application.getPreferences().putLong("CompanyProfileManagerState_lastUpdate", System.currentTimeMillis());
    }

    /**
     * Proceeds only when ignoreUpdatePeriod, forceUpdate or an elapsed period allows it; otherwise
     * d gets onError(0, "Period not passed"). The update time is stamped before any request is
     * sent, so a failed download still counts toward the next period. The
     * DMA_USE_PROFILES_FROM_CDN preference chooses between the CDN address book, with
     * currentProfiles as names to fetch even when not cached, and a POST built by
     * buildUpdateRequest.
     */
    public synchronized void updateProfilesWithCheck(final ITypedCallback<String> d, boolean fireChangeEvent, boolean forceUpdate, boolean ignoreUpdatePeriod, final boolean shouldDownloadCompleteAddressBook, final String... currentProfiles) {

        if(ignoreUpdatePeriod || forceUpdate || isUpdatePeriodPassed()) {
            markUpdateTime();

            if (manager.application.getPreferences().getBoolean("DMA_USE_PROFILES_FROM_CDN", Flags.DMA_USE_PROFILES_FROM_CDN_flag)) {
                final List<String> missingProfiles = Arrays.asList(currentProfiles);
                fetchAddressBook(ITypedCallback.NOOP, false, forceUpdate, shouldDownloadCompleteAddressBook, missingProfiles);
            } else {
                final JSONObject updateProfilesRequestAsJson = buildUpdateRequest(currentProfiles, forceUpdate);
                BaseApplication.logInfo("jsonObject for update profiles: " + updateProfilesRequestAsJson);
                postProfilesRequest(d, fireChangeEvent, forceUpdate, ignoreUpdatePeriod, updateProfilesRequestAsJson, currentProfiles);
            }
        }
        else {
            d.onError(0, "Period not passed");
        }
    }

    /**
     * Same as updateProfilesWithCheck with the period check in force.
     */
    public synchronized void updateProfiles(final ITypedCallback<String> d, boolean fireChangeEvent, boolean forceUpdate, final boolean shouldDownloadCompleteAddressBook, final String... currentProfiles) {

        updateProfilesWithCheck(d, fireChangeEvent, forceUpdate, false, shouldDownloadCompleteAddressBook, currentProfiles);

    }

    /**
     * Runs synchronously on the calling thread through tryExecute. A stored ETag is sent as
     * If-None-Match. A 304 reads the stored address book, and a null response gives error -1.
     */
    public synchronized void fetchAddressBook(final ITypedCallback<String> d, final boolean fireChangeEvent,
                          final boolean forceUpdate, boolean shouldDownloadCompleteAddressBook,
                          final List<String> currentProfiles) {
        String apiServer = RestClientConfiguration.getAPIServerHost(manager.application.getPreferences(), "phone_address");
        String storageServerHost = RestClientConfiguration.getStorageServerHost(manager.application, "phone_address3");
        // The full flag is appended only when the complete address book is requested.
        String fetchAllProfiles = shouldDownloadCompleteAddressBook ? "&full=true" : "";

        // The API host is sent without its ".service-host.example" suffix, so
        // "<name>.service-host.example" travels as host=<name>, next to the device's OS release.
        final String url = "https://" + storageServerHost + "/phone.address3" +
                "?osVersion=" + Build.VERSION.RELEASE +
                "&host=" + apiServer.replace(".service-host.example", "") + fetchAllProfiles;
        final Request request = new Request(HttpMethod.GET, url);

        // etag support
        String etag = manager.application.getPreferences().getString("DMA_PROFILES_ETAG_KEY");
        BaseApplication.logInfo("CompanyProfileManager: etag in preferences=" + etag);
        // A stored ETag makes the request conditional, so the server may answer 304 Not Modified.
        if(etag != null) {
            request.addHeader("If-None-Match", etag);
        }

        request.setResponseHandler(new RawStringResponseHandler());
        // This method is synchronized, so the store's monitor is held through this blocking
        // request and through the batch downloads processAddressBook starts. Other synchronized
        // methods on the store wait meanwhile.
        final Response response = manager.netConnection.executeSync(request);
        if (response != null) {
            final String responseEtag = (String) response.getHeaders().get("ETag".toLowerCase());
            BaseApplication.logInfo("responsecode for GET phone.address3="+response.getCode());
            final JsonResponseHandler jsonResponseHandler = new JsonResponseHandler();
            try {
                String responseString;
                // On a 304 the body saved together with the ETag is reused. If no body was saved,
                // d gets error -2 and the stored ETag is overwritten with an empty string.
                if(response.getCode() == 304) {
                    responseString = manager.application.getPreferences().getString("DMA_PROFILES_ETAG_VALUE", null);
                    if(responseString == null) {
                        d.onError(-2, "Response not change, but we don't have previous one, reset eTag");
                        // we have inconsistent situation - don't have current profiles in application
                        manager.application.getPreferences().putString("DMA_PROFILES_ETAG_KEY", "");
                        return;
                    }
                }
                else {
                    // Any other code stores the new ETag together with the raw body, pairing them
                    // for a later 304.
                    responseString = (String) response.getBody();
                    // save for given preference
                    manager.application.getPreferences().putString("DMA_PROFILES_ETAG_KEY", responseEtag);
                    manager.application.getPreferences().putString("DMA_PROFILES_ETAG_VALUE", responseString);
                }

                final JSONObject jsonObject = jsonResponseHandler.parseBody(responseString);
                if (jsonObject == null) {
                    d.onError(0, "no data");
                    return;
                }

                BaseApplication.logInfo("response object for phone.address3:" + jsonObject);
                // processAddressBook picks the changed profiles and downloads them in batches, and
                // may answer d once per batch.
                processAddressBook(jsonObject, d, fireChangeEvent, forceUpdate, currentProfiles);

            } catch (JSONException ex) {
                BaseApplication.logInfo(ex);
                d.onError(0, ex.getMessage());
            }

        }
        else {
            d.onError(-1, "No response from server");
        }

    }

    /**
     * The JSON payload travels as the request body. The response is loaded into a temporary
     * store and then merged. d receives the newline-separated profile names, or code 0 on a null
     * body or JSONException.
     */
    public synchronized void postProfilesRequest(final ITypedCallback<String> d, final boolean fireChangeEvent, boolean forceUpdate, boolean ignoreUpdatePeriod, JSONObject jsonObject, String... currentProfiles) {
        final Request request = new Request(HttpMethod.POST, "/phone.address2");

        request.setBody(jsonObject.toString());
        request.setRetryEnabled(true);
        request.setResponseHandler(new JsonResponseHandler());
        request.setResponseListener(new ResponseListener() {
            @Override
            public void onResponse(Response response) {
                JSONObject jsonObject = (JSONObject) response.getBody();
                if (jsonObject == null) {
                    d.onError(0, "no data");
                    return;
                }

                // d is answered only when loadSingleProfileJson reports success, and then with the
                // names merged by applyProfiles.
                final ProfileStore newProfileStore = new ProfileStore(manager);
                try {
                    if (newProfileStore.loadSingleProfileJson(jsonObject)) {
                        applyProfiles(newProfileStore, fireChangeEvent, false, false, new ITypedCallback<String>() {
                            @Override
                            public void onSucceed(String s) {
                                d.onSucceed(s);
                            }
                        });
                    }

                } catch (JSONException ex) {
                    d.onError(0, ex.getMessage());
                }
            }
        });
        manager.netConnection.executeWithCallback(request);
    }

    /**
     * Passes once a fraction of the update interval has elapsed since the stored last-update time,
     * which is 0 when unset, so the first check passes. With the defaults: 0.9 * 82,800,000 ms =
     * 74,520,000 ms, about 20.7 hours.
     */
    public boolean isUpdatePeriodPassed() {
        float percentOfPeriod = manager.application.getPreferences().getFloat("KEY_DEFAULT_PASSED_PERIOD_COEF_CPMS", 0.9f);
        return System.currentTimeMillis() - manager.application.getPreferences().getLong("CompanyProfileManagerState_lastUpdate", 0) >= (long) (percentOfPeriod * getUpdateInterval());
    }

    /**
     * Stores the collected CDN profile objects as the "profiles" array of jsonObject, which
     * already carries the batch's version and bloomer, so loadSingleProfileJson decodes each entry
     * through decodeProfileJson. The merge runs with prefetching on, and callback may be null. A
     * JSONException is only printed, and the completion log line is written in every case.
     */
    public final void finishCdnRequest(final JSONObject jsonObject, final JSONArray profilesFoUpdate, final ProfileStore newProfileStore,
                                  final boolean fireChangeEvent, final ITypedCallback<String> callback) {

        try {
            jsonObject.put("profiles", profilesFoUpdate);
            if (newProfileStore.loadSingleProfileJson(jsonObject)) {
                applyProfiles(newProfileStore, fireChangeEvent, false, false, new ITypedCallback<String>() {
                    @Override
                    public void onSucceed(String s) {
                        if (callback != null) {
                            callback.onSucceed(s);
                        }
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        BaseApplication.logInfo("finish requested profiles from cdn");
    }

    // Apply profiles from ProfileStore
    public void applyProfiles(final ProfileStore newProfileStore, final boolean fireChangeEvent, boolean force, boolean skipPrefectching, final ITypedCallback<String> d) {
        // Waiter callbacks and the listener notification are queued here and run only in finish.
        // By then every profile is stored and the configuration saved, so waiters read the final
        // phone map.
        final List<Runnable> pendingEvents = new LinkedList<>();

        for (Map.Entry<String, CompanyProfile> entry : newProfileStore.profiles.entrySet()) {
            CompanyProfile cp = entry.getValue();
            manager.logInfo("Got update: " + cp.getProfileName() + " " + cp.getVersion());
        }


        // Runs when the last profile is processed, or at once for an empty store. It takes the
        // merged store's version if positive, saves, and builds the newline-terminated list of
        // merged names, e.g. "A\nB\n" for profiles A and B in map iteration order. It then runs
        // the queued events and answers d with that list.
        final ITypedCallback<Void> finish = new ITypedCallback<Void>() {
            @Override
            public void onSucceed(Void v) {
                manager.logInfo("update.version=" + newProfileStore.version);
                final long vv = newProfileStore.version;
                if (vv > 0) {
                    version = vv;
                }
                saveConfiguration();
                String profilesInfo = "";
                for (CompanyProfile cp : getProfiles(newProfileStore).values()) {
                    profilesInfo += cp.getProfileName() + "\n";
                }

                // When fireChangeEvent is false, notifyProfileChanged is handed to manager.execute
                // instead of running on this thread.
                if (!fireChangeEvent) {
                    final String profilesInfo2 = profilesInfo;
                    manager.execute(new Runnable() {
                        @Override
                        public void run() {
                            manager.notifyProfileChanged(profilesInfo2, false);
                        }
                    });
                }
                final String profilesInfo2 = profilesInfo;
                // Queued last, so listeners hear about the update after all waiter callbacks have
                // run.
                pendingEvents.add(new Runnable() {
                    @Override
                    public void run() {
                        manager.logInfo(profilesInfo2);
                        manager.notifyListeners(profilesInfo2);
                    }
                });

                for (Runnable r : pendingEvents) {
                    r.run();
                }
                d.onSucceed(profilesInfo);

            }
        };

        // Each profile decrements this once it is stored, or removed when disabled; the last one
        // runs finish.
        final AtomicInteger remaining = new AtomicInteger(newProfileStore.profiles.entrySet().size());
        // A store without profiles (none of the requested ones exists) finishes at once.
        if (remaining.get() == 0) {
            finish.onSucceed(null);
        }

        for (Map.Entry<String, CompanyProfile> entry : newProfileStore.profiles.entrySet()) {
            final CompanyProfile cp = entry.getValue();
            final String name = cp.getProfileName();
            manager.logInfo("processing company" + name);
            final CompanyProfile existing = profiles.get(name);

            final JSONObject jo = cp.getProfileJson();

            // Filled from the profile's "prefetch" array; as a set, it prefetches a repeated URL
            // only once.
            final HashSet<String> prefetch = new HashSet<String>();

            final String root = cp.getAppRoot();
            if(root != null) {
                root.startsWith("zip://");
            }

            final JSONArray prefetchArray = jo.optJSONArray("prefetch");

            if (prefetchArray != null) {
                final int len = prefetchArray.length();
                for (int f = 0; f != len; ++f) {
                    final String url = prefetchArray.optString(f);

                    prefetch.add(url);
                }
            }

            cp.getProfileViewUrl();

            // Only the profile named "SUNY" also prefetches its "inbox-view", resolved to an
            // absolute URL by the profile.
            if ("SUNY".equals(name)) {
                final String inboxView = jo.optString("inbox-view", null);
                if (!TextUtils.isEmpty(inboxView)) {
                    prefetch.add(cp.toAbsoluteUrl(inboxView));
                }
            }

            ITypedCallback<Void> nextCall;

            // Runs after prefetching, or directly when skipPrefectching is set. It unmaps the
            // previous version's numbers, then either drops a disabled profile or maps the new
            // numbers and stores the profile.
            nextCall = new ITypedCallback<Void>() {
                @Override
                public void onSucceed(Void v) {
                    // Numbers of the previously loaded version are removed first, so a number
                    // absent from the new version stops resolving. A removed waiter list has its
                    // callbacks queued; they run in finish through getPhone, which then sees the
                    // new mapping or starts a fresh lookup.
                    if (existing != null)
                        for (ProfileContact pc : existing.getContacts()) {
                            final String phone = pc.getPhone();
                            if (phone != null) {
                                Object o = phones.remove(phone);
                                if (o instanceof LinkedList) {
                                    for (final ITypedCallback callback : (LinkedList<ITypedCallback>) o) {
                                        pendingEvents.add(new Runnable() {
                                            @SuppressWarnings("unchecked")
                                            @Override
                                            public void run() {
                                                callback.onSucceed(getPhone(phone));
                                            }
                                        });
                                    }

                                }
                                manager.logInfo("removed companyies phone " + name + " phoneNumber=" + phone);
                            }

                        }

                    // A disabled profile is removed and its numbers stay unmapped. It still counts
                    // down remaining, so finish can run.
                    final boolean isDisabled = cp.getProfileJson().optBoolean("disabled", false);
                    if (isDisabled) {
                        profiles.remove(name);
                        manager.logInfo("removed company " + name + " because of disabled");
                        if (remaining.decrementAndGet() == 0) {
                            finish.onSucceed(null);
                        }

                        return;
                    }

                    for (ProfileContact pc : cp.getContacts()) {
                        final String phone = pc.getPhone();
                        if (phone != null) {

                            // put returns the previous value. A waiter list found there has its
                            // callbacks queued, to be answered from the new mapping in finish.
                            Object o = phones.put(phone, name);
                            if (o instanceof LinkedList) {
                                for (final ITypedCallback callback : (LinkedList<ITypedCallback>) o) {
                                    pendingEvents.add(new Runnable() {
                                        @SuppressWarnings("unchecked")
                                        @Override
                                        public void run() {
                                            callback.onSucceed(getPhone(phone));
                                        }
                                    });
                                }
                            }
                         }
                    }

                    // The full profile JSON goes to the profile's own file, while the map keeps a
                    // CompanyProfile built from name, logo and version only.
                    File file = manager.getProfileFile(name);

                    manager.storeProfile(file, jo);

                    profiles.put(name, new CompanyProfile(manager, name, cp.getLogo(), cp.getVersion()));
                    manager.logInfo("added to companies =" + name);
                    // Decremented only after this profile's numbers and entry are in place, so
                    // finish sees every mapping of the batch.
                    long currentCompanies = remaining.decrementAndGet();
                    if (currentCompanies == 0) {
                        manager.logInfo("Execute when all loaded");
                        finish.onSucceed(null);
                    }

                    // Runs after every stored profile, including the last one, whose finish has
                    // already run at this point.
                    manager.clearCache();
                    Runtime.getRuntime().gc();
                }
            };
            // With skipPrefectching the chain runs synchronously inside this loop; otherwise
            // prefetchAll receives it as its completion callback.
            if (skipPrefectching) {
                nextCall.onSucceed(null);
            } else {
                manager.prefetchManager.prefetchAll(prefetch, nextCall);
            }
        }
    }

    /**
     * Builds {"sync-since": version, "query": [{"name", "sync"}], "me": deviceId}. With no names
     * given, every cached profile is queried with its version as sync, or 0 when forceUpdate; each
     * given name is queried with sync 0. Example: cache {A: 5} and no names gives [{A, 5}]; names
     * ["B"] gives only [{B, 0}]. A JSONException is swallowed and the partly filled object is
     * returned.
     */
    public JSONObject buildUpdateRequest(String[] currentProfiles, boolean forceUpdate) {
        final JSONObject jsonObject = new JSONObject();
        try {
            long syncSince = version;

            JSONArray query = new JSONArray();

            if (currentProfiles == null || currentProfiles.length == 0) {
                for (Map.Entry<String, CompanyProfile> entry : profiles.entrySet()) {
                    final JSONObject object = new JSONObject();
                    object.put("name", entry.getKey());
                    if (!forceUpdate) {
                        object.put("sync", entry.getValue().getVersion());
                    } else {
                        object.put("sync", 0);
                    }
                    query.put(object);
                    manager.logInfo("Req update: " + entry.getKey() + " " + entry.getValue().getVersion() + " object.sync=" + object.get("sync"));
                }
            }
            for (String companyName : currentProfiles) {
                final JSONObject object = new JSONObject();
                object.put("name", companyName);
                object.put("sync", 0);
                query.put(object);
                manager.logInfo("Req update: " + companyName + " " + 0);
            }

            jsonObject.put("sync-since", syncSince);
            jsonObject.put("query", query);
            jsonObject.put("me", DeviceIdentity.getDeviceId(manager.application));
        }
        catch (JSONException ex) {
        }
        return jsonObject;
    }

    /**
     * Downloads one batch of CDN entries ("n" name, "v" version, "u" url) in parallel. It blocks
     * the calling thread until every download has reported or 45 s have passed, and merges
     * whatever was collected by then through finishCdnRequest, together with the address book's
     * version and bloomer. A malformed entry or an interrupt answers d with error 0 instead.
     */
    public final void downloadProfileBatch(JSONArray profilesJSONArray, ITypedCallback<String> d,
                                      boolean fireChangeEvent, boolean forceUpdate,
                                      String version, String bloomer) {
        try {
            final int length = profilesJSONArray.length();
            final JSONArray profilesForUpdate = new JSONArray();
            final ProfileStore newProfileStore = new ProfileStore(manager);
            final AtomicInteger counter = new AtomicInteger(length);
            JSONObject mainObject = new JSONObject();
            mainObject.put("version", version);
            mainObject.put("bloomer", bloomer);
            final CountDownLatch latch = new CountDownLatch(length);
            for (int n = 0; n != length; ++n) {
                final JSONObject profile = profilesJSONArray.getJSONObject(n);
                final String profileName = profile.optString("n");
                final Long profileVersion = profile.optLong("v");
                final String profileUrl = profile.optString("u");
                BaseApplication.logInfo("requesting " + profileName + " profile from cdn with url=" + profileUrl + " version=" + version);
                downloadProfileFromCdn(profilesForUpdate, counter, profileUrl, profileVersion, new ITypedCallback<JSONObject>() {
                    @Override
                    public void onSucceed(JSONObject jsonObject) {
                        latch.countDown();
                    }

                    @Override
                    public void onError(int code, String message) {
                        latch.countDown();
                    }
                });
            }
            latch.await(45, TimeUnit.SECONDS);
            BaseApplication.logInfo("counter=" + counter);
            finishCdnRequest(mainObject, profilesForUpdate, newProfileStore, fireChangeEvent, d);

        } catch (JSONException | InterruptedException ex) {
            BaseApplication.logInfo(ex);
            d.onError(0, ex.getMessage());
        }
    }


    /**
     * Live view: iteration and size read the current profiles map on each call, so the collection
     * reflects later merges and iterates as weakly consistently as ConcurrentHashMap does.
     */
    public Collection<CompanyProfile> getProfileCollection() {
        return new AbstractCollection<CompanyProfile>() {
            @Override
            public Iterator<CompanyProfile> iterator() {
                return getProfiles(ProfileStore.this).values().iterator();
            }

            @Override
            public int size() {
                return getProfiles(ProfileStore.this).size();
            }
        };
    }

    /**
     * Server-supplied interval kept in preferences, falling back to 23 hours.
     */
    public Long getUpdateInterval() {
        return manager.application.getPreferences().getLong("UPDATE_INTERVAL_FROM_SERVER_CompanyProfileManagerState", defaultUpdateInterval);
    }

    /**
     * Same as lookupPhone without a callback, so an uncached number still starts a server request
     * while the caller gets only what is cached now.
     */
    public ProfileContact getPhone(String phone) {
        manager.logInfo("getPhone phone=" + phone + " callback null");
        return lookupPhone(phone, null);
    }


    /**
     * Loops until it either answers from the map or wins a compare-and-set on the number's entry.
     * For a null entry, a number the bloom filter reports absent gets callback(null). Otherwise a
     * waiter list is inserted with putIfAbsent, and only the thread that inserted it calls
     * requestPhone, so concurrent lookups share one request. NO_PROFILE returns null. An existing
     * waiter list is copied with the callback appended and swapped in by replace, retrying if
     * another thread changed the entry.
     */
    @SuppressWarnings("unchecked")
    /**
     * looks up phone number in cache and if not found requests it from the server
     * if callback is defined it is invoked with results when results arrived from the server & cached
     */
    public ProfileContact lookupPhone(final String phone, final ITypedCallback<ProfileContact> callback) {
        manager.logInfo("getPhone=" + phone);
        manager.logInfo("phones list START");
        // Each entry is logged, and any whose value's string form contains "LoadProfileActivity"
        // is removed before the lookup.
        for (final Map.Entry<String, Object> entry : phones.entrySet()) {
            final String key = entry.getKey();
            final Object value = entry.getValue();
            if (value.toString().contains("LoadProfileActivity")) {
                manager.logInfo("remove: key=" + key + " value=" + value.toString());
                phones.remove(key);
            } else {
                manager.logInfo("key = " + key);
                manager.logInfo("value = " + value);
            }
        }
        manager.logInfo("phones list END");

        while (true) {
            final Object result = phones.get(phone);
            manager.logInfo("phones.get(phone)-> result = " + result);
            if (result == null) {
                manager.logInfo("phones.get(phone)-> result == null START");
                if (manager.bloomerManager.isKnownAbsent(phone)) {
                    manager.logInfo("bloomerManager.bloomerMightNotContain(phone) == true, ifFoundLater = " + callback);
                    if (callback != null) {
                        callback.onSucceed(null);
                    }
                    return null;
                }
                final LinkedList<ITypedCallback> ifFoundLater = new LinkedList<ITypedCallback>();
                if (callback != null) {
                    ifFoundLater.add(callback);
                }
                Object ifAbsent = phones.putIfAbsent(phone, ifFoundLater);
                manager.logInfo("ifAbsent = " + ifAbsent);
                if (ifAbsent == null) {
                    requestPhone(phone);
                    return null;
                }
                manager.logInfo("phones.get(phone)-> result == null END");
            } else {
                manager.logInfo("phones.get(phone)-> result != null START");
                if (result == NO_PROFILE) {
                    manager.logInfo("phones.get(phone)-> result == NONE");
                    return null;
                }
                if (result instanceof LinkedList) {
                    manager.logInfo("phones.get(phone)-> (result instanceof LinkedList)==true");
                    if (callback != null) {
                        // The list held in the map is never changed in place; a copy replaces it,
                        // so a thread that has already removed the old list still iterates an
                        // unchanged set of waiters.
                        LinkedList<ITypedCallback> newCallbacks = new LinkedList<ITypedCallback>();
                        LinkedList<ITypedCallback> existingCallbacks = (LinkedList<ITypedCallback>) result;
                        newCallbacks.addAll(existingCallbacks);
                        newCallbacks.add(callback);
                        manager.logInfo("phones.get(phone)-> before phones.replace");
                        if (!phones.replace(phone, existingCallbacks, newCallbacks)) {
                            manager.logInfo("phones.get(phone)-> before phones.replace -> continue");
                            // the entry was changed meanwhile, look it up again
                            continue;
                        }

                    }
                    manager.logInfo("phones.get(phone)-> return null");
                    return null;
                }
                manager.logInfo("phones.get(phone)-> after (result instanceof LinkedList)");
                // Any other value is a profile name. If that profile is not loaded, the number is
                // requested again, the callback waiting in its place, and null is returned.
                String profileName = (String) result;
                final CompanyProfile profile = getProfile(profileName);
                if (profile == null) {
                    manager.logInfo("phones.get(phone)-> getProfile((String) result) == null");
                    LinkedList<ITypedCallback> ifFoundLater = new LinkedList<ITypedCallback>();
                    if (callback != null) {
                        ifFoundLater.add(callback);
                    }
                    if (!phones.replace(phone, result, ifFoundLater)) {
                        continue;
                    }
                    requestPhone(phone);
                    return null;
                }
                manager.logInfo("phones.get(phone)-> result != null END, before getPhoneInner()");
                // The number maps to a loaded profile, so the contact is found by scanning it and
                // the callback is answered synchronously.
                return findPhoneInProfile((String) result, phone, callback);
            }
        }
    }


    /**
     * Finds the contact for the phone in the cached profile and passes it to the callback, if any.
     */
    public final ProfileContact findPhoneInProfile(final String profile, final String phone, final ITypedCallback<ProfileContact> callback) {
        final CompanyProfile _profile = getProfile(profile);
        ProfileContact profileContact = null;
        // Linear scan with exact string equality on the stored number, returning the first match.
        // The result is null when the profile is not loaded or lists no such number, and the
        // callback receives that same value even when it is null.
        if (_profile != null) {
            for (ProfileContact pc : _profile.getContacts()) {
                if (phone.equals(pc.getPhone())) {
                    profileContact = pc;
                    break;
                }
            }
        }

        if (callback != null) {
            callback.onSucceed(profileContact);
        }
        return profileContact;
    }

    /**
     * Returns the cached profile contact for the specified phone
     * without requesting it from the server.
     *
     * @param phone Phone number for which the lookup shold be done
     * @return ProfileContact that correspond to phone or null if it is not cached
     */
    public ProfileContact peekPhone(final String phone) {

        // Any state other than a profile name (absent, NO_PROFILE or a waiter list) returns null
        // without touching the map or the network.
        while (true) {
            final Object result = phones.get(phone);
            if (result == null) {
                return null;
            }

            if (result == NO_PROFILE) {
                return null;
            }

            if (result instanceof LinkedList) {
                return null;
            }

            // A name whose profile is not loaded also yields null, from findPhoneInProfile.
            return findPhoneInProfile((String) result, phone, null);
        }
    }

    public CompanyProfile getProfile(String profile) {
        return profiles.get(profile);
    }

    /**
     * Synchronously or asynchronously loads or returns cached
     * profile for the company
     */
    public void loadProfileByName(final String profileName, final boolean fetchSingle, final ITypedCallback<CompanyProfile> callback) {
        CompanyProfile companyProfile = profiles.get(profileName);
        if (companyProfile != null) {
            callback.onSucceed(companyProfile);
        } else {
            // fetchSingle uses the single-profile endpoint through ProfileFetchTask. Otherwise the
            // CDN address book or a POST for just this name runs, and callback then gets
            // profiles.get(profileName), which is null when the merge did not bring the profile.
            if (!fetchSingle) {
                if (manager.application.getPreferences().getBoolean("DMA_USE_PROFILES_FROM_CDN", Flags.DMA_USE_PROFILES_FROM_CDN_flag)) {
                    final List<String> missingProfiles = new ArrayList<>();
                    missingProfiles.add(profileName);
                    // processAddressBook may invoke it once per batch.
                    fetchAddressBook(new ITypedCallback<String>() {
                        @Override
                        public void onSucceed(String s) {
                            callback.onSucceed(profiles.get(profileName));
                        }
                    }, false, false, false, missingProfiles);
                } else {
                    // buildUpdateRequest skips cached profiles when names are given, so the POST
                    // asks for this name alone with sync 0.
                    postProfilesRequest(new ITypedCallback<String>() {
                        @Override
                        public void onSucceed(String s) {
                            callback.onSucceed(profiles.get(profileName));
                        }
                    }, false, false, false, buildUpdateRequest(new String[]{profileName}, false), profileName);
                }
            }
            else {
                requestProfileByName(profileName, new ITypedCallback<CompanyProfile>() {
                    @Override
                    public void onSucceed(CompanyProfile companyProfile) {
                        callback.onSucceed(companyProfile);
                    }
                });
            }
        }
    }

    /**
     * A null result from CompanyProfile.decodeJson makes the loaders skip that entry.
     */
    public final JSONObject decodeProfileJson(final JSONObject jsonObject) {
        return CompanyProfile.decodeJson(manager.application, jsonObject);
    }


    public boolean loadFromString(String phoneText) {
        return loadFromStringWithCallback(phoneText, ITypedCallback.NOOP);
    }

    public boolean loadFromStringWithCallback(String phoneText, ITypedCallback<String> d) {
        return parseAndLoad(phoneText, d);
    }


    /**
     * Reads an address book by its "format". 0 is merged like a server response through a scratch
     * store and applyProfiles. 2 decodes each entry into a name-and-version profile without logo.
     * 3 is what saveConfiguration writes, restoring profiles plus the phone map. Any other value
     * throws IllegalStateException, which parseAndLoad does not catch. Formats 2 and 3 write
     * straight into this store, so no profile files are stored and no listeners run.
     */
    public final boolean loadFromJson(final JSONObject jsonObject, ITypedCallback<String> d) throws JSONException {

        final JSONArray jsonArray = jsonObject.optJSONArray("profiles");

        if (jsonArray != null) {
            final int l = jsonArray.length();

            // optInt gives 0 when "format" is absent, so an unlabelled document is handled as a
            // server response.
            final int format = jsonObject.optInt("format");
            if (format == 0) {
                final ProfileStore newProfileStore = new ProfileStore(manager);
                if (newProfileStore.loadSingleProfileJson(jsonObject)) {
                    applyProfiles(newProfileStore, false, false, false, d);
                    return true;
                }
            } else if (format == 2) {
                for (int i = 0; i != l; ++i) {
                    final JSONObject oo = jsonArray.optJSONObject(i);
                    final JSONObject co = decodeProfileJson(oo);
                    if (co != null) {
                        final String companyName = co.optString("profile");
                        if (companyName != null) {
                            // An entry without "version" takes the store's current version.
                            final CompanyProfile companyProfile = new CompanyProfile(manager, companyName, null, co.optLong("version", version));
                            final String profileName = companyProfile.getProfileName();
                            if (profileName != null) {
                                profiles.put(profileName, companyProfile);
                            }
                        }
                    }
                }
            } else if (format == 3) {
                for (int i = 0; i != l; ++i) {
                    final JSONObject oo = jsonArray.optJSONObject(i);
                    if (oo != null) {
                        final String companyName = oo.optString("profile");
                        final String logoName = oo.optString("logo");
                        final String searchTitle = oo.optString("search-title", null);
                        if (companyName != null) {
                            final CompanyProfile companyProfile = new CompanyProfile(manager, companyName, logoName, oo.optLong("version", version));
                            final String profileName = companyProfile.getProfileName();
                            companyProfile.setSearchTitle(searchTitle);
                            if (profileName != null) {
                                profiles.put(profileName, companyProfile);
                            }
                        }
                    }
                }
                final JSONObject phonesObject = jsonObject.optJSONObject("phones");
                if (phonesObject != null) {
                    final Iterator<String> keys = phonesObject.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String value = phonesObject.optString(key);
                        // Values come back as plain profile names; waiter lists and NO_PROFILE are
                        // never restored.
                        phones.put(key, value);
                    }
                }
            } else {
                throw new IllegalStateException();
            }
        }

        // The store version only moves up: a lower document version is ignored, and a missing one
        // leaves it unchanged. A missing "bloomer" passes 0.
        if (version < jsonObject.optLong("version", version))
            version = jsonObject.optLong("version", version);

        manager.bloomerManager.setRequestedVersion(jsonObject.optLong("bloomer"));

        return true;
    }

    /**
     * On malformed text the profiles map is cleared and false is returned, while the phone map is
     * kept.
     */
    public boolean parseAndLoad(String phoneText, ITypedCallback<String> d) {
        try {
            final JSONObject jsonObject = new JSONObject(phoneText);
            return loadFromJson(jsonObject, d);
        } catch (JSONException ex) {
            profiles.clear();
            return false;
        }
    }

    /**
     * Accepts either {"profiles": [...]}, whose entries are decoded through decodeProfileJson, or
     * a single undecoded profile object. Each becomes a JsonCompanyProfile carrying its full JSON,
     * with the store's version as fallback, keyed by profile name; a later entry with the same
     * name replaces an earlier one. Each caller here runs it on a scratch store before
     * applyProfiles.
     */
    public boolean loadSingleProfileJson(final JSONObject jsonObject) throws JSONException {

        final JSONArray jsonArray = jsonObject.optJSONArray("profiles");

        if (jsonArray != null) {
            final int l = jsonArray.length();

            for (int i = 0; i != l; ++i) {
                final JSONObject oo = jsonArray.optJSONObject(i);
                final JSONObject co = decodeProfileJson(oo);
                if (co != null) {
                    final String companyName = co.optString("profile");
                    if (companyName != null) {
                        final CompanyProfile companyProfile = new JsonCompanyProfile(manager, co, version);
                        final String profileName = companyProfile.getProfileName();
                        if (profileName != null) {
                            profiles.put(profileName, companyProfile);
                        }
                    }
                }
            }
        } else {
            if (jsonObject.optString("profile") != null) {
                final CompanyProfile companyProfile = new JsonCompanyProfile(manager, jsonObject, version);
                final String profileName = companyProfile.getProfileName();
                if (profileName != null) {
                    profiles.put(profileName, companyProfile);
                }
            }
        }

        if (version < jsonObject.optLong("version", version))
            version = jsonObject.optLong("version", version);

        manager.bloomerManager.setRequestedVersion(jsonObject.optLong("bloomer"));

        return true;
    }


    /**
     * Reads the CDN address book, whose "profiles" entries hold "n" name, "v" version, "u" url and
     * "a" (1 means preload). An entry is fetched when it is not cached and is either preloaded or
     * listed in currentProfileList, or when the cached version is lower; an equal version is
     * skipped at once. Chosen entries are split into portions of
     * DMA_CDN_UPDATE_PROFILE_PORTION_SIZE (default 10) and downloaded batch after batch, each
     * blocking up to 45 s.
     */
    public final void processAddressBook(final JSONObject jsonObject, final ITypedCallback<String> d, final boolean fireChangeEvent, final boolean forceUpdate, final List<String> currentProfileList) {
        try {

            final String version = jsonObject.optString("version");
            final String bloomer = jsonObject.optString("bloomer");

            final JSONArray profilesJSONArray = jsonObject.optJSONArray("profiles");
            final JSONArray profilesFoUpdate = new JSONArray();
            if (profilesJSONArray != null && profilesJSONArray.length() > 0) {
                int length = profilesJSONArray.length();

                for (int n = 0; n < length; ++n) {
                    final JSONObject profile = profilesJSONArray.getJSONObject(n);
                    final String profileName = profile.optString("n");
                    final Long profileVersion = profile.optLong("v");
                    final String profileUrl = profile.optString("u");
                    final boolean preload = profile.optInt("a", 0) == 1;
                    // currentProfileList may be null; then only preloaded or outdated entries are
                    // chosen.
                    final boolean currentProfile = currentProfileList != null && currentProfileList.contains(profileName);
                    final CompanyProfile companyProfile = profiles.get(profileName);

                    // skip to update profile if versions was not changed
                    if (companyProfile != null && profileVersion == companyProfile.getVersion()) {
                        BaseApplication.logInfo("skipping update profile " + profileName + " as versions are identical " + profileVersion);
                        continue;
                    }


                    if ((companyProfile == null && (preload || currentProfile)) || (companyProfile != null && companyProfile.getVersion() < profileVersion)) {
                        BaseApplication.logInfo("requesting " + profileName + " profile from cdn with url=" + profileUrl + " version=" + profileVersion);
                        profilesFoUpdate.put(profile);
                    } else {
                        BaseApplication.logInfo("skipping profile and it is not in preload: " + profileName);
                    }
                }

                length = profilesFoUpdate.length();
                BaseApplication.logInfo("will request " + length + " profiles from cdn");
                final int limit = manager.application.getPreferences().getInt("DMA_CDN_UPDATE_PROFILE_PORTION_SIZE", 10);

                // Example: 23 chosen entries with limit 10 give parts = 2, so portions 0 to 2
                // carry 10, 10 and 3 entries.
                int parts = length / limit;
                for (int part = 0; part <= parts; part++) {
                    final JSONArray profilesArray = new JSONArray();
                    for (int m = 0; m < limit; m++) {
                        if (part * limit + m < length) {
                            BaseApplication.logInfo("added profile to be downloaded: " + profilesFoUpdate.get(part * limit + m));
                            profilesArray.put(profilesFoUpdate.get(part * limit + m));
                        }
                    }
                    downloadProfileBatch(profilesArray, d, fireChangeEvent, forceUpdate, version, bloomer);
                }

                BaseApplication.logInfo("Requested " + length + " profiles from cdn");

            }
        } catch (JSONException ex) {
            BaseApplication.logInfo(ex);
            d.onError(0, ex.getMessage());
        }
    }


    /**
     * Removes the entry whatever its type, so a stored profile name is dropped as well. Each
     * waiter in a removed list gets null, and the next lookup for the number starts a new request.
     */
    public final void notifyPhoneWaiters(String phone) {
        Object o = phones.remove(phone);
        if (o instanceof LinkedList) {
            for (final ITypedCallback callback : (LinkedList<ITypedCallback>) o) {
                callback.onSucceed(null);
            }
        }
    }

    /**
     * Removes the profile from list of all known profiles and from all phones numbers that
     * are known for this company (from phones list)
     * @param profileName The profile that needs to be removed
     */
    public void removeProfile(String profileName) {
        this.profiles.remove(profileName);
        List<String> phonesForProfile = new ArrayList<>();
        // Numbers are collected first and removed afterwards. Names are matched ignoring case, and
        // waiter lists and NO_PROFILE entries are left in place.
        for(Map.Entry<String, Object> phoneEntry : phones.entrySet()) {
            if(phoneEntry.getValue() instanceof String) {
                if(((String) phoneEntry.getValue()).equalsIgnoreCase(profileName)) {
                    phonesForProfile.add(phoneEntry.getKey());
                }
            }
        }
        for(String phone: phonesForProfile) {
            phones.remove(phone);
        }
        // Persisted at once, so the saved address book no longer lists the profile or its numbers.
        saveConfiguration();
    }
}
