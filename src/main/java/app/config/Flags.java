package app.config;

/**
 * Build flags of the library. Each is the default of the behaviour it names; where a preference
 * key is read with a flag as its default, a stored preference wins. The fields are not final so
 * that a host build or a test can set them before the library starts.
 */
public final class Flags {

    private Flags() {
    }

    // Start-up and logging
    public static boolean loggingEnabled = true;
    /** True makes the application the default uncaught-exception handler, which ends the process. */
    public static boolean CHECK_ALL = false;
    /** True cancels and prunes all enqueued work once at start-up. */
    public static boolean CANCEL_ALL_WORK = false;
    public static boolean NOTIFICATION_API32_CRUTCH = true;
    public static boolean showTaskDescription = true;
    public static boolean FILTER_USER_PHONE_NUMBER = false;

    // Preferences file: the default shared preferences unless set
    public static boolean USE_LIBRARY_PREFERENCES = false;
    public static boolean useLibraryPreferences = USE_LIBRARY_PREFERENCES;

    // Servers: https from Android 9 on (where plain http is blocked by default), http before
    public static boolean useHttps = false;
    public static boolean useHttpsOnPie = true;
    public static boolean USE_HTTPS_REST_DEFAULT = false;
    public static boolean USE_HTTPS_REST_ANDROID9_DEFAULT = true;
    public static boolean useOptFeature = false;

    // Profiles, bloom filter and web assets
    public static boolean USE_PROFILES_FROM_CDN = true;
    public static boolean DMA_USE_PROFILES_FROM_CDN_flag = USE_PROFILES_FROM_CDN;
    public static boolean USE_JSON_BLOOM_FILTER = false;
    public static boolean useCdnWellknownByDefault = false;
    public static boolean useEncryptedStorage = false;

    // Web view
    public static boolean modernTemplateEnabled = false;
    public static boolean notificationListenerEnabled = false;
    public static boolean noOpenEventOnActivityRemoved = false;
    public static boolean openProfileOnFirstLaunch = false;
    public static boolean stopWebViewInOnStop = false;
    public static boolean rejectButtonEnabled = true;
    public static boolean reloadOnStuckProgress = false;

    // Private data sent to the server
    public static boolean DEFAULT_SEND_PRIVATE_INFO = false;
    public static boolean sendPrivateInfo = DEFAULT_SEND_PRIVATE_INFO;
    public static boolean DEFAULT_SEND_EXTRA_MITELCEL_PHONE = false;

    // Call interception
    public static boolean DO_NOT_INTERCEPT_AFTER_X_CALLS_WITHIN_A_DAY = false;
    public static boolean doNotInterceptAfterXCallsWithinDay = DO_NOT_INTERCEPT_AFTER_X_CALLS_WITHIN_A_DAY;
    public static boolean brazilNumberHandling = true;
    public static boolean formatBrazilNumbers = true;
    public static boolean forceMexicoCode = false;
    public static boolean checkSimBasedPhoneNumber = false;
    public static boolean clearCountersIfTimeNotPass = false;
    public static boolean collectEmergencyNumbers = true;
    public static boolean continueCallIgnoreAnyNumber = false;
    public static String[] defaultIgnoreIfAppPhoneList = new String[0];
    public static boolean denyInterceptionWhenNoCallLog = false;
    public static boolean detectOutgoingByPhoneState = true;
    public static boolean doNotInterceptWithNoInternet = false;
    public static boolean doNotUseIncomingReceiver = false;
    public static boolean dontInterceptAfterContinueCall = false;
    public static boolean ignoreInterceptionForOtherApps = false;
    public static boolean skipInterceptionInRoaming = false;
    public static boolean useIgnoreInterceptBasedUserPn = false;
}
