/*
 * Talks to a GDB remote server over a TCP socket, framing each command as a "$payload#checksum"
 * packet and handling the '+'/'-' acknowledge handshake. connect opens the socket and its reader
 * and writer; sendCommand sends a packet and, depending on its flags, waits for the server's ack
 * and for a reply read by receiveResponse; disconnect interrupts any command in flight, detaches
 * and closes everything. A non-null socket is what marks the connection as open. A ReentrantLock
 * lets one thread at a time run a command exchange, and another thread that tries gets
 * ConnectionBusyException instead of waiting.
 */
package monitor.architecture.generic.debugger.gdb;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.locks.ReentrantLock;

import monitor.Logger;
import monitor.Util;
import monitor.architecture.generic.debugger.DebuggerOutput;

// Provides methods to open/close connections to gdb, and send commands.
public class Connection
{
    public static final int DEFAULT_TCP_PORT_NUMBER = 2399;

    
    /**
     * A null host makes the Socket connect to the loopback address, on a port counted down from
     * the default, e.g. offset 1 gives 2398.
     */
    public boolean connect (int tcpOffset)
    {
        return connect (null, DEFAULT_TCP_PORT_NUMBER - tcpOffset);
    }
    
    
    /**
     * Returns false without side effects when a socket is already open, and false after logging
     * when the host is unknown or the socket cannot be set up, leaving gdbSocket null in that
     * case.
     */
    public boolean connect (String hostName, int tcpPortNum)
    {
        // Check if already connected
        if (isConnected ())
            return false;
        
        
        // Form connection to gdb TCP server
        try
        {
            gdbSocket = new Socket (hostName, tcpPortNum);
            gdbOut = new PrintWriter (gdbSocket.getOutputStream ());
            gdbIn = new BufferedReader (new InputStreamReader (gdbSocket.getInputStream ()));
        }
        catch (UnknownHostException e)
        {
            Logger.log (DebuggerOutput.ERROR, "GDB ERROR: Unknown host '" + hostName + "'. (" + e + ")");
            gdbSocket = null;
            return false;
        }
        catch (IOException e)
        {
            Logger.log (DebuggerOutput.ERROR, "GDB ERROR: Error creating socket (" + hostName + ":" + tcpPortNum + "). (" + e + ")");
            gdbSocket = null;
            return false;
        }
    
        
        // Log result
        Logger.log (DebuggerOutput.INFO, "Connection established to GDB server at " + (hostName == null ? "localhost" : hostName) + ":" + tcpPortNum);
        
        
        // Success
        return true;
    }
    
    
    
    
    public void disconnect ()
    {
        if (isConnected ())
        {
            try
            {
                // A command in progress on another thread is interrupted with Ctrl-C; if that
                // thread still holds the lock when the detach is tried, ConnectionBusyException is
                // swallowed and no detach is sent.
                if (isBusy ())
                    sendCtrlC ();
                
                try
                {
                    // "D" asks the server to detach, and neither an ack nor a reply is awaited.
                    sendCommand ("D", false, false);
                }
                catch (ConnectionBusyException e) {}
            
                gdbIn.close ();
                gdbOut.close ();

                gdbSocket.close ();
            }
            catch (Exception e) {}
            
            Logger.log (DebuggerOutput.INFO, "GDB server connection terminated.");
        }
        
        // Cleared even if closing threw, so isConnected reports false afterwards.
        gdbSocket = null;
    }
    
    
    
    public boolean isConnected ()
    {
        return gdbSocket != null;
    }
    
    
    
    public boolean isBusy ()
    {
        // True while any thread, this one included, holds the lock inside sendCommand.
        return lock.isLocked ();
    }
    
    
    
