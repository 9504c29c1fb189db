/*
 * A chat session holding a date formatter and a visit key built by LpServerLinkManager.buildKey
 * from sender name, account, host and app key. checkState and ConnectTask cast sessions to this
 * type.
 */
package app.chat;

import java.text.SimpleDateFormat;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.chat.liveperson.LpServerLinkManager;

public class LpChatSession extends ChatSession {
    public final SimpleDateFormat dateFormat;
    public final String visitKey;



    public LpChatSession(final BaseApplication application, final String fromName, final String accountId, final String host, final String appKey){
        super(application, fromName, accountId, host, appKey);
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        visitKey=LpServerLinkManager.buildKey(fromName, accountId, host, appKey);
    }
}
