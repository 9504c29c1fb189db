/*
 * Provides the abstract application base that other parts of the program extend, wiring an
 * injection manager, a shared executor and a list of named subsystems. Subclasses fill the list in
 * createSubsystems, and preConfigure, configure, postConfigure and a one-time startup each walk it
 * in order. A static map from class names to Android service names or factory objects lets
 * inject() fill fields of any object by reflection. Static logging helpers send each message to an
 * optional file logger, an optional string callback and, when Flags.loggingEnabled is set, Android
 * Log. It also has Base64 and encrypted-file helpers, wakeup scheduling and launcher shortcut
 * broadcasts.
 */
package org.fenberex.dialmyapp.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.SensorManager;
import android.location.Geocoder;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.security.crypto.EncryptedFile;
import androidx.security.crypto.MasterKey;

import logging.file.core.FileLogger;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.spec.SecretKeySpec;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;
import org.fenberex.dialmyapp.api.DMAController;
import org.fenberex.dialmyapp.api.IConfiguration;
import org.fenberex.dialmyapp.company.BloomerManager;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.company.WellknownManager;
import org.fenberex.dialmyapp.configuration.ConfigurationDefault;
import org.fenberex.dialmyapp.messages.GCMManager;
import org.fenberex.dialmyapp.messages.MessageManager;
import org.fenberex.dialmyapp.phone.PhoneManager;
import org.fenberex.dialmyapp.phone.PhoneNumberDetectionManager;
import org.fenberex.dialmyapp.services.WakeupService;
import org.fenberex.dialmyapp.userdata.ConfigurationDataManager;
import org.fenberex.dialmyapp.userdata.SIM;
import org.fenberex.dialmyapp.userdata.UserDataManager;
import org.fenberex.dialmyapp.util.AppUtils;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.util.Injectable;
import org.fenberex.dialmyapp.util.PermissionUtils;
import org.fenberex.dialmyapp.util.PositionManager;
import org.fenberex.dialmyapp.util.PrefetchManager;
import org.fenberex.dialmyapp.util.StreamUtils;
import org.fenberex.dialmyapp.util.Utils;
import org.fenberex.dialmyapp.util.ZipCacheManager;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

import app.config.Flags;
import app.userdata.DeviceIdentity;

/**
 * Implements Thread.UncaughtExceptionHandler so that enableFileLogging can install the application
 * itself as the process-wide default handler.
 */
public abstract class BaseApplication extends ContextWrapperEx implements Thread.UncaughtExceptionHandler, Injectable {
    /**
     * Static and reassigned by each non-stopped constructor to "DMA:" plus the instance name, so
     * the most recently built instance sets the tag for every static log call.
     */
    public static String TAG = "DMA:";

    /**
     * Concrete subclass whose createSubsystems adds nothing, so an instance of it has no
     * subsystems to configure or start.
     */
    public static class Empty extends BaseApplication {
        public Empty(Context context) {
            super(context, "Empty");
        }

        @Override
        public void createSubsystems() {
        }
    }

    /**
     * Cached device id; getDmaDeviceId replaces it whenever DeviceIdentity reports a different
     * value, and recomputes secretKeySpec at the same time.
     */
    private String deviceId = null;
    public final SharedExecutor sharedExecutor;

    /**
     * Copy-on-write so the lifecycle loops can iterate while subsystems are still being added;
     * postConfigure swaps in an unmodifiable view, after which addSubsystem's add throws and the
     * failure is only logged.
     */
    public List<Subsystem> subsystems = new CopyOnWriteArrayList<>();
    /**
     * Keyed by Subsystem.name; a second subsystem with the same name replaces the first here,
     * while the list keeps both.
     */
    public Map<String, Subsystem> subsystemsByName = Collections.synchronizedMap(new HashMap<String, Subsystem>());
    /**
     * Null when the constructor sees the stopped state, so get() and get(Class...) need the
     * non-stopped path.
     */
    private final InjectingRef.Manager manager;
    /**
     * Null until preConfigure assigns it; getPreferences, enableFileLogging and disableFileLogging
     * all read it.
     */
    public PreferencesHolder preferences;
    /**
     * Guards onStartup so that startup() runs it at most once per instance.
     */
    private final AtomicBoolean startupFlag = new AtomicBoolean();
    /**
     * Values are either a String naming an Android system service or a ServiceFactory; inject and
     * lazyCreateSystemService tell them apart with instanceof.
     */
    private static final Map<String, Object> services = new HashMap<>();
    private IConfiguration configuration = new ConfigurationDefault();
    private final String name;
    private Context testContext;
    /**
     * Size cap in bytes (one million) handed to FileLogger when preConfigure restores file
     * logging.
     */
    private static final long DEFAULT_MAX_LOG_FILE_SIZE = 1000000L;
    /**
     * Gates the local broadcast in debugBroadcast; the log line is written either way.
     */
    public static boolean IS_TEST = false;

