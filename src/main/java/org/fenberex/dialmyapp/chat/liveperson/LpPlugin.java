/*
 * Connects web-view actions to chat sessions: each of the four recognised actions is queued on the
 * shared actor and answered later through its Cordova callback. Sessions are looked up in
 * LpServerLinkManager by visit key. When no session is cached, pingVisit fetches the company
 * profile and connects. pingVisit and requestChat reply through sendState, which reduces a session
 * to a JSON state string, while checkAvailability replies with a number of seconds.
 */
package org.fenberex.dialmyapp.chat.liveperson;

import android.text.Html;
import android.text.TextUtils;

import app.chat.ChatSession;
import app.chat.LpChatSession;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.messages.MessageManager;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.util.Actor;
import org.fenberex.dialmyapp.webview.PlatformPlugin;
import org.fenberex.dialmyapp.webview.SubscribePlugin;

public class LpPlugin extends SubscribePlugin {
    public MessageManager              messageManager;
    public LpServerLinkManager         serverLinkManager;

    /**
     * Every handler below is handed to actor.execute instead of running on the calling thread.
     */
    public Actor                       actor;

    @Override
    public PlatformPlugin.ExecuteResult handleAction(String action, final CordovaArgs args, final CallbackContext callbackContext, boolean keepCallback) throws JSONException {
        if ("postChat".equals(action)) {
            actor.execute(new Runnable() {
                @Override
                public void run() {
                    // Arguments are positional: title, call id, message and visit key, with
                    // optString giving "" for any that is missing.
                    final String title = args.optString(0);
                    final String callId = args.optString(1);
                    final String message = args.optString(2);
                    final String visitKey = args.optString(3);
                    // The message is stored and success reported before the session lookup, so it
                    // is recorded even when no session exists for visitKey.
                    messageManager.addWebMessage(title, callId, message);
                    callbackContext.success();
                    // The session map is keyed by LpServerLinkManager.buildKey, so visitKey must
                    // be that same concatenated string to find a session.
                    final LpChatSession chat = serverLinkManager.getChat(visitKey);
                    // Html.fromHtml drops the markup, so the session receives plain text.
                    if (null != chat)
                        chat.sendText(Html.fromHtml(message).toString());
                }
            });
        } else
        if ("pingVisit".equals(action)) {
            actor.execute(new Runnable() {
                @Override
                public void run() {
                    final String profileName = args.optString(0);
                    final String visitKey = args.optString(1);
                    // An existing session only re-checks its state; otherwise the profile named by
                    // profileName is fetched and a session is created and connected.
                    final LpChatSession chat = serverLinkManager.getChat(visitKey);
                    ITypedCallback<LpChatSession> connectReady = new ITypedCallback<LpChatSession>() {
                        @Override
                        public void onSucceed(LpChatSession typedValue) {
                            sendState(typedValue, callbackContext);
                        }
                    };
                    // Both paths end in sendState, which reports "unknown server" when
                    // fetchAndConnect delivers null because the profile had no usable chat block.
                    if (null != chat) {
                        chat.checkState(connectReady);
                    } else {
                        serverLinkManager.fetchAndConnect(profileName, connectReady);
                    }
                }
            });
        } else
        if ("requestChat".equals(action)) {
            actor.execute(new Runnable() {
                @Override
                public void run() {
                    final JSONObject obj = args.optJSONObject(0);
                    if (null != obj) {
                        // visitKey, skill, serviceQueue and agent fall back to null when absent,
                        // and maxWaitTime falls back to 86400.
                        final String visitKey = obj.optString("visitKey",null);
                        final LpChatSession chat = serverLinkManager.getChat(visitKey);
                        if (null != chat) {
                            chat.requestChat(obj.optString("skill", null), obj.optString("serviceQueue", null),
                                    obj.optInt("maxWaitTime", 86400) /* one day */, obj.optString("agent", null),
                                    null, null,
                                    new ITypedCallback<LpChatSession>() {
                                        @Override
                                        public void onSucceed(LpChatSession typedValue) {
                                            sendState(typedValue, callbackContext);
                                        }
                                    }
                            );
                        }
                    }
                }
            });
        } else
        if ("checkAvailability".equals(action)) {
            actor.execute(new Runnable() {
                @Override
                public void run() {
                    // Result in seconds: 0 when the chat is available as asked, a wait estimate or
                    // probed limit when it is not, and -1 when the request, the session or the
                    // given constraints rule it out.
                    int nSec = 0;
                    JSONObject obj = args.optJSONObject(0);
                    if (null != obj) {
                        String visitKey = obj.optString("visitKey",null);
                        final LpChatSession chat = serverLinkManager.getChat(visitKey);
                        if (null != chat) {
                            String skill = obj.optString("skill",null);
                            String serviceQueue = obj.optString("serviceQueue",null);
                            int maxWaitTime = obj.optInt("maxWaitTime", -1);
                            String agent = obj.optString("agent",null);
                            if (!chat.checkAvailability(skill, serviceQueue, maxWaitTime, agent)) {
                                // The fallback search runs only when the caller fixed neither a
                                // wait time nor an agent; otherwise an unavailable chat answers
                                // -1.
                                if ((maxWaitTime == -1) && TextUtils.isEmpty(agent)) {
                                    // A non-negative estimate is returned as it is, for example
                                    // 120. A negative estimate starts a probe of 300, 600, 900 and
                                    // 1800 seconds, and the first limit that succeeds is returned,
                                    // so a failure at 300 followed by success at 600 gives 600. If
                                    // every probe fails, the negative estimate is returned.
                                    if (0 > (nSec = chat.getEstimatedWaitTime(skill, serviceQueue))) {
                                        if (chat.checkAvailability(skill, serviceQueue, 300, agent)) {
                                            nSec = 300;
                                        } else
                                        if (chat.checkAvailability(skill, serviceQueue, 600, agent)) {
                                            nSec = 600;
                                        } else
                                        if (chat.checkAvailability(skill, serviceQueue, 900, agent)) {
                                            nSec = 900;
                                        } else
                                        if (chat.checkAvailability(skill, serviceQueue, 1800, agent)) {
                                            nSec = 1800;
                                        }
                                    }
                                } else {
                                    nSec = -1;
                                }
                            }
                        } else {
                            nSec = -1;
                        }
                    } else {
                        nSec = -1;
                    }
                    callbackContext.success(nSec);
                }
            });
        }
        // This value is returned for every action, including unrecognised ones, which schedule no
        // work.
        return PlatformPlugin.ExecuteResult.ASYNC;
    }

    /**
     * Maps a null session to "unknown server", an active one to "waiting chat" or "chatting", a
     * valid inactive one to "connected" and anything else to "connecting". Each non-null session
     * also carries its visitKey.
     */
    public final void sendState(LpChatSession chat, CallbackContext callbackContext) {
        JSONObject result = new JSONObject();
        try {
            if (null == chat)
                result.put("state", "unknown server");
            else {
                result.put("visitKey", chat.visitKey);
                if (chat.isActive()) {
                    if (ChatSession.ChatState.WAITING == chat.getState())
                        result.put("state", "waiting chat");
                    else
                        result.put("state", "chatting");
                } else if (chat.isValid())
                    result.put("state", "connected");
                else
                    result.put("state", "connecting");
            }
        } catch (JSONException ignored) {
        }
        // The object is sent even if a put threw, in which case it may lack fields.
        callbackContext.success(result);
    }
}
