/*
 * Pairs an Intent with a phone number and converts it to and from the text form
 * "intentUri:number", with the intent written in URI_INTENT_SCHEME.
 */
package org.fenberex.dialmyapp.api;

import android.content.Intent;

import java.net.URISyntaxException;

public class Interceptor {

    public Intent intent;
    public String number;

    public Interceptor(Intent intent, String number ) {
        this.intent = intent;
        this.number = number;
    }

    public static Interceptor parse(String s) {
        // Splits at the last colon because the intent URI itself contains colons; a string with no
        // colon makes idx -1, and substring(0, -1) throws.
        int idx = s.lastIndexOf(":");
        String intentStr = s.substring(0, idx);
        String numberStr = s.substring(idx+1);

        // Any case of "null", such as "NULL" or "null", gives a null number, which matches what
        // toString writes for null or empty numbers.
        if(numberStr.equalsIgnoreCase("NULL"))
            numberStr = null;

        try {
            return new Interceptor(
                    Intent.parseUri(intentStr, Intent.URI_INTENT_SCHEME),
                    numberStr);
        } catch (URISyntaxException e) {
            // A malformed intent URI is only logged, and the method then returns null, so callers
            // must check the result.
            e.printStackTrace();
        }

        return null;
    }

    public String getNumber() {
        return number;
    }

    public Intent getIntent() {
        return intent;
    }

    @Override
    public String toString() {
        String numberStr = getNumber();
        // Null and empty numbers both become "NULL", so an empty number reads back as null. Both
        // directions use URI_INTENT_SCHEME.
        if(numberStr == null || numberStr.equals(""))
            numberStr = "NULL";
        return intent.toUri(Intent.URI_INTENT_SCHEME) + ":" + numberStr;
    }
}
