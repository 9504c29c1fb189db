/*
 * Runs a chat over an XML/JSON web API. A visit is restored from saved preferences or opened anew,
 * a chat request is posted, and the chat is then followed by fetching each response's next link.
 * Every JSON response goes through handleChatResponse, which takes in links, state and events;
 * only events with ids above lastEventId change the state or are forwarded as incoming messages.
 * Lines sent before CHATTING wait in pendingLines and leave either as pre-chat lines or when the
 * chatting state arrives. Visit data lasts until validTill, which setMaxAge moves forward from the
 * keep-alive max-age, and saveAccount stores it for each account.
 */
package app.chat;

import android.text.TextUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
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
import org.fenberex.dialmyapp.userdata.SIM;
import org.fenberex.dialmyapp.util.ITypedCallback;

/**
 * Chat session driven by fetching the next link and reacting to state and line events. Lines sent
 * before chatting starts wait in pendingLines.
 * Its visit holds the links and the visitor id from the visit response, and stays valid
 * until validTill (epoch milliseconds).
 */
public class ChatSession extends LpAccountSession {
	/**
	 * Set as the from field of every forwarded incoming line event.
	 */
	public final String fromName;
	public enum ChatState { NONE, WAITING, CHATTING, ENDED };
	public String transcriptUrl;
    public String nextUrl;
	/**
	 * Changed by handleState from server state values, and set to NONE by a non-forced pollChat
	 * after five minutes without a forced poll. NONE and ENDED both make isActive false.
	 */
	public ChatState state=ChatState.NONE;
	/**
	 * A synchronized list, because sendText adds to it while buildPreChatLines and handleState
	 * drain it under its lock.
	 */
	public final List<String> pendingLines=Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Set only by forced polls. It starts at 0, so a non-forced poll made before any forced one
	 * finds more than five minutes passed and sets the state to NONE.
	 */
	public long lastPollTime;
	/**
	 * Set at construction and after each forced poll. scheduleIdleCheck waits until five seconds
	 * have passed since this time.
	 */
	public long lastActivityTime=Calendar.getInstance().getTimeInMillis();
	public String eventsUrl;
	public String selfUrl;
	public String infoUrl;
	public String visitSessionUrl;
	/**
	 * Highest event id handled so far. requestChatSession resets it to 0.
	 */
	public long lastEventId;

    public String         prechatSurvey;
    public String         offlineSurvey;

    /**
     * Taken from the visit info or from saved data and sent in visit and chat requests. A value of
     * 0 leaves it out of the visit request.
     */
    public long           visitorId;
    /**
     * Epoch milliseconds. refresh sets it to 0 when the visit links cannot be fetched, so the
     * saved entry loads as expired.
     */
    public long           validTill;
    /**
     * Seconds, taken from the last positive keep-alive max-age. setMaxAge(0) reuses this value.
     */
    public long           maxAge;
    /**
     * Set by parseLinks(JSONObject) and loadFromJson. Together with a found account it makes
     * isValid true.
     */
    public boolean        active;

