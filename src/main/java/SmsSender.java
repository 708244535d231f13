/*
 * Runs one worker thread that opens an SMS listening connection on a given port, then repeatedly
 * waits for a message placed by queueSms and sends it as text or binary. Incoming SMS arrive
 * through notifyIncomingMessage and are passed to the Transport as payload and sender address. The
 * outgoing message is a single set of fields guarded by this object's monitor, so a second
 * queueSms call before the worker sends replaces the first. stop sets the flag, closes the
 * listener and wakes the worker so its loop ends.
 */
import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

public final class SmsSender
            implements Runnable, MessageListener {

	private int messageType = 0;
    private Thread thread;
    private MessageConnection sendConnection;
    private MessageConnection listenConnection;
    private Transport receiver;
    private boolean stopped;

    /**
     * Payload being non-null is what marks a message as waiting to be sent.
     */
    private String port = null;
    private String address = null;
    private String payload = null;
    private String listenPort;

    public SmsSender(String port, Transport recv) {
        listenPort = port;
        receiver = recv;
        stopped = false;
    }

    public final void start() {
        thread = new Thread(this);
        thread.start();
    }

    /**
     * notify wakes a worker blocked in wait so it sees stopped and leaves run.
     */
    public final synchronized void stop() {
        stopped = true;
        if (listenConnection != null) {
            try {
                listenConnection.setMessageListener(null);
                listenConnection.close();
            } catch (IOException ioe) {
                JGGCMidlet.logger.logException(ioe);
            } catch (NullPointerException npe) {}
            listenConnection = null;
        }
        notify();
        thread = null;
    }

    private void openListener() {
        try {
        	// A URL with no host opens a server connection that receives messages on listenPort;
        	// if opening fails the error is only logged and the worker still goes on to send.
        	String accessString = "sms://:"+listenPort;
        	listenConnection = (MessageConnection) Connector.open(accessString);
        	listenConnection.setMessageListener(this);

        } catch (IOException e) {
            JGGCMidlet.logger.logException(e);
        } catch (NullPointerException npe) {
            JGGCMidlet.logger.logException(npe);
        }
    }

    
    private synchronized void sendPendingSms() {

    	try {

    		String arg = address;
    		if(port != null && !port.equals("")) {
    			arg = arg + ":" + port;
    		}
    		if (arg != null && !arg.startsWith("sms://")) {
    		    arg = "sms://" + arg;
    		}
    		sendConnection = (MessageConnection) Connector.open(arg);
        	
            if (sendConnection != null) {
            	
                // Type 2 sends the payload's bytes in the platform default encoding as a binary
                // message; every other type sends text.
                if (messageType == 2){
                	BinaryMessage sendBinFrame = (BinaryMessage)sendConnection.newMessage(MessageConnection.BINARY_MESSAGE);
                    sendBinFrame.setAddress(arg);
                    sendBinFrame.setPayloadData(payload.getBytes());
                    sendConnection.send(sendBinFrame);
                } else {
    		    	TextMessage sendTxtFrame = (TextMessage)sendConnection.newMessage(MessageConnection.TEXT_MESSAGE);
    		    	sendTxtFrame.setAddress(arg);
    		    	sendTxtFrame.setPayloadText(payload);
   		    	    sendConnection.send(sendTxtFrame);
                }
            } else {
            	throw new IOException("sendingConn is null");
            }
        } catch (InterruptedIOException e) {
    	    JGGCMidlet.logger.logException(e);
        } catch (IOException e) {
    	    JGGCMidlet.logger.logException(e);
        } catch (SecurityException e) {
    	    JGGCMidlet.logger.logException(e);
    	    AppScreen alert = AppScreen.showAlert("Informacja", "Nie wyrażono zgody na wysłanie wiadomości - SMS nie został wysłany.", JGGCMidlet.getSavedDisplayable(), false, AppResources.iconSmile, AppResources.okCommand, null, false);
    	    alert.isAlert = true;
    	    alert.removeCommand(AppResources.adCommand);
        } finally {
                payload = null;
                address = null;
                port = null;
                messageType = 0;
        	try {
                if (sendConnection != null) {
		            sendConnection.close();
                }
		    } catch (IOException ioe) {
		    }
        }
    }
        
    public final synchronized void queueSms(String payStr, String addrStr, String portStr, int messType) {
    	payload = payStr;
		address = addrStr;
    	port = portStr;
        messageType = messType;
	
    	notify();
    }

    // runnable interface methods
    public final void run() {
        openListener();
        while (!stopped) {
    	    try {
                // Holding the monitor across the check and the wait means a notify from queueSms
                // cannot fall between them.
                synchronized(this) {
                    // An SMS queued before the worker is waiting is sent without waiting.
                    if (payload == null && !stopped) wait();
                    if (payload != null) {
                        sendPendingSms();
                    }
                }
            }
            catch (InterruptedException ie) { }
        }
    }

    // MessageListener callback
    public final void notifyIncomingMessage(MessageConnection conn){
        BinaryMessage readBinFrame = null;
        String data=null;
        String phone = null;
        Message message = null;
        // A receive failure is only logged; message stays null, neither branch matches, and the
        // receiver is then called with null data and phone.
        try {
        	message = conn.receive();
        } catch (Exception e) {
    	    JGGCMidlet.logger.logException(e);
        }
       	if(message instanceof TextMessage){
       		TextMessage readTxtFrame = (TextMessage)message;
       		data = readTxtFrame.getPayloadText();
       		phone = readTxtFrame.getAddress();
	    } else if(message instanceof BinaryMessage){
	    	readBinFrame = (BinaryMessage)message;
	    	byte[] binData = readBinFrame.getPayloadData();
		    data = new String(binData);
       		phone = readBinFrame.getAddress();
	    }
        receiver.onEvent(data, phone);
    }
}
