package org.fenberex.dialmyapp.netconnection;

import static org.fenberex.dialmyapp.netconnection.RESTClient.appendQuery;
import static org.fenberex.dialmyapp.netconnection.RESTClient.removeDotSegments;
import static org.fenberex.dialmyapp.netconnection.RESTClient.resolveUri;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.net.URI;

import org.junit.Test;

/**
 * RESTClient's URI rules, as their comments name them.
 */
public class RESTClientTest {

    @Test
    public void uriRulesGiveTheResultsTheirCommentsName() {
        URI base = URI.create("http://h:1/api/v1?old=1");
        assertEquals(URI.create("http://h:1/phone.config"), resolveUri(base, "/phone.config"));
        assertEquals(URI.create("http://h:1/api/list"), resolveUri(base, "list"));
        assertEquals(URI.create("http://h:1/api/v1?a=2"), resolveUri(base, "?a=2"));
        assertEquals(base, resolveUri(base, ""));
        assertEquals(URI.create("http://h:1/x"), resolveUri(base, "/../x"));
        assertThrows(IllegalArgumentException.class, () -> resolveUri(base, "bad uri"));
        assertThrows(IllegalArgumentException.class, () -> resolveUri(null, "/x"));

        assertEquals(URI.create("http://h/p?b=2"), appendQuery(URI.create("http://h/p?a=1"), URI.create("?b=2")));

        assertEquals(URI.create("http://h/a/b/d?q=1#f"), removeDotSegments(URI.create("http://h/a//b/./c/../d?q=1#f")));
        assertEquals(URI.create("http://h/a/b"), removeDotSegments(URI.create("http://h/a/./b/")));
        assertEquals(URI.create("http://h/a//b"), removeDotSegments(URI.create("http://h/a//b")));
    }
}
