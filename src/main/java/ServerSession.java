/*
 * Keeps a client session with an HTTP server: each send method encodes a request with
 * RequestEncoder, posts it through the RequestSender and records the returned request id with a
 * small request type number. Replies come back through onEnter, which parses the body with
 * MessageParser and hands each transaction to the ContactListController by its cmd value. Failures
 * come through onLeave and are routed by request type in handleStatusCode. A failure count shared
 * by onEnter, onLeave and onUpdate drives a suspended state that clears the connection bar flag
 * and restores it on the next reply.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class ServerSession
    implements ResponseListener
{
    /**
     * Maps each request id to the request type it was sent with; entries are added only when the
     * transport accepts a request and are removed by onEnter or onLeave, so a later callback for
     * the same id finds no type.
     */
    private Hashtable pendingRequests = new Hashtable();
    /**
     * Counts failures since the last reply; onEnter resets it to zero and five or more trigger
     * suspension in onLeave.
     */
    private long pendingCount = 0L;

    /**
     * Feeds nextTransactionId; it only grows, starting at zero for each session object.
     */
    private int requestCounter = 0;
    /**
     * True while a type 4 request sent by sendLogin is outstanding.
     */
    private boolean loginPending;

    public RequestSender transport;
    public ContactListController listener;
    /**
     * Request id of the last message sent with flag bit 0x2, or -1 when none is waited on; a
     * failure of that request is reported through onSearchFailed.
     */
    public int pendingMessageId = -1;

    /**
     * Computed once for the class from the application version and embedded in every transaction
     * id.
     */
    private static final String clientName = StringUtil.padVersion(AppResources.appVersion);
    /**
     * Default endpoint; the constructor replaces it with whatever AppState.onServerHost returns
     * for it.
     */
    public String serverUrl = "http://203.0.113.27/jggs/wv";
    /**
     * savedConnected holds the connection bar flag from the moment of suspension, and suspended
     * makes sure it is saved only once per suspension.
     */
    private boolean savedConnected;
    private boolean suspended;

    public ServerSession(ContactListController listener, RequestSender transport)
    {
        loginPending = false;
        requestCounter = 0;
        pendingCount = 0L;
        this.transport = transport;
        this.listener = listener;
        serverUrl = AppState.onServerHost(serverUrl);
    }

    /**
     * Synchronized so concurrent callers each take a distinct counter value; the counter is read
     * before it is incremented, so the first call ends in "_1_0" and the next in "_1_1".
     */
    public final synchronized String nextTransactionId()
    {
        int i = requestCounter++;
        return new StringBuffer().append("123jggc").append(clientName).append("_").append("1").append("_").append(i).toString();
    }

    private int sendRequest(int requestType, byte body[], boolean async)
    {
        return sendRequestTo(requestType, body, async, 0);
    }

    /**
     * Queued requests get a 45 second timeout, while async ones go through setImmediate with the
     * timeout left unset; returns the transport's request id, or -1 when the transport throws
     * HttpException, in which case nothing is recorded.
     */
    private int sendRequestTo(int requestType, byte body[], boolean async, int attempt)
    {
        HttpRequest request = new HttpRequest();
        int requestId = 0;
        request.body = body;
        request.contentType = "application/vnd.wv.csp.wbxml";
        request.url = serverUrl;
        request.callback = this;
        request.method = "POST";
        if(!async)
            request.timeout = 45000L;
        // A crashed transport is replaced by a new RequestSender, and JGGCMidlet.sessionManager
        // and the update checker's sender are pointed at the same instance.
        if(transport != null && transport.crashed)
        {
            JGGCMidlet.logger.logLine("[w] hw restart");
            JGGCMidlet.sessionManager = new RequestSender();
            transport = JGGCMidlet.sessionManager;
            JGGCMidlet.instance.updateChecker.sender = JGGCMidlet.sessionManager;
        }
        try
        {
            requestId = async ? transport.setImmediate(request) : transport.enqueue(request);
        }
        catch(HttpException _ex)
        {
            return -1;
        }
        // Recorded after the send so onEnter and onLeave can tell which kind of request a reply or
        // failure belongs to.
        pendingRequests.put(new Integer(requestId), new Integer(requestType));
        return requestId;
    }

    public final void sendMessage(String sessionId, String transactionId, String from, String to, String text, int flags, int messageIndex)
        throws IOException
    {
        RequestEncoder encoder = new RequestEncoder();
        ByteArrayOutputStream doc = encoder.encodeMessage(sessionId, transactionId, from, to, "", "", text);
        byte data[] = doc.toByteArray();
        // Type 1; reqid is -1 if the send failed, and it is still passed to the polling thread.
        int reqid = sendRequest(1, data, false);

        JGGCMidlet.pollingThread.enqueue(from, to, text, messageIndex, reqid);

        // flags & 0x2 is either 0 or 2, so this returns unless bit 0x2 is set; with the bit set, a
        // failed send stores -1, which means no message is waited on.
        if ((flags & 0x2) <= 0) return;
        pendingMessageId = reqid;
    }

    public final void sendLogin(String sessionId, String transactionId)
        throws IOException
    {
        // Only one login request may be in flight; the flag is cleared when a reply or a failure
        // for type 4 arrives, or at once when the send itself fails.
        if(!loginPending)
        {
            loginPending = true;
            RequestEncoder encoder = new RequestEncoder();
            ByteArrayOutputStream doc = encoder.encodeCancel(sessionId, transactionId);
            byte data[] = doc.toByteArray();
            if(sendRequest(4, data, false) < 0)
                loginPending = false;
        }
    }

    public final void sendNickRequest(String sessionId, String transactionId, String nick)
        throws IOException
    {
        RequestEncoder encoder = new RequestEncoder();
        ByteArrayOutputStream doc = encoder.encodeConnect(sessionId, transactionId, "", nick, null, null, null, null);
        byte data[] = doc.toByteArray();
        // Type 5 is sent at once, and its failures reach onLoginResult through handleStatusCode;
        // sendStatusRequest shares this type.
        sendRequest(5, data, true);
    }

    public final void sendStatusRequest(String sessionId, String transactionId, String status)
        throws IOException
    {
        RequestEncoder encoder = new RequestEncoder();
        ByteArrayOutputStream doc = encoder.encodeConnect(sessionId, transactionId, "", null, null, status, null, null);
        byte data[] = doc.toByteArray();
        sendRequest(5, data, true);
    }

    public final void sendSubscribe(String sessionId, String transactionId, String userId)
        throws IOException
    {
        RequestEncoder encoder = new RequestEncoder();
        ByteArrayOutputStream doc = encoder.encodeStatus(sessionId, transactionId, userId);
        byte data[] = doc.toByteArray();
        // Type 6; a failure reports onContactsListReceived with a null list.
        sendRequest(6, data, false);
    }

    public final void sendListRemove(String sessionId, String transactionId, String userId)
        throws IOException
    {
        RequestEncoder encoder = new RequestEncoder();
        ByteArrayOutputStream doc = encoder.encodeResponse(sessionId, transactionId, userId);
        byte data[] = doc.toByteArray();
        // Type 7 failures get no reaction in handleStatusCode.
        sendRequest(7, data, false);
    }

    public final void sendContactAdd(String sessionId, String transactionId, String listId, String userId, String nick)
        throws IOException
    {
        RequestEncoder encoder = new RequestEncoder();
        ByteArrayOutputStream doc = encoder.encodeEvent(sessionId, transactionId, listId, userId, nick);
        byte data[] = doc.toByteArray();
        // Types 11 and 12 both report onContactsModFailed on failure.
        sendRequest(11, data, true);
    }

    public final void sendContactUpdate(String sessionId, String transactionId, String userId, String nick)
        throws IOException
    {
        RequestEncoder encoder = new RequestEncoder();
        ByteArrayOutputStream doc = encoder.encodeNotify(sessionId, transactionId, userId, nick);
        byte data[] = doc.toByteArray();
        sendRequest(12, data, true);
    }

    public final void sendPresence(String sessionId, String transactionId, int presence, String statusText, boolean async)
        throws IOException
    {
        // Codes 1, 2, 4 and 8 map to their own names; any other value, such as 3 or 16, is sent as
        // NOT_AVAILABLE.
        String availability = presenceToString(presence);
        RequestEncoder encoder = new RequestEncoder();
        ByteArrayOutputStream doc = encoder.encodeQuery(sessionId, transactionId, availability, statusText);
        byte data[] = doc.toByteArray();
        // Type 10: a status reply from the server calls onStatusSet, and so does a failure.
        sendRequest(10, data, async);
    }

    public final void sendPoll(String sessionId, String transactionId)
        throws IOException
    {
        RequestEncoder encoder = new RequestEncoder();
        ByteArrayOutputStream doc = encoder.encodeSimple(sessionId, transactionId);
        byte data[] = doc.toByteArray();
        sendRequest(2, data, false);
    }

    /**
     * Lowers the failure count only while it is zero or more, so it bottoms out at -1: from 0 it
     * goes to -1 and stays there, and a following run of failures then needs six onLeave calls
     * instead of five to reach the threshold.
     */
    public final void onUpdate(Bundle response)
    {
        if(pendingCount >= 0L)
            pendingCount -= 1L;
    }

    /**
     * Walks the parsed "trans" vector and calls the listener once per transaction by its cmd; a
     * response with no transactions does nothing.
     */
    private void dispatchResponse(Hashtable ht, Integer requestType, int requestId, Bundle response)
    {
        String sessionID = (String)ht.get("SessionID");
        String sessionType = (String)ht.get("SessionType");
        Vector vector = (Vector)ht.get("trans");
        if(vector != null && vector.size() != 0)
        {
            // A non-blank SessionID that differs from the current connection's id drops the whole
            // response after logging; a blank one is accepted.
            if(!StringUtil.isBlank(sessionID) && !sessionID.equals(JGGCMidlet.connection.sessionId))
            {
                JGGCMidlet.logger.logLine(new StringBuffer().append("[w] inv sess: ").append(sessionID).toString());
                return;
            }

            int size = vector.size();
            for(int i = 0; i < size; i++)
            {
                Hashtable table = (Hashtable)vector.elementAt(i);
                String command = (String)table.get("cmd");
                if(command == null)
                    continue;

                // Each transaction gets its own TextSpan carrying the response's session id as
                // text, the parsed StatusCode as startIndex and 200 as endIndex.
                TextSpan textspan = new TextSpan();
                textspan.text = sessionID;

                String transactionID = (String)table.get("TransactionID");
                textspan.startIndex = StringUtil.toIntOrDefault(table.get("StatusCode"));
                textspan.endIndex = 200;

                // "unknown" and any command not matched below are skipped.
                if(command.equals("unknown"))
                    continue;

                if(command.equals("loginResponse"))
                {
                    String username = (String)table.get("StatusText");
                    String newSessionId = (String)table.get("New-SessionID");
                    String digestSchema = (String)table.get("DigestSchema");
                    String nonce = (String)table.get("Nonce");
                    // A non-blank Nonce sends the password hash instead of finishing the login;
                    // otherwise the span's text is swapped for New-SessionID before onLoginResult.
                    if(!StringUtil.isBlank(nonce))
                    {
                        listener.sendPasswordHash(username, digestSchema, nonce, textspan);
                        continue;
                    }

                    textspan.text = newSessionId;
                    listener.onLoginResult(username, textspan);
                    continue;
                }

                if(command.equals("newMessage"))
                {
                    String messageId = (String)table.get("MessageID");
                    String userId = (String)table.get("UserID");
                    String content = (String)table.get("ContentData");
                    listener.onDataReceived(messageId, userId, content, textspan);
                    continue;
                }

                if(command.equals("sendMessageResponse"))
                {
                    String messageId = (String)table.get("MessageID");
                    String statusText = (String)table.get("StatusText");
                    listener.onNotify(messageId, statusText, textspan, requestId);
                    continue;
                }

                if(command.equals("presenceNotificationRequest"))
                {
                    int presenceCount = StringUtil.toIntOrDefault(table.get("Presences"));
                    Hashtable nameDictionary = new Hashtable();
                    // Entries sit under indexed keys such as UserID0 and OnlineStatus0 and are
                    // read from the highest index down to zero.
                    for(int index = presenceCount - 1; index >= 0; index--)
                    {
                        String userID = (String)table.get(new StringBuffer().append("UserID").append(index).toString());
                        // Only the exact value "T" counts as online; a missing or other value
                        // gives presence 16 without reading the availability.
                        boolean onlineStatus = "T".equals((String)table.get(new StringBuffer().append("OnlineStatus").append(index).toString()));

                        int presence;
                        if(!onlineStatus)
                            presence = 16;
                        else
                            presence = presenceFromString((String)table.get(new StringBuffer().append("UserAvailability").append(index).toString()));

                        String statusText = (String)table.get(new StringBuffer().append("UserStatusText").append(index).toString());
                        String alias = (String)table.get(new StringBuffer().append("Alias").append(index).toString());
                        // report each user only once per notification
                        if(!nameDictionary.containsKey(userID))
                        {
                            // Because the loop runs backwards, the highest index wins: with
                            // Presences 3 and the same UserID at indices 2 and 0, index 2 is
                            // reported and index 0 skipped.
                            listener.onPresenceChanged(userID, presence, statusText, alias, textspan);
                            nameDictionary.put(userID, userID);
                        }
                    }

                    continue;
                }

                // The command string is matched exactly as spelled here.
                if(command.equals("listManageReponse"))
                {
                    Vector aliasList = (Vector)table.get("NickList");
                    String statusText = (String)table.get("StatusText");
                    listener.onContactsListReceived(aliasList, statusText, textspan);
                    continue;
                }

                if(command.equals("status"))
                {
                    // For a type 10 request, onStatusSet gets this span; when StatusCode is not
                    // 200, handleStatusCode also runs and calls onStatusSet a second time with
                    // startIndex -1.
                    if(requestType != null && requestType.intValue() == 10)
                        listener.onStatusSet(textspan);
                    if(textspan.startIndex != 200)
                        handleStatusCode(response, requestType);
                    continue;
                }

                if(command.equals("disconnect"))
                {
                    listener.onDisconnected(textspan);
                }
            }
        }
    }

    /**
     * Routes a failed request to the listener by its type; the span carries startIndex -1 and the
     * transport status as endIndex, and a null type does nothing.
     */
    private void handleStatusCode(Bundle response, Integer requestType)
    {
        if(requestType == null)
            return;

        TextSpan textspan = new TextSpan();
        textspan.startIndex = -1;
        textspan.endIndex = response.status;
        switch(requestType.intValue())
        {
        case 1:
            // Only the message waited on through pendingMessageId is reported, and the slot is
            // then cleared.
            if(response.requestId == pendingMessageId)
            {
                listener.onSearchFailed(textspan);
                pendingMessageId = -1;
            }
            return;

        case 2:
            listener.onConnectionClosed(textspan);
            return;

        // Clears the login guard so sendLogin can send again.
        case 4:
            loginPending = false;
            return;

        case 5:
            listener.onLoginResult(response.message, textspan);
            return;

        case 6:
            listener.onContactsListReceived(null, response.message, textspan);
            return;

        case 7:
            return;

        case 10:
            listener.onStatusSet(textspan);
            return;

        case 11:
            listener.onContactsModFailed(textspan);
            return;

        case 12:
            listener.onContactsModFailed(textspan);
            return;

        default:
            return;
        }
    }

    public final void onEnter(Bundle response)
    {
        int requestId = response.requestId;
        MessageParser parser = new MessageParser();
        Integer requestKey = new Integer(requestId);
        Integer requestType = (Integer)pendingRequests.get(requestKey);
        // Any reply ends a suspension and restores the connection bar flag saved in onLeave.
        if(suspended)
        {
            AppScreen.connectionBar.connected = savedConnected;
            suspended = false;
        }
        pendingCount = 0L;
        if(requestType != null && requestType.intValue() == 4)
            loginPending = false;

        if(!StringUtil.isBlankBytes(response.body))
        {
            Hashtable ht = null;
            try
            {
                // A ParseException leaves ht null, so a malformed body is dropped without
                // dispatching.
                ht = parser.parse(response.body);
            }
            catch(ParseException _ex) { }
            if(ht != null)
                dispatchResponse(ht, requestType, requestId, response);
        }
        // The id is forgotten after dispatch even when the body was blank or failed to parse.
        pendingRequests.remove(requestKey);
    }

    /**
     * Each failure raises the counter; onEnter clears it.
     */
    public final void onLeave(Bundle response)
    {
        pendingCount++;
        Integer requestKey = new Integer(response.requestId);
        Integer requestType = (Integer)pendingRequests.get(requestKey);
        // Removed before handling, so a second callback for the same id finds no type and
        // handleStatusCode returns at once.
        pendingRequests.remove(requestKey);
        handleStatusCode(response, requestType);
        // after five failures in a row, suspend until a response arrives
        if(!suspended && pendingCount >= 5L)
        {
            // Runs only on the first crossing of the threshold, since suspended is then set; a
            // message still waited on is reported as failed.
            if(pendingMessageId > -1)
            {
                TextSpan textspan = new TextSpan();
                textspan.startIndex = -1;
                listener.onSearchFailed(textspan);
            }
            // The current flag is saved so onEnter can restore it.
            savedConnected = AppScreen.connectionBar.connected;
            AppScreen.connectionBar.connected = false;
            suspended = true;
        }
    }

    /**
     * Inverse of presenceFromString for codes 1, 2, 4 and 8; for example 8 gives "INV", which
     * presenceFromString turns back into 8.
     */
    private String presenceToString(int val) {
        if(val == 2)
            return "AVAILABLE";
        if(val == 1)
            return "AVA_OMNIX";
        if(val == 4)
            return "DISCREET";
        if(val == 8)
            return "INV";
        else
            return "NOT_AVAILABLE";
    }

    /**
     * Any unknown or null string maps to 16, the same code used for offline users.
     */
    private int presenceFromString(String val) {
        if("AVAILABLE".equals(val))
            return 2;
        if("AVA_OMNIX".equals(val))
            return 1;
        if("DISCREET".equals(val))
            return 4;
        if("INV".equals(val))
            return 8;
        else
            return 16;
    }
}