    public static final String LUCY_ME_DEBUG = "lucy.me.debug.events";

    /**
     * args[0] is the event name and the rest are key/value pairs, so callers must pass an odd
     * total; with an even total the last key reads args[i + 1] past the end and throws
     * ArrayIndexOutOfBoundsException. Example: ("onUncaughtException", "message", "boom") logs
     * "ev: onUncaughtException, message: boom" and sets the extras event and message.
     */
    public void debugBroadcast(String... args) {
        StringBuilder builder = new StringBuilder();

        builder.append("ev: ").append(args[0]);
        Intent intent = new Intent(LUCY_ME_DEBUG).putExtra("event", args[0]);

        for (int i = 1; i < args.length; i += 2) {
            intent.putExtra(args[i], args[i + 1]);
            builder.append(", ").append(args[i]).append(": ").append(args[i + 1]);
        }

        i(builder.toString());

        if (IS_TEST) {
            localBroadcast(intent);
        }
    }

    static {

        // String entries are resolved through getSystemService each time a field or lookup needs
        // them, not when this map is built.
        services.put(WindowManager.class.getName(), Context.WINDOW_SERVICE);
        services.put(LayoutInflater.class.getName(), Context.LAYOUT_INFLATER_SERVICE);
        services.put(ActivityManager.class.getName(), Context.ACTIVITY_SERVICE);
        services.put(PowerManager.class.getName(), Context.POWER_SERVICE);
        services.put(AlarmManager.class.getName(), Context.ALARM_SERVICE);
        services.put(NotificationManager.class.getName(), Context.NOTIFICATION_SERVICE);
        services.put(KeyguardManager.class.getName(), Context.KEYGUARD_SERVICE);
        services.put(LocationManager.class.getName(), Context.LOCATION_SERVICE);
        services.put(SearchManager.class.getName(), Context.SEARCH_SERVICE);
        services.put(SensorManager.class.getName(), Context.SENSOR_SERVICE);
        services.put(StorageManager.class.getName(), Context.STORAGE_SERVICE);
        services.put(Vibrator.class.getName(), Context.VIBRATOR_SERVICE);
        services.put(ConnectivityManager.class.getName(), Context.CONNECTIVITY_SERVICE);
        services.put(WifiManager.class.getName(), Context.WIFI_SERVICE);
        services.put(AudioManager.class.getName(), Context.AUDIO_SERVICE);
        services.put(TelephonyManager.class.getName(), Context.TELEPHONY_SERVICE);
        services.put(InputMethodManager.class.getName(), Context.INPUT_METHOD_SERVICE);
        services.put(UiModeManager.class.getName(), Context.UI_MODE_SERVICE);

        // Factory entries cover objects that getSystemService does not supply; this one makes a
        // field declared as BaseApplication receive the application itself. Matching uses the
        // exact declared field type name, so a field typed as a subclass is not found here.
        services.put(BaseApplication.class.getName(), new ServiceFactory() {
            @Override
            public Object create(BaseApplication app) {
                return app;
            }
        });

        services.put(ContentResolver.class.getName(), new ServiceFactory() {
            @Override
            public Object create(BaseApplication application) {
                return application.getContentResolver();
            }
        });

        services.put(PackageManager.class.getName(), new ServiceFactory() {
            @Override
            public Object create(BaseApplication application) {
                return application.getPackageManager();
            }
        });

        services.put(LocalBroadcastManager.class.getName(), new ServiceFactory() {
            @Override
            public Object create(BaseApplication application) {
                return LocalBroadcastManager.getInstance(application);
            }
        });

        services.put(PreferencesHolder.class.getName(), new ServiceFactory() {
            @Override
            public Object create(BaseApplication application) {
                // Returns whatever preferences holds at call time, which is null before
                // preConfigure runs.
                return application.getPreferences();
            }
        });

        services.put(Geocoder.class.getName(), new ServiceFactory() {
            @Override
            public Object create(BaseApplication application) {
                return new Geocoder(application);
            }
        });
    }

