/*
 * Stand-in for the chat server of a company's profile (the "chat" object of the profile: server,
 * account, api-key), whose REST API LpAccountSession and ChatSession follow.
 */
package server;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The accounts are the data folder's chat-accounts.json: {account: {"appKey": key, "maxAge": s,
 * "skills": {skill: {"agents": [names online], "wait": estimated wait in s}}}}. Every call needs
 * the header "Authorization: LivePerson appKey=key". Paths under /api/account/&lt;account&gt;:
 * GET (the account's links); POST visit (XML request, 201 + Location); GET visit/n (its links,
 * 400 once it expired); PUT (POST with X-HTTP-Method-Override) visit/n/keepAlive (Cache-Control
 * max-age) and visit/n/customVariables (kept); GET visit/n/info (the visitor id); GET
 * chat/availability and chat/estimatedWaitTime; POST chat/request (XML, 201 + Location); GET
 * chat/n[?from=id] (state, links and the events after id); POST chat/n/events (a visitor's line,
 * kept as a "chat" entry). A chat is "chatting" when its skill has an agent online with no wait,
 * else "waiting". Links are absolute URLs on this server.
 */
@SuppressWarnings("unchecked")
public final class ChatEndpoint extends Endpoint {
    /** The path prefix of every chat call. */
    public static final String PATH = "/api/account/";

    private final AtomicLong ids = new AtomicLong(1000);
    private final Map<String, long[]> visits = new ConcurrentHashMap<>(); // visit id -> {visitor id, expiry ms}
    private final Map<String, Chat> chats = new ConcurrentHashMap<>();

    private static final class Chat {
        final List<Map<String, Object>> events = new ArrayList<>();
        String state;
    }

    @Override
    public void serve(Call call) throws Exception {
        List<String> parts = Arrays.asList(call.path.substring(PATH.length()).split("/"));
        Map<String, Object> account = account(parts.get(0));
        if (account == null || !("LivePerson appKey=" + account.get("appKey")).equals(call.header("Authorization"))) {
            call.json(account == null ? 404 : 401, success("status", "error"));
            return;
        }
        String base = (call.secure ? "https://" : "http://") + call.header("Host") + PATH + parts.get(0);
        String method = call.header("X-HTTP-Method-Override") != null ? call.header("X-HTTP-Method-Override") : call.method;
        String route = method + " " + String.join("/", parts.subList(1, parts.size())).replaceAll("\\b\\d+\\b", "n");
        String id = parts.size() > 2 ? parts.get(2) : null;
        switch (route) {
            case "GET ":
                call.json(200, one("account", one("link", links(base, "visit", "/visit", "chat-request", "/chat/request",
                        "chat-availability", "/chat/availability", "chat-estimatedWaitTime", "/chat/estimatedWaitTime"))));
                break;
            case "POST visit": {
                String visitor = text(xml(call).getElementsByTagName("visitorId"));
                String visit = String.valueOf(ids.incrementAndGet());
                visits.put(visit, new long[]{visitor != null ? Long.parseLong(visitor) : ids.incrementAndGet(), Long.MAX_VALUE});
                created(call, base + "/visit/" + visit);
                break;
            }
            case "GET visit/n": {
                live(id);
                String visit = "/visit/" + id;
                call.json(200, one("visitId", one("link", links(base, "self", visit, "chat-request", "/chat/request",
                        "keep-alive", visit + "/keepAlive", "info", visit + "/info", "custom-variables", visit + "/customVariables"))));
                break;
            }
            case "PUT visit/n/keepAlive": {
                long maxAge = ((Number) account.get("maxAge")).longValue();
                live(id)[1] = System.currentTimeMillis() + maxAge * 1000;
                call.setResponseHeader("Cache-Control", "max-age=" + maxAge + ", private");
                call.json(200, one("keepAlive", one("maxAge", maxAge)));
                break;
            }
            case "GET visit/n/info":
                call.json(200, one("info", one("visitorId", live(id)[0])));
                break;
            case "PUT visit/n/customVariables": {
                NodeList variables = xml(call).getElementsByTagName("customVariable");
                Map<String, Object> kept = new LinkedHashMap<>();
                for (int i = 0; i < variables.getLength(); i++) {
                    Element variable = (Element) variables.item(i);
                    kept.put(text(variable.getElementsByTagName("name")), text(variable.getElementsByTagName("value")));
                }
                live(id);
                server.keep("chat-visitor", Json.write(kept));
                call.json(200, one("customVariables", kept));
                break;
            }
            case "GET chat/availability":
                call.json(200, one("availability", wait(account, call.query.get("skill"), call.query.get("agent")) <= number(call.query.get("maxWaitTime"), 0)));
                break;
            case "GET chat/estimatedWaitTime": {
                long wait = wait(account, call.query.get("skill"), null);
                call.json(200, wait == Long.MAX_VALUE ? new LinkedHashMap<>() : one("estimatedWaitTime", wait));
                break;
            }
            case "POST chat/request": {
                Element request = xml(call);
                Chat chat = new Chat();
                chat.state = wait(account, text(request.getElementsByTagName("skill")), text(request.getElementsByTagName("agent"))) == 0 ? "chatting" : "waiting";
                add(chat, one("state", chat.state), "state");
                String chatId = String.valueOf(ids.incrementAndGet());
                chats.put(chatId, chat);
                created(call, base + "/chat/" + chatId);
                break;
            }
            case "GET chat/n": {
                Chat chat = chats.get(id);
                long from = number(call.query.get("from"), 0);
                List<Map<String, Object>> events = new ArrayList<>();
                synchronized (chat) {
                    for (Map<String, Object> event : chat.events) {
                        if (Long.parseLong((String) event.get("@id")) > from)
                            events.add(event);
                    }
                }
                String last = events.isEmpty() ? String.valueOf(from) : (String) events.get(events.size() - 1).get("@id");
                Map<String, Object> body = one("link", links(base, "self", "/chat/" + id, "events", "/chat/" + id + "/events",
                        "next", "/chat/" + id + "?from=" + last));
                body.put("info", one("state", chat.state));
                body.put("events", one("event", events));
                call.json(200, one("chat", body));
                break;
            }
            case "POST chat/n/events": {
                Chat chat = chats.get(id);
                String line = text(xml(call).getElementsByTagName("text"));
                Map<String, Object> event = one("text", required(line, "text"));
                event.put("by", "you");
                server.keep("chat", line);
                call.json(201, one("event", add(chat, event, "line")));
                break;
            }
            default:
                call.json(404, success("status", "error"));
        }
    }

