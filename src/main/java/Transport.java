/**
 * Warstwa transportowa.
 */
public final class Transport {
        
    public UdpTransport udp = new UdpTransport("56735",this);
    public SmsSender sms = new SmsSender("16100", this);
    
    /**
     * Each channel starts in its own try, so if one fails it is only logged and the other still
     * starts.
     */
    public final void start() {        
        try {
            udp.startListening();
        } catch (Exception e) {
            JGGCMidlet.logger.logLine("[cir] blad UDP CIR");
        }
        try {
            sms.start();
        } catch (Exception e) {
            JGGCMidlet.logger.logLine("[cir] blad SMS CIR");
        }        
    }
    
    public final void stop() {        
        udp.stopListening();
        sms.stop();        
    }
    
    /**
     * The payload is ignored, and any arrival only makes SyncThread refresh at once.
     */
    public final void onData(byte[] data) {
        reset();
        //dostaliśmy dane - reset
    }
    
    /**
     * The event name and data are ignored just as in onData.
     */
    public final void onEvent(String event, String data) {
        reset();
        //dostaliśmy zdarzenie - reset
    }
    
    private void reset(){     
        SyncThread.refreshNow();
    }   
}
