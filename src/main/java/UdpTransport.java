/*
 * Receives UDP datagrams on a local port in its own thread and hands each payload buffer to a
 * Transport handler. startListening sets the running flag and starts the thread. The thread opens
 * a server-mode datagram connection and loops until stopListening clears the flag and closes the
 * connection.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;

public final class UdpTransport implements Runnable
{
    private String port;
    private Transport handler;
    private DatagramConnection connection;
    private Thread thread;
    private boolean running;
    
    public UdpTransport(final String port, final Transport handler) {
        this.port = port;
        this.handler = handler;
    }
    
    public final void startListening() {
        this.running = true;
        (this.thread = new Thread(this)).start();
    }
    
    /**
     * Closing the connection unblocks a pending receive so that the thread can see running is
     * false.
     */
    public final void stopListening() {
        this.running = false;
        if (this.connection != null) {
            try {
                this.connection.close();
            }
            catch (IOException ex) {
                JGGCMidlet.logger.logException(ex);
            }
            this.connection = null;
        }
        this.thread = null;
    }
    
    public final void run() {
        try {
            this.connection = (DatagramConnection)Connector.open(new StringBuffer().append("datagram://:").append(this.port).toString());
            while (this.running) {
                try {
                    // A new 256-byte buffer per datagram, so the handler may keep it. The whole
                    // buffer is passed, with bytes past the received length left zero.
                    final byte[] buf = new byte[256];
                    final Datagram newDatagram = this.connection.newDatagram(buf, buf.length);
                    newDatagram.setLength(buf.length);
                    this.connection.receive(newDatagram);
                    this.handler.onData(buf);
                }
                catch (IOException ex) {}
            }
        }
        catch (Exception ex) {
            JGGCMidlet.logger.logException(ex);
        }
        finally {
            try {
                if (this.connection != null) {
                    this.connection.close();
                }
            }
            catch (Exception ignored) {}
        }
    }
}
