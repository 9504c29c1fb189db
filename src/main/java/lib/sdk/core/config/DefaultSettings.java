package lib.sdk.core.config;

/**
 * Defaults of the receiver settings that AppReceiver reads from the default shared preferences
 * ("dma_use_job_for_receiver", "dma_use_job_for_new_outgoing_call"): broadcasts are handled inline
 * unless a stored preference says otherwise.
 */
public final class DefaultSettings {

    private DefaultSettings() {
    }

    public static boolean defaultUseJobForReceiver = false;
    public static boolean defaultUseJobForNewOutgoingCall = false;
}
