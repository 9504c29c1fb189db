package app.chat;

import android.text.TextUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.request.Response;

import app.userdata.DeviceInfo;
import app.userdata.UserData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.util.ITypedCallback;

/**
 * Chat session driven by fetching the next link and reacting to state and line events. Lines sent
 * before chatting starts wait in pendingLines.
 */
public class ChatSession extends ChatSession2 {
	public final String fromName;
	public enum ChatState { NONE, WAITING, CHATTING, ENDED };
	public String transcriptUrl;
    public String nextUrl;
	public ChatState state=ChatState.NONE;
	public final List<String> pendingLines=Collections.synchronizedList(new ArrayList<String>());
	public long lastPollTime;
	public long lastActivityTime=Calendar.getInstance().getTimeInMillis();
	public String eventsUrl;
	public String selfUrl;
	public String infoUrl;
	public String visitSessionUrl;
	public long lastEventId;


	/**
	 * Only a-z, A-Z and 0-9 pass through. Other defined characters become numeric references, so
	 * "Ann Lee" becomes Ann&#32;Lee. Control and undefined characters are dropped, and null input
	 * throws.
	 */
	public static StringBuilder xmlEscape(final String value) {
		final StringBuilder buf= new StringBuilder(value.length());

	    for (int i = 0; i < value.length(); ++i) {
	        final char cp = value.charAt(i);
	        
	        if ((cp >= 'a') && (cp <= 'z'))
	            buf.append(cp);
	        else if ((cp >= 'A') && (cp <= 'Z'))
	            buf.append(cp);
	        else if ((cp >= '0') && (cp <= '9'))
	            buf.append(cp);
	        else if (Character.isWhitespace(cp)) {
	            // Checked before the control test, so tab and newline are kept as &#9; and &#10;.
	            buf.append("&#").append((int) cp).append(";");
	        } else if (Character.isISOControl(cp)) {
	        	
	        } else if (Character.isHighSurrogate(cp)){
	        	// A valid pair becomes one reference to the full code point. The next char is
	        	// consumed whether or not it completes the pair.
	        	if (++i<value.length() && Character.isSurrogatePair(cp, value.charAt(i))){
	        		final int codePoint=Character.toCodePoint(cp, value.charAt(i));
	        		
	        		if (Character.isDefined(codePoint)){
	        			buf.append("&#").append(codePoint).append(";");
	        		}
	        	}
	        } else if (Character.isLowSurrogate(cp)){
	        	++i;
	        } else if (Character.isDefined(cp)) {
	            buf.append("&#").append((int) cp).append(";");
	        } else {
	            // skip it
	        }
	    }
		return buf;
	}


	public final Runnable pollRunnable=new Runnable(){
		@Override
		public void run() {
			executeDelayed(pollRunnable, 10, TimeUnit.SECONDS);
		}
	};


	public ChatState getState(){
		return state;
	}


	public boolean isActive(){
		// Needs a valid session and a state of WAITING or CHATTING.
		return isValid() && state!=ChatState.NONE && state!=ChatState.ENDED;
	}


	/**
	 * With force, fetches the next link and handles the reply. Without force, it only drops a
	 * session whose last poll is over five minutes old, and returns false. In both cases it
	 * reports whether the session is still active.
	 */
	public boolean pollChat(boolean force) {
		if (isActive()){
			final long time=Calendar.getInstance().getTimeInMillis();
			if(!force){
				// a session without a poll for five minutes is dropped
				if ((time-lastPollTime)>5*60*1000)
					state=ChatState.NONE;
				return false;
			}
			else{
				// Stamped before the request, so a failed fetch still counts as a poll for the
				// five-minute rule.
				lastPollTime=time;
				try {
                    handleChatResponse(this.getJson(new URI(withVersionParam(nextUrl))));
                    lastActivityTime = time;
                } catch (final URISyntaxException exc){}
			}
		}
		return isActive();
	}


	/**
	 * Retries every 3 seconds with no limit until a poll, refresh or ensureActive succeeds, then
	 * hands the session to the callback.
	 */
	public void checkState(final ITypedCallback<LpChatSession> callback) {
		execute(new Runnable() {
			@Override
			public void run() {
				if (isActive())
					onResult(pollChat(true));
				else if (!isValid()){
	                onResult(ensureActive());
				}
				else
					onResult(refresh());
			}
			
			private void onResult(final boolean result) {
				if (result)
					callback.onSucceed((LpChatSession) ChatSession.this);
				else
					executeDelayed(this, 3, TimeUnit.SECONDS);
			}
		});
	}


