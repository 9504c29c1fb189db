/*
 * A retrying job that brings a session to an active chat and then calls the optional callback.
 * Each run does one of three things: polls an active chat, restores an invalid visit through
 * checkState with a ConnectCallback, or sends the chat request. A false result reschedules this
 * same task after 3 seconds.
 */
package app.chat;

import java.util.concurrent.TimeUnit;

import org.fenberex.dialmyapp.util.ITypedCallback;

public class ConnectTask implements Runnable{
    public final ChatSession session;
    public final String skill;
    public final String serviceQueue;
    public final int maxWaitTime;
    public final String agent;
    public final String chatReferrer;
    public final String preChatLines;
    /**
     * Raw type, and may be null. onResult casts the session to LpChatSession before passing it.
     */
    public final ITypedCallback callback;


    public ConnectTask(ChatSession session, String skill, String serviceQueue, int maxWaitTime, String agent, String chatReferrer, String preChatLines, ITypedCallback callback) {
        this.session = session;
        this.skill = skill;
        this.serviceQueue = serviceQueue;
        this.maxWaitTime = maxWaitTime;
        this.agent = agent;
        this.chatReferrer = chatReferrer;
        this.preChatLines = preChatLines;
        this.callback = callback;
    }


    public static boolean tryConnect(ConnectTask task) {
        return task.sendChatRequest();
    }


    public static void handleResult(ConnectTask task, boolean result) {
        task.onResult(result);
    }


    public final void onResult(boolean result) {
        if (result) {
            if (null != callback)
                callback.onSucceed((LpChatSession) session);
        } else
            session.executeDelayed(this, 3, TimeUnit.SECONDS);
    }


    public final boolean sendChatRequest(){
        // Short-circuits on an active chat, so the request is posted only while the chat is not
        // active.
        return session.isActive() || session.requestChatSession(session.chatRequestLink, session.visitorId, skill, serviceQueue, maxWaitTime, agent, chatReferrer, preChatLines);
    }


    @Override
    public void run() {
        if (session.isActive())
            onResult(session.pollChat(true));
        else if (!session.isValid()){
            // checkState retries on its own until it succeeds, and then ConnectCallback finishes
            // through handleResult.
            session.checkState(new ConnectCallback(this));
        }
        else
            onResult(sendChatRequest());
    }
}