    public BaseApplication(Context base, final String name) {
        super(base);

        // A stopped controller leaves the manager, device id and executor null, so execute,
        // runOnUiThread, get and inject fail with NullPointerException on such an instance.
        if (DMAController.getStoppedState(base)) {
            // stopped: no manager, device id or executor
            this.name = name;
            this.manager = null;
            deviceId = null;
            sharedExecutor = null;
        } else {
            // The manager comes from the base context and is handed this instance before anything
            // is fetched from it.
            manager = InjectingRef.getManager(base);
            manager.checkApplicationInstance(this);

            // Reading the device id here also derives secretKeySpec through
            // calculateSecretKeySpec.
            deviceId = getDmaDeviceId();

            this.name = name;
            TAG = "DMA:" + name;
            // The shared executor comes from the injection manager, so every executor helper below
            // uses the instance the manager supplies.
            sharedExecutor = manager.get(SharedExecutor.class);
        }
    }

    /**
     * Derived from deviceId in calculateSecretKeySpec and rebuilt whenever the id changes.
     */
    private SecretKeySpec secretKeySpec;
    private static final int AES_KEY_LENGTH = 16;

    /**
     * Reverses the UTF-8 bytes of the device id in place, then fits them to 16 bytes. Example:
     * "abc" becomes c, b, a followed by 13 zero bytes, while a 20-byte id keeps only the first 16
     * bytes after reversal. A null id leaves the previous key unchanged.
     */
    private void calculateSecretKeySpec() {
        if (deviceId != null) {
            try {
                // key is the device id bytes in reverse order
                final byte[] keyBytes = deviceId.getBytes("UTF-8");
                int i = 0;
                int length = keyBytes.length - 1;
                byte temp;
                // Two-index swap from both ends toward the middle; with an odd length the middle
                // byte stays where it is, and a one-byte array is left as it is.
                while (i < length) {
                    temp = keyBytes[i];
                    keyBytes[i++] = keyBytes[length];
                    keyBytes[length--] = temp;
                }
                // Arrays.copyOf pads with zeros or truncates to exactly 16 bytes, the AES-128 key
                // length.
                secretKeySpec = new SecretKeySpec(Arrays.copyOf(keyBytes, AES_KEY_LENGTH), "AES");
            } catch (UnsupportedEncodingException ignore) {
            }
        }
    }

    /**
     * Rebuilds a PendingIntent with the same component, action and request code 0 that
     * scheduleWakeup uses. PendingIntent matching ignores extras, so this finds the earlier one;
     * it then cancels both the alarm and the PendingIntent.
     */
    public static void cancelWakeup(String action, Context c) {
        AlarmManager alarmManager = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(c, WakeupService.class);
        intent.setAction(action);

        PendingIntent pi = PendingIntent.getService(
                c,
                0, intent, Utils.getPendingIntentFlag());
        alarmManager.cancel(pi);
        pi.cancel();
    }

    private void checkIfCreateShortcutSupported() {
        IConfiguration configuration = getConfiguration();
        if (!configuration.shouldCreateShortcut()) {
            return;
        }
    }

    /**
     * Android Base64 with DEFAULT flags; input that is not valid Base64 makes Base64.decode throw
     * IllegalArgumentException.
     */
    public static String decode(String stringToDecode) throws UnsupportedEncodingException {
        byte[] decodedStringBytes = Base64.decode(stringToDecode, Base64.DEFAULT);
        return new String(decodedStringBytes, "UTF-8");
    }

    /**
     * Always clears the default uncaught handler, but flips the persisted flag only when a file
     * logger was active.
     */
    public static void disableFileLogging(BaseApplication application) {
        Thread.setDefaultUncaughtExceptionHandler(null);
        if (logger != null) {
            application.getPreferences().putBoolean("debug_log_activated", false);
            logger = null;
        }
    }