    public void sendCtrlC ()
    {
        // Byte 3 is Ctrl-C, sent raw outside any packet and without taking the lock, so it can
        // reach the server while another thread waits for a reply.
        gdbOut.print ((char) 3);
        gdbOut.flush ();
    }
    
    
    
    
    // Sends a plain GDB command and returns response.
    public String sendCommand (String command) throws ConnectionBusyException
    {
        return sendCommand (command, true, true);
    }
    
    
    
    
    // Sends a GDB command and returns response.
    public String sendCommand (String command, boolean checkAck, boolean waitResponse) throws ConnectionBusyException
    {
        if (lock.tryLock ())
        {
            try
            {
                // Command should be preceded with '$', and followed by '#' and two-digit checksum.
                int checksum = computeChecksum (command);
                // Example: command "m0,4" sums to 109+48+44+52 = 253, giving packet "$m0,4#fd".
                String packet = "$" + command + "#" + Util.intToHex (checksum, 2);
                
                
                // Send command, and check for gdb acknowledge, else resend
                for (int resend = 0; resend < 3; resend++)
                {
                    gdbOut.print (packet);
                    gdbOut.flush ();
                    Logger.log (DebuggerOutput.COMMAND, "<- " + packet + (resend == 0 ? "" : " (attempt #" + (resend + 1) + ")"));
                    
                    // Without ack checking the packet goes out once with no resend, and any reply
                    // is read without being acknowledged; "+" is returned when no reply is
                    // awaited.
                    if (! checkAck)
                    {
                        // No ACK checking
                        String response = waitResponse ? receiveResponse () : "+";
                        return response;
                    }
                    
                    int ch;
                    try
                    {
                        ch = gdbIn.read ();
                        // Any other character, including the (char) -1 of end of stream, counts as
                        // a missing ack and the packet is resent, with at most three sends before
                        // null is returned.
                        if ((char) ch == '+')
                        {
                            // ACK, so no need for resend
                            String response = waitResponse ? receiveResponse () : "+";
                            if (waitResponse && response != null)
                            {
                                // Acknowledge the valid reply
                                gdbOut.print ('+');
                                gdbOut.flush ();
                            }
                            return response;
                        }
                    }
                    catch (IOException e)
                    {
                        Logger.log (DebuggerOutput.ERROR, "GDB ERROR: Error reading response from GDB. (" + e + ")");
                        return null;
                    }
                }
                
                return null;
            }
            finally
            {
                lock.unlock ();
            }
        }
        else
            throw new ConnectionBusyException ();
    }
    
    
    
    // Processes response from gdb, returns result
    private String receiveResponse ()
    {
        for (int retry = 0; retry < 3; retry++)
        {
            try
            {
                // Read char by char, looking for start of response
                int ch;
                // Anything other than '$' where a packet should start is answered with '-' and
                // uses up one of the three tries.
                if ((char) (ch = gdbIn.read ()) != '$')
                {
                    // Send another resend request to gdb
                    gdbOut.print ('-');
                    gdbOut.flush ();
                    continue;
                }
                
                String response = "";
                while (((ch = gdbIn.read ()) != -1) && (((char) ch) != '#'))
                {
                    response += ((char) ch);
                }
                
                if (ch == -1)
                {
                    // Send another resend request to gdb
                    gdbOut.print ('-');
                    gdbOut.flush ();
                    continue;
                }
               
                // The two characters after '#' are the sender's checksum in hex, compared against
                // the sum of the payload read so far.
                String checksumStr = "" + ((char) gdbIn.read ()) + ((char) gdbIn.read ());
                int checksum = Util.hexToInt (checksumStr);
    
                if (computeChecksum (response) == checksum)
                {
                    // Valid response received.
                    Logger.log (DebuggerOutput.RESPONSE, "-> " + response);
                    return response;
                }
                else
                {
                    // Send another resend request to gdb
                    gdbOut.print ('-');
                    gdbOut.flush ();
                }
            }
            catch (IOException e)
            {
                Logger.log (DebuggerOutput.ERROR, "GDB ERROR: Error reading response from GDB. (" + e + ")");
                return null;
            }
        }
        
        return null; // failed after 3 retries
    }
    
    
    
    
    /**
     * Sum of the chars modulo 256, e.g. a sum of 300 gives 44; the same sum builds outgoing
     * packets and checks replies.
     */
    private int computeChecksum (String data)
    {
        // Compute checksum for string - just add up all chars...
        int sum = 0;
        
        for (int i=0; i<data.length (); i++)
            sum += data.charAt (i);
        
        return ( sum & 255 ); // modulo 256
    }

    
    
    private Socket gdbSocket = null;
    private PrintWriter gdbOut;
    private BufferedReader gdbIn;
    /**
     * Held for a whole exchange in sendCommand, from the first send to the last ack.
     */
    private ReentrantLock lock = new ReentrantLock ();
}
