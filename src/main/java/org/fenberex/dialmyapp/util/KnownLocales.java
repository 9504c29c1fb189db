package org.fenberex.dialmyapp.util;

import java.util.Arrays;
import java.util.Collection;

/**
 * Language codes written right to left. The list answers contains(null) with false.
 */
public class KnownLocales {
    public static final Collection<String> listRtlLocales = Arrays.asList("ar", "fa", "he", "iw", "ur", "yi", "ji");
}
