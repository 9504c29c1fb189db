/*
 * Stand-in for the API host's bloom filter of known numbers (/phone.bloom) that BloomerManager
 * downloads. Uses Guava's BloomFilter, the class the SDK reads back (Guava must be on the class
 * path of a server started on its own).
 */
package server;

import com.google.common.hash.BloomFilter;
import com.google.common.hash.Funnels;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * GET /phone.bloom?bloom: gzip of a Java object stream holding a Guava BloomFilter&lt;String&gt;
 * (UTF-8 string funnel) of every number the data folder's profiles list, the filter's version
 * (the address book's, see Profiles) as a long, then an int count of metadata pairs and the pairs
 * as UTF strings (none here).
 */
public final class BloomEndpoint extends Endpoint {
    @Override
    public void serve(Call call) throws Exception {
        List<String> numbers = new ArrayList<>();
        for (Map<String, Object> profile : Profiles.all(server.getDataDir())) {
            numbers.addAll(Profiles.numbers(profile));
        }
        BloomFilter<String> filter = BloomFilter.create(Funnels.stringFunnel(StandardCharsets.UTF_8), Math.max(100, numbers.size()), 0.0001);
        numbers.forEach(filter::put);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(bytes))) {
            out.writeObject(filter);
            out.writeLong(Profiles.version(server.getDataDir()));
            out.writeInt(0);
        }
        call.reply(200, "application/octet-stream", bytes.toByteArray());
    }
}