	/**
	 * Appends the name, phones, emails, SIM and device JSON as <line> elements. Then it adds the
	 * queued lines, prefixed with the name, and empties the queue. A null lines argument is
	 * treated as empty.
	 */
	public final String buildPreChatLines(String lines){
		final UserData userData=new UserData(application);
		final JSONObject me=userData.getMe(true);
		final String name=me.optString("name", null);
		if (null!=name)
			lines=(null==lines?"":lines)+"<line>Name: "+xmlEscape(name)+"</line>";
		final JSONArray phones=me.optJSONArray("phones");
		if (null!=phones && phones.length()>0){
			lines=(null==lines?"":lines)+ "<line>Phones: ";
			for (int i=0;i!=phones.length();++i){
				lines=lines+xmlEscape(phones.optString(i));
				if (i!=phones.length()-1)
					lines=lines+", ";
			}
			lines=lines+"</line>";
		}
		final JSONArray emails=me.optJSONArray("emails");
		if (null!=emails && emails.length()>0){
			lines=(null==lines?"":lines)+"<line>Emails: ";
			for (int i=0;i!=emails.length();++i){
				lines=lines+xmlEscape(emails.optString(i));
				if (i!=emails.length()-1)
					lines=lines+", ";
			}
			lines=lines+"</line>";
		}
		lines=(null==lines?"":lines)+"<line>SIM: "+xmlEscape(userData.getSim().toJson().toString())+"</line>";
		lines=lines+"<line>Android: "+ xmlEscape(DeviceInfo.instance.toJson(application).toString())+"</line>";
		synchronized (pendingLines) {
			if (pendingLines.size()>0){
				lines=lines+"<line> </line>";
				for (String pendingLine: pendingLines){
					lines=lines+"<line>"+
							(null==name?
									"":
									(xmlEscape(name)+": ")
							)+
							xmlEscape(pendingLine)+"</line>";
				}
				// Cleared so queued lines go out only once, inside the pre-chat block.
				pendingLines.clear();
			}
		}
		return lines;
	}


	public final void handleEvent(final JSONObject event) {
		if (null!=event) {
			final String type = event.optString("@type");
			// Events are handled once and in rising id order; an id not above the last one seen is
			// dropped. A missing id reads as 0 and is always dropped, and a non-numeric id throws
			// NumberFormatException.
			final long eventId=Long.parseLong(event.optString("@id", "0"));
			
			if (eventId>lastEventId){
				lastEventId=eventId;
			}
			else{
				return;
			}
			
			if ("state".equals(type))
				handleState(event);
			else if ("url".equals(type)) {
				// nothing to do
			} else if ("line".equals(type)) {
				// Lines marked as by "you" are not forwarded. Other lines are tagged with fromName
				// and type chat and then passed to the message manager through execute.
				if (!"you".equals(event.optString("by"))) {
					try {
						event.put("from", fromName);
						event.put("type", "chat");
					} catch (final JSONException exc) {
						// could not happen
					}

					execute(new Runnable() {
						@Override
						public void run() {
							messageManager.onMessage(event);
						}
					});
				}
			} else if ("a2a-transfer".equals(type)){
				// agent transfers are ignored
			}
		}
	}


	public final void handleEvents(final JSONArray events) {
		if (null!=events) {
			for (int i = 0; i != events.length(); ++i)
				handleEvent(events.optJSONObject(i));
		}
	}


	public void requestChat(final String skill, final String serviceQueue, final int maxWaitTime, final String agent, final String chatReferrer, final String beginning, final ITypedCallback<LpChatSession> callback) {
		execute(new ConnectTask(this, skill, serviceQueue, maxWaitTime, agent, chatReferrer, beginning, callback));
	}


	/**
	 * If there was activity within the last 5 seconds, it checks again when that window ends.
	 * Example: activity at 1000 and a check at 3000 reschedule after 3000 ms. Otherwise it runs an
	 * unforced poll.
	 */
	public final void scheduleIdleCheck(long delay){
		if (isActive()){
			executeDelayed(new Runnable() {
				@Override
				public void run() {
					long currentTimeInMillis=Calendar.getInstance().getTimeInMillis();
					if (currentTimeInMillis-ChatSession.this.lastActivityTime<5000){
						scheduleIdleCheck(ChatSession.this.lastActivityTime+5000-currentTimeInMillis);
					}
					else {
						pollChat(false);
					}
				}
			}, delay, TimeUnit.MILLISECONDS);
		}
	}


	public void sendText(final String text) {
		// While chatting, each newline-separated part is posted as its own line event. Otherwise
		// the parts are queued, and when no chat is open a new one is requested.
		final String[] lines=text.split("\n");

		if (this.state==ChatState.CHATTING){
			URI eventsUri=null;
			try {
				// An unparsable events URL drops the text without posting.
				eventsUri=new URI(withVersionParam(eventsUrl));
			} catch (URISyntaxException e) {}
			if (null!=eventsUri) {
				for (String line : lines) {
					final String req = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" +
							"<event type=\"line\">" +
							"<text>" + xmlEscape(line) + "</text>" +
							"</event>";
					postJson(eventsUri, req);
				}
			}
		}
		else{
			Collections.addAll(pendingLines, lines);
			if (this.state== ChatState.NONE|| this.state== ChatState.ENDED) {
				// A null callback is allowed, since ConnectTask skips it on success.
				requestChat(null, null, 0, null, null, null, null);
			}
		}
	}


