package org.fenberex.dialmyapp.netconnection;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.fenberex.dialmyapp.AppUnderTest.await;
import static org.fenberex.dialmyapp.AppUnderTest.server;
import static org.fenberex.dialmyapp.AppUnderTest.serverFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.concurrent.atomic.AtomicReference;

import app.net.response.BytesResponseHandler;
import app.net.response.EmptyStringResponseHandler;
import app.net.response.JsonResponseHandler;
import app.net.response.ResponseHandler;
import app.net.response.StreamResponseHandler;
import net.dma.http.ApiRequest;
import net.request.HttpMethod;
import net.request.Request;
import net.request.Response;

import org.fenberex.dialmyapp.AppUnderTest;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.Call;

/**
 * Requests through the started app's NetConnection against the stand-in server. The server's
 * configuration endpoint answers the data folder's configuration.json; a malformed one makes it
 * fail with 500.
 */
@RunWith(RobolectricTestRunner.class)
public class NetConnectionTest {
    private BaseApplication app;
    private NetConnection net;

    @Before
    public void setUp() {
        app = AppUnderTest.start();
        net = app.get(NetConnection.class);
    }

    private Object get(ResponseHandler<?> handler) {
        Request request = new Request(HttpMethod.GET, "/phone.config");
        if (handler != null) {
            request.setResponseHandler(handler);
        }
        return net.executeSync(request).getBody();
    }

    private static Call call(String query, String value) {
        for (Call call : server().calls()) {
            if (value.equals(call.query.get(query))) {
                return call;
            }
        }
        return null;
    }

    @Test
    public void getGivesTheBodyAsEachHandlerParsesIt() throws Exception {
        serverFile("configuration.json", "{\"greeting\":\"hello\",\"n\":3}");
        String text = (String) get(null);
        assertEquals(3, new JSONObject(text).getInt("n"));
        assertEquals("hello", ((JSONObject) get(new JsonResponseHandler())).getString("greeting"));
        assertEquals(text, new String((byte[]) get(new BytesResponseHandler()), UTF_8));
        assertEquals(text, new String(((ByteArrayInputStream) get(new StreamResponseHandler())).readAllBytes(), UTF_8));
        assertEquals("", get(new EmptyStringResponseHandler()));
    }

    @Test
    public void errorsReachTheCallerWithoutACrash() throws Exception {
        Request missingPhone = new Request(HttpMethod.GET, "/phone.optstatus");
        missingPhone.setResponseHandler(new JsonResponseHandler());
        Response response = net.executeSync(missingPhone);
        assertEquals(400, response.getCode());
        assertEquals("phone missing", ((JSONObject) response.getBody()).getString("message"));

        serverFile("configuration.json", "{broken");
        response = net.executeSync(new Request(HttpMethod.GET, "/phone.config"));
        assertEquals(500, response.getCode());
        assertEquals("error", new JSONObject((String) response.getBody()).getString("status"));

        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        assertNull(net.executeSync(new Request(HttpMethod.GET, URI.create("http://127.0.0.1:" + closedPort + "/phone.config"))));
    }

    @Test
    public void postsArriveWithBodyHeadersUserAgentAndPackage() {
        Request json = new Request(HttpMethod.POST, "/phone.optin");
        json.setBody("{\"phone\":\"+15550001\"}");
        json.addQueryParam("case", "json-post");
        json.addHeader("X-Case", "json");
        net.executeWithCallback(json);
        Request raw = new Request(HttpMethod.POST, "/phone.userdata");
        raw.setBody("<report id=\"7\"/>");
        raw.addQueryParam("case", "raw-post");
        raw.addHeader("X-Case", "raw");
        assertEquals(200, net.executeSync(raw).getCode());
        await(() -> call("case", "json-post") != null);

        Call jsonCall = call("case", "json-post");
        Call rawCall = call("case", "raw-post");
        assertEquals("{\"phone\":\"+15550001\"}", jsonCall.bodyText());
        assertTrue(jsonCall.header("Content-Type").startsWith("application/json"));
        assertEquals("<report id=\"7\"/>", rawCall.bodyText());
        for (Call call : new Call[] {jsonCall, rawCall}) {
            assertEquals("POST", call.method);
            assertEquals(call == jsonCall ? "json" : "raw", call.header("X-Case"));
            assertEquals(net.restClient.getUserAgent(), call.header("User-Agent"));
            assertEquals(BaseApplication.getPackageForNetwork(app), call.query.get("android"));
        }
    }

    @Test
    public void listenerGetsTheResponseAfterTheSetRetries() throws Exception {
        serverFile("configuration.json", "{broken");
        AtomicReference<Response> received = new AtomicReference<>();
        Request request = new Request(HttpMethod.GET, "/phone.config");
        request.addQueryParam("case", "retries");
        request.setRetryEnabled(true);
        request.setResponseHandler(new JsonResponseHandler());
        request.setResponseListener(received::set);
        net.executeWithCallback(request);
        await(() -> received.get() != null);
        assertEquals("error", ((JSONObject) received.get().getBody()).getString("status"));
        assertEquals(1 + ApiRequest.retryCount,
                server().calls().stream().filter(call -> "retries".equals(call.query.get("case"))).count());

        Request async = new Request(HttpMethod.POST, "/phone.userdata");
        async.setBody("{\"sent\":\"async\"}");
        net.sendAsync(async);
        await(() -> server().kept("userdata").contains("{\"sent\":\"async\"}"));
    }
}