    /**
     * When the persisted flag is false, this is a fresh activation and logger.reset() is called;
     * when the flag is already true, as when preConfigure restores logging, reset is skipped.
     * Afterwards the flag is stored and the application becomes the default uncaught handler.
     */
    public static void enableFileLogging(BaseApplication application, long maxLogFileSize) {
        try {
            logger = new FileLogger(application.getFilesDir());
            logger.setMaxFileSize(maxLogFileSize);
            if (!application.getPreferences().getBoolean("debug_log_activated", false)) {
                logger.reset();
            }
            application.getPreferences().putBoolean("debug_log_activated", true);
            Thread.setDefaultUncaughtExceptionHandler(application);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * DEFAULT flags insert line breaks every 76 output characters and end with a newline, so the
     * result is not a single-line token.
     */
    public static String encode(String stringToEncode) throws UnsupportedEncodingException {
        return Base64.encodeToString(stringToEncode.getBytes("UTF-8"), Base64.DEFAULT);
    }

    /**
     * Recurses to the superclass first, up to Object whose superclass is null, so inherited fields
     * come before the class's own. Primitive, static and final fields are skipped; a field is kept
     * if its type implements Injectable or its type name has an entry in services.
     */
    private List<Field> findInjectableFields(Class<?> type) {

        final Class<?> superClass = type.getSuperclass();
        final List<Field> injectableFields = superClass != null ? findInjectableFields(superClass) : new ArrayList<Field>(2);

        Class<?> fieldType;
        Field[] fields = type.getDeclaredFields();
        for (Field f : fields) {
            fieldType = f.getType();
            if (fieldType.isPrimitive()) {
                continue;
            }

            int modifiers = f.getModifiers();
            if (Modifier.isStatic(modifiers)) {
                continue;
            }
            if (Modifier.isFinal(modifiers)) {
                continue;
            }
            if (Injectable.class.isAssignableFrom(fieldType) || services.get(fieldType.getName()) != null) {
                injectableFields.add(f);
            }

        }
        return injectableFields;
    }

    /**
     * One logger shared by every instance and every static log method; null means file logging is
     * off.
     */
    private static FileLogger logger = null;
    /**
     * When set, receives each logged message with TAG in front, in addition to the other sinks.
     */
    private static ITypedCallback<String> logsCallback = null;

    /**
     * Returns an empty string for null. Otherwise it writes the exception's class (Class.toString
     * adds a "class " prefix), its message, then one " at Class.method(File:line)" row per stack
     * frame, each ending in a newline.
     */
    private static String formatException(Throwable e) {
        if (e == null) {
            return "";
        } else {
            StringBuilder sb = new StringBuilder(256);
            sb.append(e.getClass());
            sb.append(": ");
            sb.append(e.getMessage());
            sb.append('\n');
            for (StackTraceElement stackTraceElement : e.getStackTrace()) {
                sb.append(" at ");
                sb.append(stackTraceElement.getClassName());
                sb.append('.');
                sb.append(stackTraceElement.getMethodName());
                sb.append('(');
                sb.append(stackTraceElement.getFileName());
                sb.append(':');
                sb.append(stackTraceElement.getLineNumber());
                sb.append(')');
                sb.append('\n');
            }

            return sb.toString();
        }

    }

    /**
     * A non-empty "DMA_appPackage" value in the default shared preferences wins; a missing or
     * empty value falls back to the context's own package name.
     */
    public static String getPackageForNetwork(Context base) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(base);
        String packageName = prefs.getString("DMA_appPackage", null);
        return TextUtils.isEmpty(packageName)? base.getPackageName(): packageName;
    }

    /**
     * Sends the throwable to the file logger, then to the callback, then to Android Log; a
     * NullPointerException inside either of the first two is dropped so the remaining sinks still
     * run.
     */
    public static void i(Throwable t) {
        if (logger != null) {
            try {
                logger.info("", TAG, t);
            } catch (NullPointerException ignored) {
            }
        }
        if (logsCallback != null) {
            try {
                logsCallback.onSucceed(TAG + formatException(t));
            } catch (NullPointerException ignored) {
            }
        }
        if (Flags.loggingEnabled) {
            Log.i(TAG, t.getMessage(), t);
        }
    }

    /**
     * Uses the default master-key alias with AES256_GCM and reads the whole file under the given
     * directory and name as a string. The file must have been written with the same scheme, as
     * writeEncryptedFile does.
     */
    public static String readEncryptedFile(Context context, File config_success, String for_check) throws GeneralSecurityException, IOException {
        MasterKey masterKey = new MasterKey.Builder(context, MasterKey.DEFAULT_MASTER_KEY_ALIAS).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
        File encryptedFile = new File(config_success, for_check);

        return StreamUtils.getStreamContents(
                new EncryptedFile.Builder(
                        context,
                        encryptedFile,
                        masterKey,
                        EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB
                ).build().openFileInput());
    }

    public static void removeLogsCallback() {
        logsCallback = null;
    }

    /**
     * Passes the static logger as it is, which is null when file logging is off.
     */
    public static void sendLogsThroughHttp(BaseApplication application) {
        LogsSender.sendLogs(application, logger);
    }

    public static void setLogsCallback(ITypedCallback<String> callback) {
        logsCallback = callback;
    }

    public static void w(Throwable t) {
        if (logger != null) {
            try {
                logger.warn("", TAG, t);
            } catch (NullPointerException ignored) {
            }
        }
        if (logsCallback != null) {
            try {
                logsCallback.onSucceed(TAG + formatException(t));
            } catch (NullPointerException ignored) {
            }
        }
        if (Flags.loggingEnabled) {
            Log.w(TAG, t.getMessage(), t);
        }
    }

    /**
     * Builds the same master key and encryption scheme that readEncryptedFile uses, and writes the
     * text in the platform default charset.
     */
    public static void writeEncryptedFile(Context context, File config_success, String for_check, String expected) throws GeneralSecurityException, IOException {
        MasterKey masterKey = new MasterKey.Builder(context, MasterKey.DEFAULT_MASTER_KEY_ALIAS).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
        File encryptedFile = new File(config_success, for_check);

        // EncryptedFile.openFileOutput refuses to open a file that already exists, so any earlier
        // copy is deleted first.
        if (encryptedFile.exists()) {
            //noinspection ResultOfMethodCallIgnored
            encryptedFile.delete();
        }
        FileOutputStream fileOutputStream =
                new EncryptedFile.Builder(
                        context,
                        encryptedFile,
                        masterKey,
                        EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB
                ).build().openFileOutput();
        IOUtils.copy(new StringReader(expected), fileOutputStream, Charset.defaultCharset());
        fileOutputStream.close();
    }

    /**
     * Adds to both the list and the name map; once postConfigure has frozen the list the add
     * throws and the subsystem is registered in neither.
     */
    public void addSubsystem(Subsystem s) {
        try {
            subsystems.add(s);
            subsystemsByName.put(s.name, s);
        } catch (UnsupportedOperationException e) {
            e(s.name + " created after startup()", e);
        }
    }

    /**
     * Calls configure on each subsystem in registration order.
     */
    public void configure() {
        i("configure: app " + getClass().getSimpleName());
        for (Subsystem subsystem : subsystems) {
            subsystem.configure();
        }
    }

    /**
     * Factory for preferences; preConfigure calls it, so a subclass can override it to supply its
     * own holder.
     */
    public PreferencesHolder createPreferences() {
        return new PreferencesHolder(this);
    }


    /**
     * Returns silently without the launcher install permission; otherwise the broadcast is posted
     * to the UI thread, with "duplicate" set to false asking the launcher not to add a second
     * copy.
     */
    public void createShortcut(final String shortcutName, final int iconId, final Intent shortcutIntent) {
        if (!PermissionUtils.checkPermissionGranted(getApplicationContext(), "com.android.launcher.permission.INSTALL_SHORTCUT")) {
            return;
        }
        checkIfCreateShortcutSupported();

        runOnUiThread(new Runnable() {
            public void run() {
                Intent addShortcutIntent = new Intent();

                addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);
                addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                        Intent.ShortcutIconResource.fromContext(BaseApplication.this, iconId));

                addShortcutIntent.putExtra("duplicate", false);
                addShortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

                sendBroadcast(addShortcutIntent);
            }
        });
    }

    /**
     * Collects the subsystem classes in one ordered list and asks the injection manager for all of
     * them in a single get(Class...) call.
     */
    public void createSubsystems() {
        List<Class<?>> classes = new ArrayList<>();

        classes.add(MessageManager.class);
        classes.add(GCMManager.class);
        classes.add(SIM.class);
        classes.add(UserDataManager.class);
        classes.add(PhoneManager.class);
        classes.add(PositionManager.class);
        classes.add(GAManager.class);
        classes.add(ConfigurationDataManager.class);
        classes.add(StartProfileIfCallInProgress.class);
        classes.add(IntercommunicationWorkHelper.class);
        classes.add(PushSubscribeWorkHelper.class);
        // Subsystems whose periodic work runs by name, and those that must be configured at start
        classes.add(PhoneNumberDetectionManager.class);
        classes.add(CompanyProfileManager.class);
        classes.add(BloomerManager.class);
        classes.add(WellknownManager.class);
        classes.add(PrefetchManager.class);
        classes.add(ZipCacheManager.class);
        classes.add(OnAirManager.class);

        get(classes.toArray(new Class[0]));
    }

    /**
     * Debug and verbose output goes only to Android Log, never to the file logger or the callback.
     */
    public void d(Throwable t) {
        if (Flags.loggingEnabled) {
            Log.d(TAG, t.getMessage(), t);
        }
    }

    public void e(Throwable t) {
        if (logger != null) {
            try {
                logger.error("", TAG, t);
            } catch (NullPointerException ignored) {
            }
        }
        if (logsCallback != null) {
            try {
                logsCallback.onSucceed(TAG + formatException(t));
            } catch (NullPointerException ignored) {
            }
        }
        if (Flags.loggingEnabled) {
            Log.e(TAG, t.getMessage(), t);
        }
    }

    public static void e(String message) {
        if (logger != null) {
            try {
                logger.error(message, TAG);
            } catch (NullPointerException ignored) {
            }
        }
        if (logsCallback != null) {
            try {
                logsCallback.onSucceed(TAG + message);
            } catch (NullPointerException ignored) {
            }
        }
        if (Flags.loggingEnabled) {
            Log.e(TAG, message);
        }
    }

    /**
     * Wraps the JSON as imei = device id, signature = Base64 of the JSON text and version = 2.
     * Example: {"a":1} yields signature "eyJhIjoxfQ==" plus the newline DEFAULT adds. On any
     * exception the original object is returned unwrapped.
     */
    public JSONObject encriptJson(JSONObject jsonObject) {
        try {
            JSONObject newObject = new JSONObject();
            String encryptedString = jsonObject.toString();
            newObject.put("imei", getDmaDeviceId());
            newObject.put("signature", encode(encryptedString));
            newObject.put("version", 2);

            return newObject;
        } catch (Exception e) {
            return jsonObject;
        }
    }

    /**
     * Needs the non-stopped constructor path, since sharedExecutor is null otherwise.
     */
    public final void execute(final Runnable runnable) {
        sharedExecutor.execute(runnable);
    }

    /**
     * After the delay the task is handed to execute() rather than run inline, so it runs as a
     * normal execute task.
     */
    public final void executeDelayed(final Runnable runnable, long delay, TimeUnit timeUnit) {
        sharedExecutor.executeDelayed(new Runnable() {
            @Override
            public void run() {
                sharedExecutor.execute(runnable);
            }
        }, delay, timeUnit);
    }

    public <C> C get(Class<C> type) {
        return manager.get(type);
    }

    public IConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Re-reads the id on every call; the cache and derived key are replaced only when the cached
     * id is empty or differs from the fresh value.
     */
    public String getDmaDeviceId() {
        final String deviceIdTmp = DeviceIdentity.getDeviceId(this);
        if (TextUtils.isEmpty(deviceId) || !deviceId.equals(deviceIdTmp)) {
            deviceId = deviceIdTmp;
            calculateSecretKeySpec();
        }

        return deviceId;
    }

    public String getName() {
        return name;
    }

    public PreferencesHolder getPreferences() {
        return preferences;
    }

    public SharedExecutor getSharedExecutor() {
        return sharedExecutor;
    }

    public Context getTestContext() {
        return testContext;
    }

    /**
     * For each injectable field: a String entry in services goes through getSystemService, and a
     * ServiceFactory entry is created with this application. A Subsystem type is fetched from the
     * manager, and any other type is built through its (Context) constructor. Example: an
     * AlarmManager field receives getSystemService(ALARM_SERVICE).
     */
    public void inject(Object instance) {
        for (Field f : findInjectableFields(instance.getClass())) {
            // Needed so private fields can be set.
            f.setAccessible(true);

            try {
                Class<?> fieldType = f.getType();
                Object lookup = services.get(fieldType.getName());
                if (lookup != null) {
                    if (lookup instanceof String) {
                        Object service = getSystemService((String) lookup);
                        f.set(instance, service);
                    } else {
                        f.set(instance, ((ServiceFactory) lookup).create(this));
                    }
                } else {
                    if (Subsystem.class.isAssignableFrom(fieldType)) {
                        f.set(instance, get(fieldType));
                    } else {
                        f.set(instance, fieldType.getDeclaredConstructor(Context.class).newInstance(this));
                    }
                }
            } catch (Exception e) {
                // Checked reflection failures, such as a missing (Context) constructor, are
                // rethrown wrapped in RuntimeException, so injection stops at the first field that
                // fails.
                throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
            }
        }
    }

    /**
     * Same services lookup as inject, without the Subsystem and constructor fallbacks; returns
     * null for any type without an entry.
     */
    public Object lazyCreateSystemService(Class<?> type) {
        Object lookup = services.get(type.getName());
        if (lookup != null) {
            if (lookup instanceof String) {
                return getSystemService((String) lookup);
            } else {
                return ((ServiceFactory) lookup).create(this);
            }
        } else {
            return null;
        }
    }

    public void localBroadcast(Intent intent) {
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    /**
     * Entry type for services that getSystemService does not supply; create receives the
     * application doing the lookup.
     */
    public abstract static class ServiceFactory {
        public abstract Object create(BaseApplication app);
    }

    /**
     * Checks the stopped state again, so a stopped application starts no subsystems even if it was
     * configured.
     */
    public void onStartup() {
        if (DMAController.getStoppedState(getApplicationContext())) return;

        for (Subsystem subsystem : subsystems) {
            subsystem.onStartup();
        }
    }

    /**
     * Returns true only for ActivityNotFoundException, which keeps uncaughtException from exiting
     * the process; every other throwable returns false.
     */
    public boolean onUncaughtException(Thread t, Throwable throwable) {

        debugBroadcast("onUncaughtException", "message", throwable.getMessage());

        if (throwable instanceof ActivityNotFoundException) {
            return true;
        }

        return false;
    }

    /**
     * Freezes the list before calling postConfigure, so no subsystem can be added during or after
     * this pass; the name map stays writable.
     */
    public void postConfigure() {
        subsystems = Collections.unmodifiableList(subsystems);
        for (Subsystem subsystem : subsystems) {
            subsystem.postConfigure();
        }
    }

    /**
     * Preferences must exist before the persisted logging flag can be read, so file logging left
     * on earlier is restored here with the default size cap.
     */
    public void preConfigure() {
        i("preConfigure: app " + getClass().getSimpleName());

        preferences = createPreferences();
        if (getPreferences().getBoolean("debug_log_activated", false)) {
            enableFileLogging(this, DEFAULT_MAX_LOG_FILE_SIZE);
        }
    }

    /**
     * Without the uninstall permission it returns silently; otherwise the removal broadcast is
     * sent from the UI thread.
     */
    public void removeShortcut(final String shortcutName, final Intent shortcutIntent) {
        if (!PermissionUtils.checkPermissionGranted(getApplicationContext(), "com.android.launcher.permission.UNINSTALL_SHORTCUT")) {
            return;
        }
        runOnUiThread(new Runnable() {
            public void run() {
                Intent removeShortcutIntent = new Intent();
                removeShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                removeShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);
                removeShortcutIntent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
                sendBroadcast(removeShortcutIntent);
            }
        });

    }

    public void runOnUiThread(Runnable runnable) {
        sharedExecutor.runOnUiThread(runnable);
    }

    public void runOnUiThreadDelayed(Runnable runnable, long delay, TimeUnit unit) {
        sharedExecutor.runOnUiThreadDelayed(runnable, delay, unit);
    }

    /**
     * Hands the action, interval and extras to WakeUpServiceJob's keep-existing delayed work.
     */
    public void scheduleRepeatingWakeup(String action, long start, long interval, Bundle extras) {
        WakeUpServiceJob.scheduleDelayedWorkKeep(action, interval, extras, getApplicationContext());
    }

    /**
     * Uses wall-clock time with RTC, which does not wake a sleeping device. Because the
     * PendingIntent matches on action with request code 0, a second call for the same action
     * replaces the earlier alarm.
     */
    public void scheduleWakeup(String action, long time, Bundle extras) {
        Intent intent = new Intent(this, WakeupService.class);
        intent.setAction(action);
        if (extras != null) {
            intent.putExtras(extras);
        }

        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, Utils.getPendingIntentFlag());
        getAlarmManager().set(AlarmManager.RTC, time, pendingIntent);
    }

    public void scheduleWakeupOnce(String action, long time, Bundle extras) {
        // The window runs from time to five minutes later; for time T the end is T + 300000 ms.
        WakeUpServiceJob.scheduleOneTimeWork(action, time, time + TimeUnit.MINUTES.toMillis(5), extras, getApplicationContext());
    }

    public void setTestContext(Context context) {
        testContext = context;
    }

    public void startActivity(JSONObject intent) {
        AppUtils.startActivity(this, intent, null /*callback*/);
    }

    public void startup() {
        // compareAndSet makes concurrent or repeated calls run onStartup once; the flag stays set
        // even when onStartup returns early, so a later call does not retry.
        if (startupFlag.compareAndSet(false, true)) onStartup();
    }

    /**
     * Logs the crash first, then ends the process with status 2 unless onUncaughtException reports
     * it handled.
     */
    public void uncaughtException(Thread t, Throwable e) {
        e("uncaughtException: " + e.getMessage(), e);
        if (!onUncaughtException(t, e)) {
            System.exit(2);
        }
    }

    public void v(Throwable t) {
        if (Flags.loggingEnabled) {
            Log.v(TAG, t.getMessage(), t);
        }
    }

    /**
     * Varargs form used by createSubsystems; delegates straight to the manager.
     */
    public void get(Class... types) {
        manager.get(types);
    }

    public void destroy() {
    }

    public void startActivity(JSONObject jsonObject, CallbackContext callbackContext) {
        AppUtils.startActivity(this, jsonObject, callbackContext);
    }

    public void d(String msg) {
        if (Flags.loggingEnabled) {
            Log.d(TAG, msg);
        }
    }

    public void v(String msg) {
        if (Flags.loggingEnabled) {
            Log.v(TAG, msg);
        }
    }

    /**
     * Same flow as the resource-icon variant, but puts the bitmap in EXTRA_SHORTCUT_ICON.
     */
    public void createShortcut(final String shortcutName, final Bitmap iconId, final Intent shortcutIntent) {
        if (!PermissionUtils.checkPermissionGranted(getApplicationContext(), "com.android.launcher.permission.INSTALL_SHORTCUT")) {
            return;
        }
        checkIfCreateShortcutSupported();

        runOnUiThread(new Runnable() {
            public void run() {
                Intent addShortcutIntent = new Intent();

                addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);
                addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, iconId);

                addShortcutIntent.putExtra("duplicate", false);
                addShortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

                sendBroadcast(addShortcutIntent);
            }
        });
    }

    public void d(String message, Throwable t) {
        if (Flags.loggingEnabled) {
            Log.d(TAG, message, t);
        }
    }

    public void v(String message, Throwable t) {
        if (Flags.loggingEnabled) {
            Log.v(TAG, message, t);
        }
    }

    public static void i(String message) {
        if (logger != null) {
            try {
                logger.info(message, TAG);
            } catch (NullPointerException ignored) {
            }
        }
        if (logsCallback != null) {
            try {
                logsCallback.onSucceed(TAG + message);
            } catch (NullPointerException ignored) {
            }
        }
        if (Flags.loggingEnabled) {
            Log.i(TAG, message);
        }
    }

    /** Same as i(String). */
    public static void logInfo(String message) {
        i(message);
    }

    /** Same as i(String). */
    public static void info(String message) {
        i(message);
    }

    /** Same as i(Throwable). */
    public static void logInfo(Throwable t) {
        i(t);
    }

    /** Same as e(String). */
    public static void logError(String message) {
        e(message);
    }

    /** Same as e(Throwable). */
    public void logError(Throwable t) {
        e(t);
    }

    public static void w(String message) {
        if (logger != null) {
            try {
                logger.warn(message, TAG);
            } catch (NullPointerException ignored) {
            }
        }
        if (logsCallback != null) {
            try {
                logsCallback.onSucceed(TAG + message);
            } catch (NullPointerException ignored) {
            }
        }
        if (Flags.loggingEnabled) {
            Log.w(TAG, message);
        }
    }

    /**
     * Builds a launch intent for the activity class on the UI thread, with NEW_TASK and CLEAR_TOP
     * flags. It then calls the resource-icon variant, which does the permission check and posts
     * the broadcast to the UI thread again.
     */
    public void createShortcut(final String shortcutName, final int iconId, final Class<? extends Activity> activityClass) {
        checkIfCreateShortcutSupported();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent shortcutIntent = new Intent();
                shortcutIntent.setClassName(BaseApplication.this, activityClass.getName());
                shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                createShortcut(shortcutName, iconId, shortcutIntent);
            }
        });
    }

    /**
     * The callback receives the message directly followed by the formatted exception text.
     */
    public static void i(String message, Throwable t) {
        if (logger != null) {
            try {
                logger.info(message, TAG, t);
            } catch (NullPointerException ignored) {
            }
        }
        if (logsCallback != null) {
            try {
                logsCallback.onSucceed(TAG + message + formatException(t));
            } catch (NullPointerException ignored) {
            }
        }
        if (Flags.loggingEnabled) {
            Log.i(TAG, message, t);
        }
    }

    public static void w(String message, Throwable t) {
        if (logger != null) {
            try {
                logger.info(message, TAG, t);
            } catch (NullPointerException ignored) {
            }
        }
        if (logsCallback != null) {
            try {
                logsCallback.onSucceed(TAG + message + formatException(t));
            } catch (NullPointerException ignored) {
            }
        }
        if (Flags.loggingEnabled) {
            Log.w(TAG, message, t);
        }
    }

    public void e(String message, Throwable t) {
        if (logger != null) {
            try {
                logger.error(message, TAG, t);
            } catch (NullPointerException ignored) {
            }
        }
        if (logsCallback != null) {
            try {
                logsCallback.onSucceed(TAG + formatException(t));
            } catch (NullPointerException ignored) {
            }
        }
        if (Flags.loggingEnabled) {
            Log.e(TAG, message, t);
        }
    }
}