	public boolean requestChatSession(String chatRequestLink, long visitorId, String skill, String serviceQueue, int maxWaitTime, String agent, String chatReferrer, String beginning) {
		// Reset so that events of the new chat, whose ids may restart low, are not dropped as
		// already seen.
		this.lastEventId=0;

		beginning=buildPreChatLines(beginning);

		final String req = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
				"<request>" +
				(TextUtils.isEmpty(skill) ? "" : "<skill>" + skill + "</skill>") +
				(TextUtils.isEmpty(serviceQueue) ? "" : "<serviceQueue>" + serviceQueue + "</serviceQueue>") +
				(maxWaitTime <= 0 ? "" : "<maxWaitTime>" + maxWaitTime + "</maxWaitTime>") +
				(TextUtils.isEmpty(chatReferrer) ? "" : "<chatReferrer>" + chatReferrer + "</chatReferrer>") +
				(TextUtils.isEmpty(agent) ? "" : "<agent>" + agent + "</agent>") +
				"<userAgent>DialMyApp</userAgent>" +
				(TextUtils.isEmpty(beginning) ? "" : "<preChatLines>" + beginning + "</preChatLines>") +
				"<visitorId>" + visitorId + "</visitorId>" +
				"</request>";
		try {
			final Response response = this.post(new URI(withVersionParam(chatRequestLink)), req);
			if (response != null && response.getCode() == 201) {
				// Header names are looked up in lower case.
				final String requestLocation = (String) response.getHeaders().get("Location".toLowerCase());
				if (requestLocation == null) {
					return false;
				} else {
					// Loading the created resource picks up links, state and first events. The
					// result is active only if that reply set WAITING or CHATTING.
					handleChatResponse(this.getJson(new URI(withVersionParam(requestLocation))));
					return isActive();
				}
			} else {
				return false;
			}
		} catch (final URISyntaxException e) {
			logError(e);
			return false;
		}
	}


	public final void handleStateObject(final JSONObject state) {
		if (null!=state)
			handleState(state);
	}


	public final void parseLinks(final JSONArray links){
		if (null!=links){
			for (int i=0;i!=links.length();++i){
				final JSONObject link=links.optJSONObject(i);
				final String rel=link.optString("@rel");
				if ("events".equals(rel))
					this.eventsUrl=link.optString("@href", null);
				else if ("self".equals(rel))
					this.selfUrl=link.optString("@href", null);
				else if ("info".equals(rel))
					this.infoUrl=link.optString("@href", null);
				else if ("transcript-request".equals(rel))
					this.transcriptUrl=link.optString("@href", null);
				else if ("next".equals(rel))
					this.nextUrl=link.optString("@href", null);
				else if ("visit-session".equals(rel))
					this.visitSessionUrl=link.optString("@href", null);
			}
		}
	}


	public final void handleChatResponse(final JSONObject jsonResponse){
		if (null!=jsonResponse){
			final JSONObject chat=jsonResponse.optJSONObject("chat");
			if (null!=chat){
				parseLinks(chat.optJSONArray("link"));
				handleStateObject(chat.optJSONObject("info"));
				final JSONObject events=chat.optJSONObject("events");
				if (null!=events) {
					final JSONArray eventList = events.optJSONArray("event");
					if (eventList != null)
						handleEvents(eventList);
					else
						handleEvent(events.optJSONObject("event"));
				}
			}

			// Tests run without the idle timer.
			if (!BaseApplication.IS_TEST)
				scheduleIdleCheck(10000);
		}
	}


	/**
	 * Unknown or missing states leave the state unchanged.
	 */
	public final void handleState( final JSONObject event){
		final String state=event.optString("state");
		if ("waiting".equals(state))
			this.state=ChatState.WAITING;
		else if ("chatting".equals(state)){
			this.state=ChatState.CHATTING;
			if (pendingLines.size()>0){
				// The lines are copied and the queue cleared only after the state is CHATTING.
				// sendText then posts them directly instead of queueing them again.
				final ArrayList<String> toSend=new ArrayList<String>();
				synchronized (pendingLines) {
					toSend.addAll(pendingLines);
					pendingLines.clear();
				}
				execute(new Runnable(){
					@Override
					public void run() {
						while (toSend.size()>0) {
							final String pendingLine=toSend.remove(0);
							sendText(pendingLine);
						}
					}});
			}
		}
		else if ("ended".equals(state))
			this.state=ChatState.ENDED;
	}

    public ChatSession(final BaseApplication application, final String fromName, final String accountId, final String host, final String appKey) {
		super(application, accountId, host, appKey);
		this.fromName = fromName;
	}
}