    private Map<String, Object> account(String name) throws Exception {
        File file = new File(server.getDataDir(), "chat-accounts.json");
        return !file.exists() ? null : (Map<String, Object>) Json.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).get(name);
    }

    /** The shortest wait of the skill's queues (all queues without a skill) that have the agent, or any agent, online. */
    private static long wait(Map<String, Object> account, String skill, String agent) {
        long best = Long.MAX_VALUE;
        for (Map.Entry<String, Object> queue : ((Map<String, Object>) account.get("skills")).entrySet()) {
            Map<String, Object> q = (Map<String, Object>) queue.getValue();
            List<Object> agents = (List<Object>) q.get("agents");
            if ((skill == null || skill.equals(queue.getKey())) && (agent == null ? !agents.isEmpty() : agents.contains(agent)))
                best = Math.min(best, ((Number) q.get("wait")).longValue());
        }
        return best;
    }

    /** The visit {visitor id, expiry}; an unknown or expired one fails the call. */
    private long[] live(String visit) {
        long[] v = visits.get(visit);
        if (v == null || v[1] < System.currentTimeMillis())
            throw new Call.BadRequest("no live visit " + visit);
        return v;
    }

    private static Map<String, Object> add(Chat chat, Map<String, Object> event, String type) {
        synchronized (chat) {
            event.put("@id", String.valueOf(chat.events.size() + 1));
            event.put("@type", type);
            chat.events.add(event);
        }
        return event;
    }

    private static void created(Call call, String location) throws Exception {
        call.setResponseHeader("Location", location);
        call.json(201, success());
    }

    private static List<Object> links(String base, String... relHref) {
        List<Object> links = new ArrayList<>();
        for (int i = 0; i < relHref.length; i += 2) {
            Map<String, Object> link = one("@rel", relHref[i]);
            link.put("@href", base + relHref[i + 1]);
            links.add(link);
        }
        return links;
    }

    private static Map<String, Object> one(String key, Object value) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(key, value);
        return map;
    }

    private static long number(String value, long otherwise) {
        return value == null || value.isEmpty() ? otherwise : Long.parseLong(value);
    }

    private static Element xml(Call call) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(call.bodyText()))).getDocumentElement();
        } catch (Exception e) {
            throw new Call.BadRequest("body is not XML: " + e.getMessage());
        }
    }

    private static String text(NodeList nodes) {
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }
}
