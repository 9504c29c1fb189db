package org.fenberex.callmyapp.hash;

import android.util.Base64;

import com.google.common.hash.BloomFilter;
import com.google.common.hash.Funnels;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a bloom filter of phone keys sent as JSON: "bloom" holds the Base64 of the filter as
 * BloomFilter.writeTo writes it, for strings funnelled as UTF-8.
 */
public final class BloomFilterConverter {

    private BloomFilterConverter() {
    }

    public static BloomFilter<String> fromJson(JSONObject json) throws JSONException {
        try {
            byte[] data = Base64.decode(json.getString("bloom"), Base64.DEFAULT);
            return BloomFilter.readFrom(new ByteArrayInputStream(data), Funnels.stringFunnel(StandardCharsets.UTF_8));
        } catch (IOException | IllegalArgumentException e) {
            throw new JSONException("bloom filter cannot be read: " + e.getMessage());
        }
    }
}
