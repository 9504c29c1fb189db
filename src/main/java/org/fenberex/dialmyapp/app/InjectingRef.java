/*
 * Lazily creates and caches one object per class for each application context, and boots the
 * application object and its background scheduling. A Manager, kept in a static identity map keyed
 * by application context, maps class names to InjectingRef holders. Manager.get picks a
 * SubsystemRef, ApplicationRef or plain InjectableRef, and each holder builds its object by
 * reflection on first get, using double-checked locking on a volatile field. defineApplication
 * must run before any lookup, because it records the application class that every non-application
 * lookup first asks for; after a ten-second delay it also extracts the referrer, reads the phone
 * number and schedules periodic work through removeOldAlarmsIfAny. destroyAll tears holders down
 * newest first and drops the Manager from the map.
 */
package org.fenberex.dialmyapp.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.WorkManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import app.auth.ValueStore;
import app.config.Flags;
import app.config.SoundResources;

import org.fenberex.dialmyapp.api.DMAController;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.company.WellknownManager;
import org.fenberex.dialmyapp.messages.fcm.FcmHandler;
import org.fenberex.dialmyapp.phone.PhoneNumberDetectionManager;
import org.fenberex.dialmyapp.userdata.ConfigurationDataManager;
import org.fenberex.dialmyapp.userdata.UserDataManager;
import org.fenberex.dialmyapp.util.Injectable;
import org.fenberex.dialmyapp.util.PermissionUtils;
import org.fenberex.dialmyapp.util.ReferrerHelper;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

/**
 * Base holder of one lazily created object: a subclass supplies create and may extend init or
 * destroy, and the constructor registers the holder with its Manager so destroyAll can reach it.
 */
public abstract class InjectingRef<T extends Injectable> {
    public static final String INFO_CHANNEL_ID = "org.fenberex.dialmyapp.app.info_channel";
    public static final String RATE_CHANNEL_ID = "org.fenberex.dialmyapp.app.rate_channel";
    public static final String INFO_CHANNEL_NAME = "Info channel";
    public static final String RATE_CHANNEL_NAME = "Rate channel";
    private static final String DMA_API32_CHANNEL_ID = "dma_api32_channel_id";
    public static final String START_PAGE_FROM_BACKGROUND_CHANNEL_NAME = "DMA info channel";
    public static final String START_PAGE_FROM_BACKGROUND_CHANNEL_ID = "org.fenberex.dialmyapp.app.start_page_from_background_channel";
    private static final String DMA_API32_CHANNEL_NAME = "dma_api32_channel_name";
    /**
     * Lookups use object identity, so getManager always normalises to getApplicationContext before
     * reading; all access synchronizes on the map itself.
     */
    private static final IdentityHashMap<Context, Manager> map = new IdentityHashMap<>();

    public static final String RINGER_ALARM_CHANNEL_ID = "org.fenberex.dialmyapp.app.ringer_channel";
    public static final String RINGER_ALARM_CHANNEL_NAME = "DMA alarm channel";

    private static final int INITIALIZE_PHONE_DELAYED = 10000; //10 seconds
    private static final int DELAY_EXTRACT_REFERRER = 2000; //2 seconds

    /**
     * Values of the "event" extra in the test broadcasts sent by init and destroyAll when
     * BaseApplication.IS_TEST is set.
     */
    public static final String REF_DESTROYED = "Ref destroyed";
    public static final String REF_CREATED = "Ref created";

    private final Manager manager;

    /**
     * Volatile so the unsynchronised first read in get sees a fully built object; init sets it,
     * and destroy or Manager.destroyAll clears it.
     */
    public volatile T instance;

    public InjectingRef(Manager manager) {
        this.manager = manager;
        // Holders are registered when constructed, not when their object is built, and destroyAll
        // walks this list backwards, so holders registered later are destroyed first.
        this.manager.registered.add(this);
    }

    /**
     * The base version only clears the cache; destroyAll has already cleared it before calling,
     * and ApplicationRef adds its own checks before delegating here.
     */
    public void destroy(T injectable) {
        instance = null;
    }

    /**
     * Double-checked locking: the fast path skips the lock once an object exists, and the second
     * read inside the lock stops two threads that both saw null from creating twice.
     */
    public final T get(Context context) {
        T ret = instance;
        if (ret == null) {
            synchronized (this) {
                ret = instance;
                if (ret == null) {
                    ret = init(context);
                }
            }
        }
        return ret;
    }

