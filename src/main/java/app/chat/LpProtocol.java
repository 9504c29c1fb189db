/*
 * HTTP layer for the chat API. Each call builds a Request that carries the appKey authorization
 * header and a JSON response handler, and runs it synchronously through NetConnection. post and
 * putRequest return the whole Response for status and header checks, while getJson, postJson and
 * putJson return only the parsed body. PUT is sent as POST with an override header.
 */
package app.chat;

import android.util.Pair;

import java.net.URI;

import app.net.response.JsonResponseHandler;

import net.request.HttpMethod;
import net.request.Request;
import net.request.Response;

import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.messages.MessageManager;
import org.fenberex.dialmyapp.netconnection.NetConnection;
import org.fenberex.dialmyapp.util.Actor;

public class LpProtocol extends Actor {

    public final String apiVersion;
    public final String appKey;
    public final Pair<String, String> authHeader;
    public final String scheme;
    public NetConnection netConnection = NetConnection.getInstance(application);
    public final String host;
    public final String accountId;
    public MessageManager messageManager;
    /**
     * The three extras are empty strings unless they are passed to the seven-argument constructor.
     */
    public final String extra3;
    public final String extra2;
    public final String extra1;


    public LpProtocol(final BaseApplication application, final String accountId, final String host, final String appKey) {
        this(application, accountId, host, appKey, "", "", "");
    }


    public LpProtocol(final BaseApplication application, final String accountId, final String host, final String appKey, String extra1, String extra2, String extra3) {
        super(application, "LpProtocol@" + accountId);
        this.accountId = accountId;
        this.host = host;
        this.scheme = "https";
        this.apiVersion = "1";
        this.appKey = appKey;
        this.extra1 = extra1;
        this.extra2 = extra2;
        this.extra3 = extra3;
        // Built once and added to every request.
        this.authHeader = new Pair<String, String>("Authorization", "LivePerson appKey=" + appKey);
    }


    /**
     * Adds v=apiVersion after ? or &, depending on whether the URL already has a query: "a/b"
     * gives "a/b?v=1" and "a/b?x=2" gives "a/b?x=2&v=1". A null URL throws NullPointerException.
     */
    public String withVersionParam(final String url){
        return url+(!url.contains("?")?"?v=":"&v=")+this.apiVersion;
    }


    public Response post(final URI uri, final String body) {
        final Request request = new Request(HttpMethod.POST, uri);
        request.setBody(body);
        request.addHeader(this.authHeader.first, this.authHeader.second);
        // Redirects are not followed, so a 201 with its Location header reaches the caller.
        request.setFollowRedirects(false);
        request.setResponseHandler(new JsonResponseHandler());
        // requestChatSession and requestVisit check the returned Response for null before reading
        // its code.
        return netConnection.executeSync(request);
    }

    // PUT sent as POST with a method override header
    public Response putRequest(final URI uri, final String body) {
        final Request request = new Request(HttpMethod.POST, uri);
        request.setBody(body);
        request.addHeader(this.authHeader.first, this.authHeader.second);
        request.addHeader("X-HTTP-Method-Override", "PUT");
        request.setFollowRedirects(false);
        request.setResponseHandler(new JsonResponseHandler());
        return netConnection.executeSync(request);
    }


    public JSONObject getJson(final URI uri) {
        final Request request = new Request(HttpMethod.GET, uri);
        request.addHeader(this.authHeader.first, this.authHeader.second);
        request.setResponseHandler(new JsonResponseHandler());
        // The body is cast to JSONObject. A null body gives null, which callers such as refresh
        // and handleChatResponse treat as no data.
        return (JSONObject) netConnection.runSync(request).getBody();
    }


    public JSONObject postJson(final URI uri, final String body) {
        final Request request = new Request(HttpMethod.POST, uri);
        request.setBody(body);
        request.addHeader(this.authHeader.first, this.authHeader.second);
        request.setResponseHandler(new JsonResponseHandler());
        request.setFollowRedirects(false);
        // Only the body is returned, so callers cannot see the status code.
        return (JSONObject) netConnection.runSync(request).getBody();
    }


    public JSONObject putJson(final URI uri, final String body) {
        final Request request = new Request(HttpMethod.POST, uri);
        request.setBody(body);
        request.addHeader(this.authHeader.first, this.authHeader.second);
        request.addHeader("X-HTTP-Method-Override", "PUT");
        request.setResponseHandler(new JsonResponseHandler());
        request.setFollowRedirects(false);
        // requestVisit counts any non-null body as success and extends the visit.
        return (JSONObject) netConnection.runSync(request).getBody();
    }
}