    public String         selfLink;
    public String         infoLink;
    public String         customVariablesLink;
    public String         segmentsLink;
    public String         keepAliveLink;
    public String         chatRequestLink;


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
	        	// The index moves past the next char even when it does not form a pair with cp, so
	        	// that char is consumed without being written.
	        	if (++i<value.length() && Character.isSurrogatePair(cp, value.charAt(i))){
	        		final int codePoint=Character.toCodePoint(cp, value.charAt(i));
	        		
	        		if (Character.isDefined(codePoint)){
	        			// A supplementary character becomes one reference for its whole code
	        			// point, e.g. U+1F600 gives &#128512;.
	        			buf.append("&#").append(codePoint).append(";");
	        		}
	        	}
	        } else if (Character.isLowSurrogate(cp)){
	        	// A lone low surrogate is dropped, and the loop's own increment then skips the
	        	// char after it as well.
	        	++i;
	        } else if (Character.isDefined(cp)) {
	            buf.append("&#").append((int) cp).append(";");
	        } else {
	            // skip it
	        }
	    }
		return buf;
	}


	/**
	 * Each run schedules itself again on the actor 10 seconds later.
	 */
	public final Runnable pollRunnable=new Runnable(){
		@Override
		public void run() {
			executeDelayed(pollRunnable, 10, TimeUnit.SECONDS);
		}
	};


	public ChatState getState(){
		return state;
	}


	/**
	 * True only while the visit is valid and the chat is WAITING or CHATTING.
	 */
	public boolean isActive(){
		return isValid() && state!=ChatState.NONE && state!=ChatState.ENDED;
	}


	/**
	 * Without force, it only applies the five-minute drop and returns false. With force, it GETs
	 * nextUrl and applies the response. In the forced case the result is whether the chat is still
	 * active afterwards.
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
				lastPollTime=time;
				try {
                    // nextUrl comes from the next link of the previous chat response. Each
                    // response replaces it, so successive polls follow the chain of links.
                    handleChatResponse(this.getJson(new URI(withVersionParam(nextUrl))));
                    // Not reached when nextUrl is malformed, so the activity time is then left
                    // unchanged.
                    lastActivityTime = time;
                } catch (final URISyntaxException exc){}
			}
		}
		return isActive();
	}


	/**
	 * Runs on the actor and repeats every 3 seconds until one step succeeds. The steps are: poll
	 * an active chat, re-establish an invalid visit through ensureActive, or refresh a valid
	 * visit. The callback is called only on success, and the session is cast to LpChatSession, so
	 * the session must be of that type.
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
			
			// Reschedules this same Runnable, so retries go on with no limit for as long as
			// results are false.
			private void onResult(final boolean result) {
				if (result)
					callback.onSucceed((LpChatSession) ChatSession.this);
				else
					executeDelayed(this, 3, TimeUnit.SECONDS);
			}
		});
	}


	/**
	 * Appends lines for name, phones, emails, SIM and device info to the given text, which may be
	 * null, then adds each pending line prefixed with the escaped name. For example, name "Ann"
	 * and pending "hi" give a "Name: Ann" line and later an "Ann: hi" line. Pending lines are
	 * cleared, so each is sent only once.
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
		// The SIM and device lines are always added, so the result is never null or empty.
		lines=(null==lines?"":lines)+"<line>SIM: "+xmlEscape(userData.getSim().toJson().toString())+"</line>";
		lines=lines+"<line>Android: "+ xmlEscape(DeviceInfo.instance.toJson(application).toString())+"</line>";
		// Iterating a synchronized list needs its lock. Clearing under the same lock means no line
		// can be added between the copy and the clear and then be lost.
		synchronized (pendingLines) {
			if (pendingLines.size()>0){
				// A blank line separates the device details from the user's own lines.
				lines=lines+"<line> </line>";
				for (String pendingLine: pendingLines){
					lines=lines+"<line>"+
							(null==name?
									"":
									(xmlEscape(name)+": ")
							)+
							xmlEscape(pendingLine)+"</line>";
				}
				pendingLines.clear();
			}
		}
		return lines;
	}


	public final void handleEvent(final JSONObject event) {
		if (null!=event) {
			final String type = event.optString("@type");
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
				// Lines whose by field is "you" are not forwarded. All others get from and type
				// fields and go to messageManager.
				if (!"you".equals(event.optString("by"))) {
					try {
						event.put("from", fromName);
						event.put("type", "chat");
					} catch (final JSONException exc) {
						// could not happen
					}

					// Delivery goes through execute, so messageManager is called from the actor's
					// queue and not from the caller's thread.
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


	/**
	 * Events are handled in array order, so ids must rise through the array for all of them to
	 * pass. Ids 5 then 3 handle 5 and drop 3.
	 */
	public final void handleEvents(final JSONArray events) {
		if (null!=events) {
			for (int i = 0; i != events.length(); ++i)
				handleEvent(events.optJSONObject(i));
		}
	}


	/**
	 * Queues a ConnectTask, which retries every 3 seconds until the chat is active or the request
	 * succeeds.
	 */
	public void requestChat(final String skill, final String serviceQueue, final int maxWaitTime, final String agent, final String chatReferrer, final String beginning, final ITypedCallback<LpChatSession> callback) {
		execute(new ConnectTask(this, skill, serviceQueue, maxWaitTime, agent, chatReferrer, beginning, callback));
	}


	/**
	 * With activity in the last 5 seconds, it reschedules for the rest of that time, e.g. activity
	 * 2000 ms ago gives a new delay of 3000 ms. Otherwise it runs a non-forced pollChat. Nothing
	 * is scheduled unless the chat is active when this is called.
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


	/**
	 * Splits the text on newlines. While CHATTING, each line is posted as its own line event to
	 * the events link. In any other state the lines wait in pendingLines, and a new chat is
	 * requested only from NONE or ENDED, so WAITING just queues them.
	 */
	public void sendText(final String text) {
		final String[] lines=text.split("\n");

		if (this.state==ChatState.CHATTING){
			URI eventsUri=null;
			try {
				eventsUri=new URI(withVersionParam(eventsUrl));
			} catch (URISyntaxException e) {}
			// With a malformed events URL nothing is posted, and the lines are not queued either.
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
				// No skill, queue, wait limit, referrer, agent, opening text or callback. The
				// queued lines still go out, as pre-chat lines, when requestChatSession builds its
				// request.
				requestChat(null, null, 0, null, null, null, null);
			}
		}
	}


	/**
	 * Posts the chat request and expects status 201 with a Location header. That location is
	 * fetched once, the response is applied, and the result is whether the chat became active. Any
	 * other status, a missing header or a malformed URI returns false.
	 */
	public boolean requestChatSession(String chatRequestLink, long visitorId, String skill, String serviceQueue, int maxWaitTime, String agent, String chatReferrer, String beginning) {
		// Reset so that events of the new chat are accepted from any positive id.
		this.lastEventId=0;

		beginning=buildPreChatLines(beginning);

		// Optional elements are left out when empty or null, and maxWaitTime is sent only when it
		// is positive. The visitorId element is always present.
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
				// Headers are looked up by lower-case name, so the response header map must use
				// lower-case keys.
				final String requestLocation = (String) response.getHeaders().get("Location".toLowerCase());
				if (requestLocation == null) {
					return false;
				} else {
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


	/**
	 * Guards handleState, which reads its argument without a null check.
	 */
	public final void handleStateObject(final JSONObject state) {
		if (null!=state)
			handleState(state);
	}


	/**
	 * Updates only the chat links whose rel appears in the array. An absent rel keeps its old URL,
	 * and an unknown rel is ignored. An array entry that is not an object makes link null and
	 * throws NullPointerException.
	 */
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


	/**
	 * Links are applied first, so nextUrl and eventsUrl are current; then the state, then the
	 * events. The events element may hold an array or a single object, and the two branches below
	 * handle each. Outside tests, every non-null response schedules an idle check 10 seconds
	 * later.
	 */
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

			if (!BaseApplication.IS_TEST)
				scheduleIdleCheck(10000);
		}
	}


	/**
	 * Handles waiting, chatting and ended; any other value leaves the state as it is. On chatting,
	 * pending lines are copied and cleared under the lock and then sent later on the actor through
	 * sendText, which posts them because the state is now CHATTING.
	 */
	public final void handleState( final JSONObject event){
		final String state=event.optString("state");
		if ("waiting".equals(state))
			this.state=ChatState.WAITING;
		else if ("chatting".equals(state)){
			this.state=ChatState.CHATTING;
			if (pendingLines.size()>0){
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

    /**
     * Returns the first max-age in seconds, or -1 when no-cache or no-store comes first, when
     * nothing matches, or when the input is null. For example, "public, max-age=86400,
     * pre-check=0" gives 86400, while "no-cache, max-age=60" gives -1. A malformed max-age value
     * is skipped and the scan goes on.
     */
    public static long parseMaxAge(String cacheControl) {
        if (cacheControl!=null) {
            // examples:
            //   no-store, no-cache, must-revalidate, post-check=0, pre-check=0  //+no cache
            //   must-revalidate, no-cache, private                              //+no cache
            //   public, max-age=86400, pre-check=0, post-check=0,s-maxage=86400 //+cache
            //   max-age=60, public                                              //+cache
            //   no-cache, no-store, max-age=0, must-revalidate                  //+no cache
            //   public, max-age=1407520, must-revalidate, no-transform

            String [] parts=cacheControl.split(",");
            for (int i=0;i<parts.length;i++) {

                String p=parts[i].trim();
                if (p.equals("no-cache") || p.equals("no-store")) {
                    return -1; // do not store response
                }

                // cache only if the response is cachable and "max-age=XX" specified in the header
                if (p.startsWith("max-age=")) {
                    try {
                        // 8 is the length of "max-age=".
                        return Long.parseLong(p.substring(8));
                    }
                    catch (Exception e) {
                        // ignore malformed value
                    }
                }
            }
        }

        return -1; // do not store by default
    }

    /**
     * Expects an info object. If visit has none, optJSONObject returns null and the call throws
     * NullPointerException. A missing visitorId gives 0.
     */
    public void readVisitorId(JSONObject visit) {
        if (visit!=null)
            visitorId=visit.optJSONObject("info").optLong("visitorId");
    }

    /**
     * Fetches the account only if it has not been found yet, then opens a new visit when invalid
     * or refreshes a valid one. Returns false when the account cannot be found.
     */
    public boolean ensureActive() {
        if (!isAccountFound()) {
            fetchAccount();
        }

        if (isAccountFound()) {
            if (!isValid()) {
                requestVisit(visitUrl);
            }
            else {
                refresh();
            }
        }

        return isValid();
    }

    /**
     * Keeps an active visit. Otherwise it tries the saved visit for this account, and only if that
     * has expired does it post a new visit request. After a 201 with Location it reads the visit
     * links, sends keep-alive to learn max-age, reads visitor info, sends custom variables and
     * saves the account. Returns false at once when the 201 has no Location.
     */
    public boolean requestVisit(String visitInitUrl) {
        boolean resultOk = active;

        if (!active) {
            // try to read stored session data
            JSONObject j= loadStoredInfo();

            // The saved object maps account ids to visit entries in the shape written by
            // buildInfo.
            if (j.optJSONObject(accountId)!=null) {
                loadFromJson(j.optJSONObject(accountId));
            }

            if (!active) {
                // request a new visit url
                String visitReq="<request>"+
                        "<userAgent>DialMyApp</userAgent>"+
                        (visitorId!=0 ? "<visitorId>"+visitorId+"</visitorId>" : "")+
                        "</request>";

                URI visitUri=null;
                try {
                    visitUri = new URI(withVersionParam(visitInitUrl));
                } catch (URISyntaxException e) {
                    logError(e);
                }
                Response r=post(visitUri, visitReq);
                if (r!=null && r.getCode()==201) {
                    String location=(String) r.getHeaders().get("Location".toLowerCase());
                    if (location!=null) {
                        try {
                            // init site visit
                            JSONObject visitLinks=getJson(new URI(withVersionParam(location)));
                            // Sets active when visit links are present, and fills keepAliveLink,
                            // infoLink and customVariablesLink, which the next three requests use.
                            parseLinks(visitLinks);

                            // keep-alive request; its Cache-Control header sets the session lifetime
                            r = putRequest(new URI(withVersionParam(keepAliveLink)), "");
                            // Only a positive max-age is kept, so the -1 that parseMaxAge returns
                            // for no-cache leaves maxAge as it was.
                            String cc=(String) r.getHeaders().get("Cache-Control".toLowerCase());
                            if (cc!=null) {
                                long maxAge= parseMaxAge(cc);
                                if (maxAge > 0)
                                    setMaxAge(maxAge);
                            }

                            // fetch visitor info
                            JSONObject visitorInfo=getJson(new URI(withVersionParam(infoLink)));
                            if (visitorInfo!=null) {
                                // setMaxAge(0) keeps the current maxAge and moves validTill to now
                                // plus maxAge seconds, extending the visit after each successful
                                // call.
                                setMaxAge(0);
                                readVisitorId(visitorInfo);
                            }

                            // send custom variables
                            if (putJson(new URI(withVersionParam(customVariablesLink)), buildCustomVariables())!=null) {
                                setMaxAge(0);
                            }

                            // Stores the visit under accountId through buildInfo, so a later
                            // requestVisit can restore it while validTill is still in the future.
                            saveAccount();
                        } catch (URISyntaxException e) {
                            logError(e);
                        }
                    }
                    else {
                        return false;
                    }
                }
            }

            resultOk = active;
        }
        return resultOk;
    }

    /**
     * Reads visit links, while the JSONArray overload reads chat links. active is cleared first,
     * so null input or a response without visitId.link marks the visit inactive. Links for rels
     * that are absent keep their old values.
     */
    public void parseLinks(JSONObject links) {
        active=false;
        if (links!=null) {
            JSONObject siteVisit = links.optJSONObject("visitId");
            if (siteVisit!=null) {
                JSONArray linkObjects = siteVisit.optJSONArray("link");
                if (linkObjects!=null) {
                    active=true;

                    for (int i=0;i!=linkObjects.length();i++) {
                        JSONObject lo=linkObjects.optJSONObject(i);
                        String rel=lo.optString("@rel");
                        if ("self".equals(rel)) {
                            selfLink=lo.optString("@href",null);
                            continue;
                        }

                        if ("chat-request".equals(rel)) {
                            chatRequestLink=lo.optString("@href",null);
                            continue;
                        }

                        if ("keep-alive".equals(rel)) {
                            keepAliveLink=lo.optString("@href",null);
                            continue;
                        }

                        if ("info".equals(rel)) {
                            infoLink=lo.optString("@href",null);
                            continue;
                        }

                        if ("custom-variables".equals(rel)) {
                            customVariablesLink=lo.optString("@href",null);
                            continue;
                        }

                        if ("segments".equals(rel)) {
                            segmentsLink=lo.optString("@href",null);
                            continue;
                        }

                        if ("prechat-survey".equals(rel)) {
                            prechatSurvey=lo.optString("@href",null);
                            continue;
                        }

                        if ("offline-survey".equals(rel)) {
                            offlineSurvey=lo.optString("@href",null);
                            continue;
                        }
                    }
                }
            }
        }
    }

    @Override
    public JSONObject buildInfo() {
        // Keys written here must match those read by loadFromJson. visitorId is stored under
        // versionId in both.
        JSONObject json=super.buildInfo();
        try {
            json.put("versionId",visitorId);
            json.put("validTill",validTill);

            json.put("self",selfLink);
            json.put("info",infoLink);
            json.put("customVariables",customVariablesLink);
            json.put("segments",segmentsLink);
            json.put("keepAlive",keepAliveLink);
            json.put("visitChatRequestLink",chatRequestLink);
            json.put("prechatSurvey",prechatSurvey);
            json.put("offlineSurvey",offlineSurvey);
        } catch (JSONException e) {
        }

        return json;
    }

    /**
     * Makes sure a visit is valid first and returns false if that fails. Options are appended with
     * & after the version parameter and are URL-encoded in UTF-8, e.g. skill "sales" and a wait of
     * 30 give ...?v=1&skill=sales&maxWaitTime=30. Any exception, including one from a null
     * availability URL, yields false.
     */
    public boolean checkAvailability(String skillName,String serviceQueue,int maxWaitTime,String agentId) {
        if (!isValid())
            ensureActive();

        if (!isValid())
            return false;

        boolean resultOk=false;

        try {
            StringBuilder uriBuilder=new StringBuilder(withVersionParam(chatAvailabilityUrl));

            if (skillName!=null && skillName.length()>0) {
                uriBuilder.append("&skill=");
                uriBuilder.append(URLEncoder.encode(skillName,"UTF-8"));
            }

            if (serviceQueue!=null && serviceQueue.length()>0) {
                uriBuilder.append("&serviceQueue=");
                uriBuilder.append(URLEncoder.encode(serviceQueue,"UTF-8"));
            }

            if (maxWaitTime>0) {
                uriBuilder.append("&maxWaitTime=");
                uriBuilder.append(maxWaitTime);
            }

            if (agentId!=null && agentId.length()>0) {
                uriBuilder.append("&agent=");
                uriBuilder.append(URLEncoder.encode(agentId,"UTF-8"));
            }

            URI uri=new URI(uriBuilder.toString());

            JSONObject chatAvailability=getJson(uri);
            if (chatAvailability!=null)
                resultOk=chatAvailability.optBoolean("availability");

        } catch (Exception e) {
            // ignore
        }

        return resultOk;
    }

    /**
     * Builds the query as checkAvailability does, but without the wait and agent options. -1 is
     * returned when the visit is invalid, when the request fails, or when the response has no
     * estimatedWaitTime.
     */
    public int getEstimatedWaitTime(String skillName,String serviceQueue) {
        if (!isValid())
            ensureActive();

        if (!isValid())
            return -1;

        // now request time info
        try {
            StringBuilder uriBuilder=new StringBuilder(withVersionParam(estimatedWaitUrl));

            if (skillName!=null && skillName.length()>0) {
                uriBuilder.append("&skill=");
                uriBuilder.append(URLEncoder.encode(skillName,"UTF-8"));
            }

            if (serviceQueue!=null && serviceQueue.length()>0) {
                uriBuilder.append("&serviceQueue=");
                uriBuilder.append(URLEncoder.encode(serviceQueue,"UTF-8"));
            }

            URI uri=new URI(uriBuilder.toString());

            JSONObject estWaitTime=getJson(uri);
            if (estWaitTime!=null) {
                return estWaitTime.optInt("estimatedWaitTime",-1);
            }
        } catch (Exception e) {
            // ignore
        }

        return -1;
    }

    /**
     * Builds the customVariables XML body. Every value is escaped. Phones and emails are joined
     * with ",\n", so ["1","2"] gives "1,\n2".
     */
    public final String buildCustomVariables() {
        StringBuilder customVariablesXml=new StringBuilder();
        customVariablesXml.append("<customVariables>");

        UserData userData = new UserData(application);
        // name
        JSONObject me = userData.getMe(true);
        String name=me.optString("name", null);
        if (name != null) {
            customVariablesXml.append("<customVariable><name>VisitorName</name><value>");
            customVariablesXml.append(escapeXml(name));
            customVariablesXml.append("</value></customVariable>");
        }

        // phones - comma separated list
        JSONArray phones = me.optJSONArray("phones");
        if (phones != null && phones.length() > 0) {
            customVariablesXml.append("<customVariable><name>VisitorPhones</name><value>");
            for (int i=0;i!=phones.length();i++) {
                customVariablesXml.append(escapeXml(phones.optString(i)));
                if (i!=phones.length()-1) {
                    customVariablesXml.append(",\n");
                }
            }
            customVariablesXml.append("</value></customVariable>");
        }

        // emails - comma separated list
        JSONArray emails = me.optJSONArray("emails");
        if (emails != null && emails.length() > 0) {
            customVariablesXml.append("<customVariable><name>VisitorEmails</name><value>");
            for (int i=0;i!=emails.length();i++) {
                customVariablesXml.append(escapeXml(emails.optString(i)));
                if (i!=emails.length()-1) {
                    customVariablesXml.append(",\n");
                }
            }

            customVariablesXml.append("</value></customVariable>");
        }

        // device info
        customVariablesXml.append("<customVariable><name>VisitorAndroid</name><value>");
        customVariablesXml.append(escapeXml(DeviceInfo.instance.toJson(application).toString()));
        customVariablesXml.append("</value></customVariable>");

        // simcard
        SIM sim=userData.getSim();
        customVariablesXml.append("<customVariable><name>VisitorSim</name><value>");
        // Sends the getSimDetails text, whereas buildPreChatLines sends the SIM as JSON.
        customVariablesXml.append(escapeXml(sim.getSimDetails()));
        customVariablesXml.append("</value></customVariable>");

        customVariablesXml.append("</customVariables>");
        return customVariablesXml.toString();
    }

    // escape user-supplied text placed into the XML body
    private static String escapeXml(String value) {
        // & is replaced first so the &lt; and &gt; produced next are not escaped again: "a<b&c"
        // becomes "a&lt;b&amp;c". Quotes are left as they are.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Checks only the account and the active flag. validTill counts only where loadFromJson uses
     * it to set active.
     */
    public boolean isValid() {
        return isAccountFound() && active;
    }

    /**
     * Restores the links only when the saved validTill is still in the future. An expired entry
     * sets active to false and keeps the old links, although visitorId and validTill are still
     * read from it.
     */
    public void loadFromJson(JSONObject j) {
        visitorId=j.optLong("versionId");
        validTill=j.optLong("validTill");

        long currentTime= Calendar.getInstance().getTimeInMillis();
        if (validTill>currentTime) {
            active=true;

            selfLink=j.optString("self",null);
            infoLink=j.optString("info",null);
            customVariablesLink=j.optString("customVariables",null);
            segmentsLink=j.optString("segments",null);
            keepAliveLink=j.optString("keepAlive",null);
            chatRequestLink=j.optString("visitChatRequestLink",null);
            prechatSurvey=j.optString("prechatSurvey",null);
            offlineSurvey=j.optString("offlineSurvey",null);
        }
        else {
            active=false;
        }
    }

    /**
     * A failed GET passes null to parseLinks, which clears active, and the visit is saved as
     * expired. A malformed selfLink is ignored and the current validity is returned.
     */
    public boolean refresh() {
        try {
            // send get request to selfLink
            JSONObject visitLinks=getJson(new URI(withVersionParam(selfLink)));
            parseLinks(visitLinks);

            // Success extends validity by maxAge. Failure sets validTill to 0, so the saved entry
            // loads as expired.
            if (active)
                setMaxAge(0);
            else
                validTill=0;
            saveAccount();
        } catch (URISyntaxException e) {
        }

        return isValid();
    }

    /**
     * 0 means keep the current maxAge. The new validTill is now plus maxAge seconds, e.g. maxAge
     * 60 sets it 60000 ms ahead.
     */
    public void setMaxAge(long newMaxAge) {
        if (newMaxAge!=0)
            maxAge=newMaxAge;

        validTill=Calendar.getInstance().getTimeInMillis()+maxAge*1000;
    }

    public ChatSession(final BaseApplication application, final String fromName, final String accountId, final String host, final String appKey) {
		super(application, accountId, host, appKey);
		this.fromName = fromName;
	}
}