    /**
     * Builds against the application context whatever context the caller passed. The field is set
     * before subclass steps run, so a nested get for the same class on the same thread (the lock
     * is reentrant) returns this object instead of recursing.
     */
    public T init(Context context) {
        T instance = create(context.getApplicationContext());
        this.instance = instance;
        BaseApplication.i("@Injector " + instance.getName() + " created");
        if (BaseApplication.IS_TEST) {
            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(new Intent("lucy.me.debug.events")
                            .putExtra("event", REF_CREATED)
                            .putExtra("name", instance.getName()));
        }
        return instance;
    }

    public abstract T create(Context context);

    /**
     * Shorter overloads pass null for the package name and the ValueStore.
     */
    public static void defineApplication(final Context context, final Class<? extends BaseApplication> appClass) {
        defineApplication(context, appClass, null);
    }

    public static void defineApplication(final Context context, final Class<? extends BaseApplication> appClass
            , final String appPackage) {
        defineApplication(context, appClass, appPackage, null);
    }

    /**
     * When called off the main thread this blocks: it prepares a Looper if the thread has none and
     * runs Looper.loop until the delayed task quits it about ten seconds later. On the main thread
     * it returns at once and the task runs on the main loop.
     */
    public static void defineApplication(final Context context, final Class<? extends BaseApplication> appClass
            , final String appPackage, final ValueStore valueStore) {
        BaseApplication.i("defineApplication started");
        // getApplicationInstance needs this class, and throws "Application class not defined"
        // while it is null.
        getManager(context).applicationClass = appClass;
        getManager(context).tokenVerification = valueStore;
        final Looper looper;
        if(Looper.myLooper() == null) {
            Looper.prepare();
        }
        looper = Looper.myLooper();

        android.os.Handler handler = new android.os.Handler(looper);
        if (appPackage != null) {
            SharedPreferences defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Writes only when the stored package differs; commit writes synchronously, before the
            // delayed task reads anything.
            if (!appPackage.equals(defaultSharedPrefs.getString("DMA_appPackage", null))) {
                SharedPreferences.Editor ed = defaultSharedPrefs.edit();
                ed.putString("DMA_appPackage", appPackage);
                ed.commit();
            }
        }


        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android 13+, an app targeting below 13 gets the notification permission prompt
            // when it creates its first channel, so creation is skipped while the permission is
            // missing; requestPostNotificationsTargetingApi32 is the path that creates a channel
            // for that purpose.
            if (Flags.NOTIFICATION_API32_CRUTCH && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.TIRAMISU
                    && !PermissionUtils.checkPermissionGranted(context, "android.permission.POST_NOTIFICATIONS")) {
                BaseApplication.i("won`t createNotificationChannel because of NOTIFICATION_API32_CRUTCH logic");
            } else {
                // Runs on its own thread so channel creation does not hold up this call.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        createNotificationChannel(context);
                    }
                }).start();
            }
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    BaseApplication.i("starting defining app in InjectingRef");
                    // Runs before the stopped check, so the referrer is extracted even when
                    // DMAController reports a stopped state.
                    ReferrerHelper.extractReferrer(context);
                    
                    if (DMAController.getStoppedState(context)) {
                        return;
                    }
                    // Null when stopped or when the application cannot be built; the filter check
                    // below tests for that.
                    BaseApplication baseApplication = getApplicationInstance(context);

                    PhoneNumberDetectionManager pndm = new PhoneNumberDetectionManager(context);
                    pndm.getOwnPhoneNumber();
                    InjectingRef.removeOldAlarmsIfAny(context, baseApplication);
                    // When filtering is on and the server has supplied no wildcards, the set is
                    // seeded with the single regex (.*), which matches any number, and
                    // UserDataManager is asked to refresh.
                    if (baseApplication != null && baseApplication.getConfiguration().shouldFilterUserPhoneNumber()) {
                        if (baseApplication.getPreferences().getStringSet("OWNER_WILDCARD_FROM_SERVER").isEmpty()) {
                            final Set<String> wildcards = new HashSet<>();
                            final String[] defaultValues = {"(.*)"};
                            for (String defaultValue : defaultValues) {
                                wildcards.add(defaultValue);
                            }
                            baseApplication.getPreferences().putStringSet("OWNER_WILDCARD_FROM_SERVER", wildcards);
                            getManager(context).get(UserDataManager.class).refreshUserData();
                        }
                    }
                } catch (Throwable t) {
                    // Catching Throwable means any failure is only logged and the looper below is
                    // still quit.
                    BaseApplication.e("Cannot start DMA" + t);
                }
                // Quits only a worker looper; without this, the Looper.loop call at the end of
                // defineApplication would never return.
                if(!Looper.myLooper().equals(Looper.getMainLooper())) {
                    Looper.myLooper().quit();
                }
            }
        }, INITIALIZE_PHONE_DELAYED);
        // The delayed task can fire only while this loop runs, and the call returns only after
        // that task quits the looper.
        if(!Looper.myLooper().equals(Looper.getMainLooper())) {
            Looper.loop();
        }
    }

    /**
     * Creates a quiet low-importance ringer channel (raw/notification sound with speech
     * attributes, no vibration or lights) and a high-importance channel from createChannel with an
     * alarm-usage sound. A failure to set the second sound is only logged and the channel is still
     * created. Any other failure skips the flag that wereNotificationChannelsCreated reads.
     */
    public static void createNotificationChannel(Context context) {
        try {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel ringerNc = new NotificationChannel(
                    RINGER_ALARM_CHANNEL_ID
                    , RINGER_ALARM_CHANNEL_NAME
                    , NotificationManager.IMPORTANCE_LOW
            );
            ringerNc.enableVibration(false);
            ringerNc.enableLights(false);
            AudioAttributes att = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            ringerNc.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                            + context.getPackageName() + "/raw/notification")
                    , att);

            notificationManager.createNotificationChannel(ringerNc);

            NotificationChannel startFromBackgroundNC = createChannel(
                    START_PAGE_FROM_BACKGROUND_CHANNEL_ID, START_PAGE_FROM_BACKGROUND_CHANNEL_NAME
                    , NotificationManager.IMPORTANCE_HIGH);
            try {
                AudioAttributes alarmAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build();
                startFromBackgroundNC.setSound(
                        Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                                + context.getPackageName() + "/"
                                + SoundResources.notification_sound)
                        , alarmAttributes);
            } catch (Exception e) {
                BaseApplication.i("create notification channel err: "
                        + e.getLocalizedMessage());
            }

            // create start channel
            notificationManager.createNotificationChannel(startFromBackgroundNC);
            // remember that the channels were created
            new PreferencesHolder(context).putBoolean("were_notification_channels_created", true);
        } catch (Throwable th) {
            BaseApplication.e("Could not create notification channel for some reason");
        }
    }

    /**
     * Shared settings for loud channels. In the vibration pattern, the first value is a wait and
     * later values alternate vibrate and pause, in milliseconds: 100 ms wait, 200 ms buzz, 300 ms
     * pause, and so on, 2800 ms in all.
     */
    private static NotificationChannel createChannel(String channelId, String channelName, int importance) {
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        channel.enableLights(true);
        channel.enableVibration(true);
        channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
        channel.setShowBadge(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        return channel;
    }

    /**
     * False until createNotificationChannel has finished both channels; reads the flag with a
     * default of false.
     */
    public static boolean wereNotificationChannelsCreated(Context context) {
        PreferencesHolder prefs = new PreferencesHolder(context);
        return prefs.getBoolean("were_notification_channels_created", false);
    }

    /**
     * Creates and at once deletes a throwaway low-importance channel. The creation is what makes
     * Android 13+ show the permission prompt to an app targeting below 13, and deleting it leaves
     * no channel visible to the user.
     */
    public static void requestPostNotificationsTargetingApi32(Context context) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel channel = createChannel(DMA_API32_CHANNEL_ID, DMA_API32_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
        notificationManager.createNotificationChannel(channel);
        // delete the channel right after creating it
        notificationManager.deleteNotificationChannel(DMA_API32_CHANNEL_ID);

    }

    /**
     * Deletes the four known channel ids, then every channel still listed; errors from listing or
     * deleting the rest are ignored.
     */
    public static void removeNotificationChannel(Context context) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.deleteNotificationChannel(RINGER_ALARM_CHANNEL_ID);
        notificationManager.deleteNotificationChannel(START_PAGE_FROM_BACKGROUND_CHANNEL_ID);
        notificationManager.deleteNotificationChannel(RATE_CHANNEL_ID);
        notificationManager.deleteNotificationChannel(INFO_CHANNEL_ID);
        try {
            // delete all remaining channels
            List<NotificationChannel> channelList = notificationManager.getNotificationChannels();
            for (int i = 0; channelList != null && i < channelList.size(); i++) {
                NotificationChannel ch = channelList.get(i);
                notificationManager.deleteNotificationChannel(ch.getId());
            }

        } catch(Exception e){}
    }

    public static void destroyAll(Context context) {
        Manager manager = getManager(context);
        manager.destroyAll();
    }

    /**
     * Synchronized on the map, so concurrent callers for the same application context share one
     * Manager.
     */
    public static Manager getManager(Context context) {
        synchronized (InjectingRef.map) {
            context = context.getApplicationContext();
            Manager manager = InjectingRef.map.get(context);
            if (manager == null) {
                manager = new Manager(context);
                InjectingRef.map.put(context, manager);
            }
            return manager;
        }
    }

    /**
     * Returns null, rather than throwing, when stopped or on any failure, including when
     * defineApplication has not yet set the class.
     */
    public static BaseApplication getApplicationInstance(Context context) {
        try {
            if (DMAController.getStoppedState(context)) {
                return null;
            }
            return getManager(context).getApplicationInstance();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * True only once the application object has been registered through checkApplicationInstance,
     * not merely when defineApplication recorded its class.
     */
    public static boolean ifApplicationDefined(Context context) {
        return getManager(context).applicationInstance != null;
    }

    /**
     * Registry for one application context that holds its holders, the application class and
     * object, and the ValueStore given to defineApplication.
     */
    public static class Manager {
        private final Context context;

        /**
         * Keyed by class name; putIfAbsent in get settles races between threads asking for the
         * same class.
         */
        private final ConcurrentHashMap<String, InjectingRef> refs = new ConcurrentHashMap<>();
        /**
         * Every holder, in construction order, including any that lost the putIfAbsent race in
         * get.
         */
        private final CopyOnWriteArrayList<InjectingRef> registered = new CopyOnWriteArrayList<>();

        /**
         * Set through checkApplicationInstance, cleared by ApplicationRef.destroy and by
         * destroyAll.
         */
        private BaseApplication applicationInstance;
        private Class<? extends BaseApplication> applicationClass;
        private ValueStore tokenVerification;
        /**
         * True only while destroyAll runs.
         */
        private volatile boolean whileDestroy;

        public Manager(Context context) {
            this.context = context;
        }

        /**
         * Accepts one application; a second registration throws IllegalStateException until
         * destroy or destroyAll clears the field.
         */
        public void checkApplicationInstance(BaseApplication instance) {
            if (this.applicationInstance != null) {
                throw new IllegalStateException();
            }
            this.applicationInstance = instance;
        }

        /**
         * Clears each cached object before calling destroy, so a get made during teardown does not
         * return the object being destroyed.
         */
        public void destroyAll() {
            whileDestroy = true;
            for (int i = registered.size() - 1; i >= 0; --i) {
                InjectingRef ref = registered.get(i);
                Injectable instance = ref.instance;
                if (instance != null) {
                    ref.instance = null;
                    ref.destroy(instance);
                    String name = instance.getClass().getSimpleName();
                    BaseApplication.i(name + " destroyed");
                    if (BaseApplication.IS_TEST) {
                        LocalBroadcastManager.getInstance(context)
                                .sendBroadcast(new Intent("lucy.me.debug.events")
                                        .putExtra("event", InjectingRef.REF_DESTROYED)
                                        .putExtra("name", name));
                    }
                }
            }
            this.applicationInstance = null;
            refs.clear();
            registered.clear();
            whileDestroy = false;
            // Once removed, a later getManager for the same context builds a new Manager, so this
            // one must not be reused.
            synchronized (map) {
                map.remove(context);
            }
        }

        /**
         * Builds each class in array order, discarding the results.
         */
        public void get(Class[] classes) {
            for (Class cls : classes) {
                get(cls);
            }
        }

        /**
         * A class that is not a BaseApplication first makes the application exist, so subsystems
         * can reach it. The holder kind is tested Subsystem first; for example,
         * IntercommunicationWorkHelper extends Subsystem and gets a SubsystemRef. If two threads
         * build holders at once, only the one putIfAbsent stores is used.
         */
        public <C> C get(Class<C> cls) {
            boolean isAppClass = BaseApplication.class.isAssignableFrom(cls);
            if(!isAppClass){
                InjectingRef.getApplicationInstance(context);
            }

            InjectingRef<?> existing = refs.get(cls.getName());
            if (existing == null) {
                InjectingRef<?> next;
                if (Subsystem.class.isAssignableFrom(cls)) {
                    next = new SubsystemRef(this, cls);
                } else if (isAppClass) {
                    next = new ApplicationRef(this, cls);
                } else {
                    next = new InjectableRef(this, cls);
                }
                existing = refs.putIfAbsent(cls.getName(), next);
                if (existing == null) {
                    existing = next;
                }
            }
            return (C) existing.get(context);
        }

        /**
         * On first use this builds the application through the Manager registered for this
         * context, then returns the field, which stays null unless checkApplicationInstance was
         * called during that build. A failure is logged and rethrown, and the static
         * getApplicationInstance turns it into null.
         */
        public BaseApplication getApplicationInstance() {
            if (applicationInstance != null) {
                return applicationInstance;
            } else if (applicationClass == null) {
                throw new IllegalStateException("Application class not defined");
            }
            try {
                InjectingRef.Manager man = InjectingRef.getManager(context);
                man.get(applicationClass);
            } catch (Exception e) {
                Log.e(BaseApplication.TAG, "Failed to create application: " + applicationClass.getSimpleName(), e);
                throw e;
            }
            return applicationInstance;
        }

        /**
         * The ValueStore passed to defineApplication; null when a shorter overload was used.
         */
        public ValueStore getTokenVerification() {
            return tokenVerification;
        }
    }

    public static class InjectableRef<T extends Injectable> extends InjectingRef<T> {
        public final Class<T> injectableClass;

        public InjectableRef(Manager manager, Class<T> injectableClass) {
            super(manager);
            this.injectableClass = injectableClass;
        }

        /**
         * Needs a constructor taking Context. When it is not public and a static
         * getInstance(Context) is declared, that factory is used instead; otherwise the
         * constructor is called directly. Any reflection failure, such as a missing Context
         * constructor, is logged and yields null.
         */
        @Override
        public T create(Context context) {
            try {
                Constructor<T> ctor = injectableClass.getDeclaredConstructor(Context.class);
                if (!Modifier.isPublic(ctor.getModifiers())) {
                    if (hasGetInstanceMethod()) {
                        return (T) injectableClass.getDeclaredMethod("getInstance", Context.class)
                                .invoke(injectableClass, context);
                    }
                    Log.e(BaseApplication.TAG, "Non-public " + injectableClass.getName());
                }
                return ctor.newInstance(context);
            } catch(Exception e) {
                Log.e(BaseApplication.TAG, "Failed to create " + injectableClass.getName(), e);
            }
            return null;
        }

        /**
         * Checks only methods declared on the class itself; inherited ones are not found.
         */
        public final boolean hasGetInstanceMethod() {
            try {
                injectableClass.getDeclaredMethod("getInstance", Context.class);
                return true;
            } catch (NoSuchMethodException ex) {
                return false;
            }
        }
    }

    /**
     * After the base init caches the subsystem, it is handed to the application it refers to
     * through addSubsystem.
     */
    public static class SubsystemRef<T extends Subsystem> extends InjectableRef<T> {
        public SubsystemRef(Manager manager, Class<T> injectableClass) {
            super(manager, injectableClass);
        }

        @Override
        public T init(Context context) {
            T subsystem = super.init(context);
            subsystem.application.addSubsystem(subsystem);
            return subsystem;
        }
    }

    public static class ApplicationRef<T extends BaseApplication> extends InjectableRef<T> {
        public final InjectingRef.Manager manager;

        public ApplicationRef(InjectingRef.Manager manager, Class<T> appClass) {
            super(manager, appClass);
            this.manager = manager;
        }

        /**
         * Lifecycle steps run in fixed order after the object is cached. Any get for the
         * application class made during them returns this object without recursing. The
         * application becomes the default uncaught-exception handler only when Flags.CHECK_ALL is
         * set.
         */
        @Override
        public T init(Context context) {
            T application = super.init(context);
            if (Flags.CHECK_ALL) {
                Thread.setDefaultUncaughtExceptionHandler(application);
            }
            application.preConfigure();
            application.createSubsystems();
            application.configure();
            application.postConfigure();
            return application;
        }

        /**
         * Throws unless this object is the Manager's registered application; then clears it,
         * resets the shared BaseApplication.TAG, and clears the cache.
         */
        @Override
        public void destroy(T application) {
            if (manager.applicationInstance != application) {
                throw new IllegalStateException();
            }
            manager.applicationInstance = null;
            BaseApplication.TAG = "DMA:";
            super.destroy(application);
        }
    }

    /**
     * Reads UPDATE_INTERVAL_FROM_SERVER_<name>: for "UserDataManager" the key is
     * UPDATE_INTERVAL_FROM_SERVER_UserDataManager, and def is returned when it is absent.
     */
    public static Long getConfiguredUpdatePeriod(BaseApplication apl, String name, Long def) {
        PreferencesHolder pref = apl.getPreferences();
        return pref.getLong("UPDATE_INTERVAL_FROM_SERVER_" + name, def);
    }

    /**
     * A missing timestamp reads as 0, which makes the job count as due. Otherwise, with a period
     * of 3,600,000 ms and a last update 3,000,000 ms ago, 3,000,000 >= 3,600,000 is false and
     * nothing is due.
     */
    private static boolean isNeedToUpdate(String keyUpdate, Long periodMs, BaseApplication apl) {
        PreferencesHolder prefs = apl.preferences;
        long lastUpdate = prefs.getLong(keyUpdate, 0);
        BaseApplication.i(keyUpdate + "= " + lastUpdate + " | need to update period= " + periodMs);
        return (System.currentTimeMillis() - lastUpdate) >= periodMs;
    }

    /**
     * Runs the work on the main thread: directly when already there, else posted to the main
     * looper.
     */
    public static void removeOldAlarmsIfAny(final Context context, final BaseApplication apl) {
        BaseApplication.i("removeOldAlarmsIfAny started");
        android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
        // myLooper is null on a thread without a looper, which counts as off the main thread.
        if(Looper.myLooper() != null && Looper.myLooper().equals(Looper.getMainLooper())){
            removeOldAramsIfAnyMainThread(context, apl);
        }else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeOldAramsIfAnyMainThread(context, apl);
                }
            });
        }
    }

    /**
     * Per-job first-run scheduling and catch-up, plus a one-time cleanup of older scheduled work.
     */
    private static void removeOldAramsIfAnyMainThread(final Context context, final BaseApplication apl) {
        try {
            PreferencesHolder prefs = apl.getPreferences();
            // One-time cleanup guarded by this flag: cancels work tagged android-job-0 through
            // android-job-99, optionally everything, then five named wakeups.
            if (!prefs.getBoolean("old_alarms_removed3", false)) {
                WorkManager wm = WakeUpServiceJob.getWorkManager(apl);
                for (int i = 0; i < 100; i++) {
                    String gcmTag = "android-job-" + i;
                    wm.cancelAllWorkByTag(gcmTag);
                }
                if (Flags.CANCEL_ALL_WORK) {
                    wm.cancelAllWork();
                    wm.pruneWork();
                }
                try {
                    BaseApplication.cancelWakeup("UserDataManager", context);
                    BaseApplication.cancelWakeup("PhoneNumberDetectionManager", context);
                    BaseApplication.cancelWakeup("WellknownManager", context);
                    BaseApplication.cancelWakeup("GCMManager", context);
                    BaseApplication.cancelWakeup("ConfigurationDataManager", context);
                    // Set only after all five cancellations succeed, so a failure repeats the
                    // cleanup on the next start.
                    prefs.putBoolean("old_alarms_removed3", true);
                } catch (Exception ex) {
                    BaseApplication.i(ex);
                }
            } else {
                BaseApplication.i("old alarms already removed");
            }

            // Each job follows this pattern: on first run, the delayed job is scheduled with the
            // configured or default interval and a flag is set; afterwards, an immediate run is
            // scheduled only when overdue.
            if (!prefs.getBoolean("new_alarm_created_UDM", false)) {
                WakeUpServiceJob.scheduleDelayedWorkKeep("UserDataManager",
                        getConfiguredUpdatePeriod(apl, "UserDataManager", UserDataManager.intervalMs)
                        , new Bundle(), apl);
                prefs.putBoolean("new_alarm_created_UDM", true);
            } else {
                // Staleness is measured against ValueReportingSubsystem's default period, not this
                // job's configured interval.
                if (isNeedToUpdate("UserDataManager_lastUpdate", ValueReportingSubsystem.getDefaultUpdatePeriod(), apl)) {
                    WakeUpServiceJob.scheduleImmediateWork("UserDataManager", new Bundle(), apl);
                }
            }

            if (!prefs.getBoolean("new_alarm_created_PNDM", false)) {
                WakeUpServiceJob.scheduleDelayedWorkKeep("PhoneNumberDetectionManager",
                        getConfiguredUpdatePeriod(apl, "PhoneNumberDetectionManager", PhoneNumberDetectionManager.DETECTION_INTERVAL)
                        , new Bundle(), apl);
                prefs.putBoolean("new_alarm_created_PNDM", true);
            } else {
                if (isNeedToUpdate("PhoneNumberDetectionManager_lastUpdate", ValueReportingSubsystem.getDefaultUpdatePeriod(), apl)) {
                    WakeUpServiceJob.scheduleImmediateWork("PhoneNumberDetectionManager", new Bundle(), apl);
                }
            }

            if (!prefs.getBoolean("new_alarm_created_WM", false)) {
                WakeUpServiceJob.scheduleDelayedWorkKeep("WellknownManager",
                        getConfiguredUpdatePeriod(apl, "WellknownManager", WellknownManager.DEFAULT_UPDATE_INTERVAL)
                        , new Bundle(), apl);
                prefs.putBoolean("new_alarm_created_WM", true);
            } else {
                if (isNeedToUpdate("WellknownManager_lastUpdate", ValueReportingSubsystem.getDefaultUpdatePeriod(), apl)) {
                    WakeUpServiceJob.scheduleImmediateWork("WellknownManager", new Bundle(), apl);
                }
            }

            if (apl.getConfiguration().canRegisterPush()) {
                if (!prefs.getBoolean("new_alarm_created_GCM", false)) {
                } else {
                    //no update for push
                }
            }

            if (!prefs.getBoolean("new_alarm_created_CDM", false)) {
                WakeUpServiceJob.scheduleDelayedWorkKeep("ConfigurationDataManager",
                        getConfiguredUpdatePeriod(apl, "ConfigurationDataManager", ConfigurationDataManager.intervalMs)
                        , new Bundle(), apl);
                prefs.putBoolean("new_alarm_created_CDM", true);
            } else {
                if (isNeedToUpdate("ConfigurationDataManager_lastUpdate", ValueReportingSubsystem.getDefaultUpdatePeriod(), apl)) {
                    WakeUpServiceJob.scheduleImmediateWork("ConfigurationDataManager", new Bundle(), apl);
                }
            }

            // CompanyProfileManager's fallback interval is CompanyProfileManager.DAY_IN_MILLIS.
            if (!prefs.getBoolean("new_alarm_created_CPM", false)) {
                WakeUpServiceJob.scheduleDelayedWorkKeep("CompanyProfileManager",
                        getConfiguredUpdatePeriod(apl, "CompanyProfileManager", CompanyProfileManager.DAY_IN_MILLIS)
                        , new Bundle(), apl);
                prefs.putBoolean("new_alarm_created_CPM", true);
            } else {
                if (isNeedToUpdate("CompanyProfileManager_lastUpdate", ValueReportingSubsystem.getDefaultUpdatePeriod(), apl)) {
                    WakeUpServiceJob.scheduleImmediateWork("CompanyProfileManager", new Bundle(), apl);
                }

            }
            // Runs on every call, whether or not anything above was scheduled.
            FcmHandler.checkPushSubscription(apl);

        } catch (Exception ex) {
            // Any exception, including one from a null apl when the application lookup failed, is
            // only logged.
            BaseApplication.i(ex);
        }
    }
}
