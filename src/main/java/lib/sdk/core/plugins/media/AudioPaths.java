package lib.sdk.core.plugins.media;

/**
 * Turns the file URLs that pages pass to the Media plugin into plain paths.
 */
public final class AudioPaths {

    private AudioPaths() {
    }

    /**
     * "file:///data/x.m4a" becomes "/data/x.m4a"; any other string is returned as it is.
     */
    public static String normalize(String path) {
        if (path != null && path.startsWith("file://"))
            return path.substring("file://".length());
        return path;
    }
}
