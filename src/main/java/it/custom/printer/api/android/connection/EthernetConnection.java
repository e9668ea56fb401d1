/*
 * Talks to a printer over a TCP socket and finds printers by UDP broadcast. connect opens the
 * socket, wraps its streams, sets state to 1 and asks the printer for its id. read and the ID
 * queries clear receiveBuffer, write a command and then take what the reader thread has copied
 * from the socket. discoverPrinters runs a DiscoveryThread that broadcasts a probe and gathers the
 * source addresses of matching replies into the static discoveredAddresses; it waits for the
 * thread to finish before returning them. disconnect sets state to 2, which ends both background
 * threads, and closes the socket.
 */
package it.custom.printer.api.android.connection;

import android.content.Context;
import android.os.Build;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.logging.Logger2;
import it.custom.printer.api.android.utils.ByteUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Enumeration;

/**
 * TCP connection to a printer, plus UDP broadcast discovery. Reader and keep-alive threads behave
 * as in SerialConnection and are likewise started again by a connect after a disconnect.
 */
public class EthernetConnection extends PrinterConnection
{
    public static final int DEFAULT_PORT = 9100;

    /**
     * Created by connect and set to null by disconnect; the keep-alive thread treats a null
     * inputStream as not connected.
     */
    DataOutputStream outputStream;
    DataInputStream inputStream;
    /**
     * Guards the write-then-receive exchange of the ID queries so their replies are not mixed.
     * String literals are interned, so this is the same object as every other "lock" literal in
     * the program, SerialConnection's ioLock included.
     */
    private String ioLock = "lock";

	/**
	 * The reader thread sleeps while this is null.
	 */
	Socket socket = null;
    /**
     * Shared between discoverPrinters and the discovery thread: the thread reads discoveryTimeout,
     * in milliseconds, as its scan window and publishes its result in discoveredAddresses.
     */
    static String[] discoveredAddresses;
    static int discoveryTimeout;
    /**
     * Probes are sent from and to port 15000; replies are read on a separate socket bound to
     * 15001.
     */
    private static final int DISCOVERY_SEND_PORT = 15000;
    private static final int DISCOVERY_REPLY_PORT = 15001;
    /**
     * The probe is TAG_CE followed by TAG_ZERO; a reply counts as a printer only when it contains
     * both TAG_CE and TAG_MAC.
     */
    private static final String TAG_CE = "<CE>";
    private static final String TAG_ZERO = "<0000>";
    private static final String TAG_MAC = "<MAC>";

	/**
	 * Limit on failed probe sends during one scan before discovery stops with an error.
	 */
	private static final int MAX_RETRIES = 5;

    /**
     * Upper bound on the TCP connect in connect; a slower connect fails with code 3.
     */
    private static final int  CONNECT_TIMEOUT_MS = 3000;

	/**
	 * Runs one scan per instance. Because run cannot throw checked exceptions, failures are stored
	 * in error, and discoverPrinters reads them after join.
	 */
	static class DiscoveryThread extends Thread
	{
        /**
         * Number of filled slots at the front of the local address array in scanNetwork.
         */
        int foundCount =0;
		CustomException error=null;
	    
		public DiscoveryThread()
		{
		}

        /**
         * Returns the broadcast address of the first interface whose name contains wlan0 or eth0
         * and has one. It returns null when no interface matches, the API level is below 9, or
         * listing the interfaces throws.
         */
        private InetAddress getBroadcastAddress()
        {
            InetAddress bcast = null;

            if (Build.VERSION.SDK_INT >= 9)
            {
                try
                {
                    Enumeration<NetworkInterface> enInterface = NetworkInterface.getNetworkInterfaces();

                    // The outer loop stops as soon as an address is found; the inner break only
                    // leaves the address loop.
                    while ((bcast == null) && enInterface.hasMoreElements())
                    {
                        NetworkInterface networkInterface = enInterface.nextElement();
                        String networkName = networkInterface.getName();

                        // *****HARDCODED INTERFACE**********
                        if ((networkName.contains("wlan0")) || (networkName.contains("eth0")))
                        {
                            for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses())
                            {
                                // getBroadcast returns null for IPv6 addresses, so the loop keeps
                                // looking for an IPv4 one.
                                bcast = interfaceAddress.getBroadcast();
                                if (bcast != null)
                                {
                                    break;
                                }
                            }
                        }
                    }
                }
                catch (java.net.SocketException e)
                {
                    e.printStackTrace();
                }
            }
            return bcast;
        }

		CustomException getError()
		{
			return error;
		}
		
		/**
		 * Sends probes and collects replies until discoveryTimeout ms have passed since tScan,
		 * then publishes the distinct replying addresses. On an error it records error and returns
		 * without publishing, so discoveredAddresses stays null, as discoverPrinters left it.
		 */
		void scanNetwork() throws CustomException
		{
            // At most 128 distinct addresses are kept; any beyond that are dropped.
            String[]addr = new String[128];

	        String s;
	        DatagramPacket discoveryPacket;
            DatagramPacket echoPacket;

            byte[] echoBuffer = new byte[1024];

            InetAddress broadcast;
            InetAddress localBroadcast;

            DatagramSocket discoverySocket = null;
            DatagramSocket echoSocket;

            try
            {
                // Open Broadcast
                discoverySocket = new DatagramSocket(DISCOVERY_SEND_PORT);
                discoverySocket.setReuseAddress(true);
                discoverySocket.setBroadcast(true);

                echoSocket = new DatagramSocket(DISCOVERY_REPLY_PORT);
                // The 200 ms receive timeout ends each burst of reading: a quiet period throws,
                // and the catch moves on to the next probe.
                echoSocket.setSoTimeout(200);
            }
            catch (Exception e)
            {
                // Only the first socket can be open at this point. It is closed when binding 15001
                // fails, so a later scan can bind 15000 again.
                if (discoverySocket != null)
                {
                    discoverySocket.close();
                }
                // Code 8 is recorded in error rather than thrown, and the method returns.
                error = new CustomException(8L, "Socket Creation Error");
                return;
            }

            int sendTryCount = 0;

            long tStop = 0;
            long tScan = System.currentTimeMillis();

            while (true)
            {
                tStop = System.currentTimeMillis();

                // Example: with discoveryTimeout 3000 and tScan at 0, the loop ends at the top of
                // the first pass that starts after 3000 ms; a pass already under way first
                // finishes its receive phase.
                if ((tScan + discoveryTimeout) < tStop)
                {
                    break;
                }

                // Try to send discovery message...
                try
                {
                    // The limited broadcast address reaches the local segment; the interface's
                    // subnet broadcast, when found, gets a second copy of the probe.
                    broadcast = InetAddress.getByName("255.255.255.255");

                    localBroadcast = null;
                    try
                    {
                        if (Build.VERSION.SDK_INT >= 9)
                        {
                            localBroadcast = getBroadcastAddress();
                        }
                    }
                    catch (Exception e)
                    {

                    }

                    if (broadcast != null)
                    {
                        // TAG_CE has 4 characters and TAG_ZERO has 6, so a length of 10 sends the
                        // whole ASCII probe.
                        discoveryPacket = new DatagramPacket(TAG_CE.concat(TAG_ZERO).getBytes(), 10, broadcast, DISCOVERY_SEND_PORT);
                        discoverySocket.send(discoveryPacket);
                    }

                    if (localBroadcast != null)
                    {
                        discoveryPacket = new DatagramPacket(TAG_CE.concat(TAG_ZERO).getBytes(), 10, localBroadcast, DISCOVERY_SEND_PORT);
                        discoverySocket.send(discoveryPacket);
                    }
                }
                catch (Exception e)
                {
                    // sendTryCount is never reset, so it counts failures over the whole scan, not
                    // consecutive ones.
                    sendTryCount++;
                    Logger2.error("Send UDP error: Try " + sendTryCount + " of " + MAX_RETRIES + " Error:" + e.toString());

                    if (sendTryCount >= MAX_RETRIES)
                    {
                        echoSocket.close();
                        discoverySocket.close();
                        error = new CustomException(8L, "Send UDP message Error");
                        return;
                    }

                    try
                    {
                        Thread.sleep(1200);
                    }
                    catch (Exception e2)
                    {

                    }
                    // Restarting tScan gives the scan a full timeout window again, so each failed
                    // send lengthens the total discovery time.
                    tScan = System.currentTimeMillis();
                }

                // Try to receive...
                try
                {
                    // Reads every reply that arrives within 200 ms of the previous one; only the
                    // receive timeout or another exception leaves this loop.
                    do
                    {
                        echoPacket = new DatagramPacket(echoBuffer, echoBuffer.length);
                        echoSocket.receive(echoPacket);

                        // Only the received length is converted, so leftovers from a longer
                        // earlier packet in echoBuffer are ignored.
                        s = ByteUtils.bytesToString(echoBuffer, echoPacket.getLength());
                        if (s.indexOf(TAG_CE) != -1)
                        {
                            if (s.indexOf(TAG_MAC) != -1)
                            {
                                // The sender's address is recorded, not the payload; the slash
                                // that InetAddress.toString puts before the literal address is
                                // removed.
                                s = echoPacket.getAddress().toString().replace("/", "");

                                boolean found = false;

                                // A printer answers every probe in the scan, so each reply is
                                // checked linearly against the addresses already stored.
                                for (int i = 0; i < foundCount; i++)
                                {
                                    if (s.compareTo(addr[i]) == 0)
                                    {
                                        found = true;
                                        break;
                                    }
                                }

                                if (!found && foundCount < addr.length)
                                {
                                    addr[foundCount++] = s;
                                }
                            }
                        }
                    }
                    while (true);
                }
                catch (Exception e)
                {
                    // Timeout
                    try
                    {
                        // Short pause before the next probe; continue goes back to the timeout
                        // check.
                        Thread.sleep(100);
                    }
                    catch (Exception e2)
                    {

                    }
                    continue;
                }
            }

            echoSocket.close();
            discoverySocket.close();

            // Copies the filled prefix into an exact-size array; no replies leaves the result null
            // rather than an empty array.
            if (foundCount == 0)
            {
                discoveredAddresses = null;
            }
            else
            {
                discoveredAddresses = new String[foundCount];
                for (int i = 0; i < foundCount; i++)
                {
                    discoveredAddresses[i] = addr[i];
                }
            }
		}
		
	    @Override
		public void run()
	    {
			try
			{
                scanNetwork();
			}
			catch (CustomException ce)
			{
				error = ce;
			}
	    }
	}
	
	/**
	 * 
	 * Discover printers in local network by using UDP
	 * 
	 * @param timeoutMs
	 * @param context
	 * @return the Array of String that contains IP Addresses
	 * @throws CustomException
	 */
	public static String[] discoverPrinters(int timeoutMs, Context context) throws CustomException
	{
		// Clearing the shared result first means a failed or empty scan returns null instead of an
		// earlier scan's addresses.
		discoveredAddresses = null;
		discoveryTimeout = timeoutMs;
		DiscoveryThread search = new DiscoveryThread();
		search.start();
		boolean interrupted = false;
		// An interrupted join keeps waiting for the scan to end, then restores the interrupt flag;
		// the error and result fields are read right after.
		while (search.isAlive())
		{
			try
			{
				search.join();
			}
			catch (InterruptedException e)
			{
				interrupted = true;
			}
		}
		if (interrupted)
		{
			Thread.currentThread().interrupt();
		}
		
		// An error recorded by the thread becomes this method's exception; otherwise the published
		// array, or null when nothing replied, is returned.
		CustomException ce = search.getError();
		if (ce != null)
		{
			throw ce;
		}
		return discoveredAddresses;
	}
	
	/**
	 * Both background threads start here and sleep until connect supplies a socket and sets state
	 * to 1.
	 */
	public EthernetConnection()
	{
		super();
		connected = false;
		startThreads();
	}

	private void startThreads()
	{
	    // Copies whatever the socket has available into receiveBuffer, which read and the ID
	    // queries consume. The thread ends when state becomes 2 or when readerThread no longer
	    // refers to it, as after disconnect nulls the field or startThreads replaces it.
	    readerThread = new Thread(new Runnable()
	    {
	       @Override
	       public void run()
	       {
	        	final byte[] tmpBuffer = new byte[1024];
	        	int nBytes = 0;
	        	int i;
	        	Boolean firstRead = true;
	        	
	            // state: 0 = idle, 1 = connected, 2 = closed
	            while (state != 2 && readerThread == Thread.currentThread())
	            {
	                try
	                {
	                    if (state == 0)
	                    {
	                        Thread.sleep(50);
	                        continue;
	                    }

		    		// This check comes after the idle test, so a pass never reaches the stream
		    		// when state is 1 but no socket exists yet, or when a close happens during the
		    		// pass.
		    		if ((socket == null) || (state == 2))
		    		{
                        Thread.sleep(50);
	                    continue;
		    		}
	                }
	                catch (Exception e)
	                {
	                	continue;
	                }

	                // readTimeout is applied once, on the first pass that finds a socket; a
	                // failure to set it is ignored.
	                if (firstRead)
	                {
	                	try
	                	{
		                	socket.setSoTimeout(readTimeout);
	                	}
	                	catch (Exception e)
	                	{

	                	}
	                	firstRead = false;
	                }

	                // Read...
	            	try
	            	{
	            		nBytes = 0;

                        // available() gates the read, so read does not block, and the loop checks
                        // state and thread ownership again on every pass.
                        if (inputStream.available() > 0)
                        {
                            nBytes = inputStream.read(tmpBuffer);
                        }
	            	}
	            	catch (Exception e)
	            	{
	            		// A read error counts as no data; the loop keeps running until state or
	            		// ownership changes.
	            		nBytes = 0;
	            	}
	            	
	            	if (nBytes > 0)
	            	{
	            		// receiveBuffer is locked while bytes are appended, so consumers never see
	            		// a partly added chunk.
	            		synchronized (receiveBuffer)
	            		{
                            for (i = 0; i < nBytes; i++)
                            {
                                receiveBuffer.add(tmpBuffer[i]);
                            }
	            		}
	            	}
	            }
	        }
	    });
	    
	    readerThread.start();

        // Resets lastActivityTime at the start of each cycle and then polls once a second. After
        // 20000 ms with no write, it writes alvCommand, and that write refreshes the time itself.
        // Example: with the last write at t=0, the first poll after t=20000 fires, about 21 s in.
        keepAliveThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                byte[] alvCommand = new byte[1];

                // select live bytes
                alvCommand[0] = 0x18;

                while (true)
                {
                    lastActivityTime = System.currentTimeMillis();

                    while (true)
                    {
                        // Same exit rule as the reader: closed state or a replaced thread.
                        if (state == 2 || keepAliveThread != Thread.currentThread())
                        {
                            return;
                        }

                        try
                        {
                            // While idle, the cycle restarts every 100 ms and resets the timer, so
                            // the 20 s count starts only once connected.
                            if ((state == 0) || (inputStream == null))
                            {
                                Thread.sleep(100);
                                break;
                            }
                        }
                        catch (Exception e)
                        {
                            break;
                        }

                        try
                        {
                            Thread.sleep(1000);
                        }
                        catch (Exception e)
                        {

                        }

                        if ((lastActivityTime + 20000) < System.currentTimeMillis())
                        {
                            try
                            {
                                // Write failures are ignored; the cycle restarts and tries again
                                // after another 20 s.
                                write(alvCommand);
                            }
                            catch (Exception e2)
                            {

                            }
                            break;
                        }
                    }
                }
            }
        });

        keepAliveThread.start();
	}

    /**
     *
     * Start the Connection
     *
     * @param ipAddress
     * @param port
     * @return The printer id
     * @throws CustomException
     */
	@Override
	public int connect(String ipAddress, int port) throws CustomException
	{
        Logger2.info("Start Connect...");

        try
        {
            // A disconnect has ended the old threads, so new ones are started before reconnecting.
            if (state == 2)
            {
                state = 0;
                startThreads();
            }

            // Reconnecting on the same instance first shuts down and drops the previous socket.
            if (socket != null)
            {
                if (socket.isConnected())
                {
                    socket.shutdownInput();
                    socket.shutdownOutput();
                    socket.close();
                }

                socket = null;
            }

            socket = new Socket();
            // Waits at most CONNECT_TIMEOUT_MS; a timeout or a refusal goes to the catch.
            socket.connect(new InetSocketAddress(ipAddress, port), CONNECT_TIMEOUT_MS);

            socket.setKeepAlive(true);
            socket.setTcpNoDelay(true);

            connected = true;

            outputStream = new DataOutputStream(socket.getOutputStream());
            inputStream = new DataInputStream(socket.getInputStream());

            connectionInfo = "IP:" + ipAddress + " PORT:" + port;
            // state becomes 1 only after both streams exist, so threads waiting in the idle state
            // never reach a missing stream.
            state = 1;

            // The id query is part of connect; if it throws, the catch closes the connection and
            // reports code 3.
            return getPrinterId();
        }
		catch (Exception e)
		{
            Logger2.error("ETHConnect Error " + e.getMessage());
	    	// disconnect leaves state at 2, so the next connect restarts the threads.
	    	disconnect();
	    	throw new CustomException(3L, "Connection Error");
		}
	}

    /**
     *
     * Read byte array from printer
     *
     * @param cmd The command to write into port
     * @param readSize The max response size
     * @return The response from printer
     * @throws CustomException
     */
    @Override
    public byte[] read(byte[] cmd, int readSize) throws CustomException
    {
        // Sizes outside 1..1024 are rejected with code 2 before anything is sent.
        if ((readSize < 1) || (readSize > 1024))
        {
            throw new CustomException(2L, "Invalid readSize. It must be between 1-1024");
        }

        byte[] tmp = new byte[readSize];
        int i;

        // Clearing first drops stale bytes, so only the reply to cmd is returned.
        clearBuffer();
        write(cmd);

        byte[] rx = readBytes(readSize);
        // readBytes collects from receiveBuffer. Nothing received yields null instead of an empty
        // array; otherwise the result is a copy of exactly the bytes received.
        int size = rx != null ? rx.length : 0;

        // Copy to small block
        if (size != 0)
        {
            tmp = new byte[size];
            for (i = 0; i< size; i++)
            {
                tmp[i] = rx[i];
            }
        }
        else
        {
            return null;
        }
        return tmp;
    }

    @Override
    public synchronized void write(byte[] cmd) throws CustomException
    {
        try
        {
            // The timestamp is set before the write, so even a failed attempt delays the next
            // keep-alive.
            lastActivityTime = System.currentTimeMillis();
            outputStream.write(cmd);
            outputStream.flush();
        }
        catch(Exception e)
        {
            // Any failure, including an outputStream left null by disconnect, becomes code 4.
            throw new CustomException(4L);
        }
   }

    @Override
    public void clearBuffer() throws CustomException
    {
        super.clearBuffer();
    }

	@Override
	public void disconnect() throws CustomException
	{
        // Setting state first makes both thread loops exit, and interrupt cuts their sleeps short.
        state = 2;

        try
        {
            readerThread.interrupt();
            // Nulling the fields also fails the threads' identity checks. When disconnect runs
            // twice, interrupt on a null field throws and the catch skips the rest of this block,
            // so connected is cleared again below.
            readerThread = null;
            keepAliveThread.interrupt();
            keepAliveThread = null;

            connected = false;
        }
        catch (Exception e)
        {

        }

        try
        {
            connected = false;
            if (socket != null)
            {
                try
                {
                    socket.close();
                }
                catch (Exception e)
                {

                }
                socket = null;
                inputStream = null;
                outputStream = null;
            }
            Logger2.info("Connection closed");

        }
        catch (Exception e)
        {
            Logger2.info("Connection closed ERROR");
        }
        finally
        {
            // The finally block clears the socket and streams even when closing or logging threw.
            socket = null;
            inputStream = null;
            outputStream = null;
        }
	}



    /**
     * Sends ID_EXT_CMD and expects exactly two reply bytes, high byte first; for example, 0x01
     * 0x2C gives 0x012C = 300. Any other reply size yields -1, and send or receive failures become
     * code 4.
     */
    private int readExtendedPrinterId() throws CustomException
    {
        int id = -1;

        final byte[] rx = new byte[1024];

        if (socket == null || !socket.isConnected())
        {
            throw new CustomException(3L);
        }

        clearBuffer();
        // getPrinterId calls this while it already holds ioLock; Java monitors are reentrant, so
        // this does not block.
        synchronized (ioLock)
        {
            int size = -1;

            try
            {
                write(ByteUtils.toBytes(PrinterCommands.ID_EXT_CMD));
                size = receive(rx);
            }
            catch (Exception e)
            {
                Logger2.error("getPrinterIdFF Error " + e.getMessage());
                throw new CustomException(4L);
            }

            if (size == 2)
            {
                id = (ByteUtils.toUnsigned(rx[1]) | (ByteUtils.toUnsigned(rx[0]) << 8));
            }
        }

        return id;
    }

    /**
     * Get Connection Type
     *
     * @return The Connection Type
     */
	@Override
	public int getType()
	{
		// Type code 1; SerialConnection returns 3.
		return 1;
	}

	/**
     *
     * Get the Printer Id from Device
     *
     * @return The printer id
     * @throws CustomException
     */
    @Override
    public int getPrinterId() throws CustomException
    {
        int id = -1;

        final byte[] rx = new byte[1024];

        // Requires a connected socket; otherwise the method fails with code 3 before sending.
        if (socket == null || !socket.isConnected())
        {
            throw new CustomException(3L);
        }

        clearBuffer();
        synchronized (ioLock)
        {
            int size = -1;

            try
            {
                write(ByteUtils.toBytes(PrinterCommands.ID_PREFIX));
                write(ByteUtils.toBytes(PrinterCommands.ID_SUFFIX));
                size = receive(rx);
            }
            catch (Exception e)
            {
                Logger2.error("getPrinterId Error " + e.getMessage());
                throw new CustomException(4L);
            }

            // A one-byte reply is the id, and 0xff switches to the two-byte extended id; any other
            // reply length leaves -1.
            if (size == 1)
            {
                id = ByteUtils.toUnsigned(rx[0]);

                // Map 0xff to extended id
                if (id == 0xff)
                {
                    id = readExtendedPrinterId();
                }
            }
        }
        return id;
    }

    /**
     * Accepts either a one-byte id or a two-byte id with the high byte first; for example, 0x00
     * 0x05 gives 5. Any other reply length returns -1.
     */
    @Override
    public int getPrinterIdShort() throws CustomException
    {
        int id = -1;

        final byte[] rx = new byte[1024];

        if (socket == null || !socket.isConnected())
        {
            throw new CustomException(3L);
        }

        clearBuffer();

        synchronized (ioLock)
        {
            int size = -1;

            try
            {
                write(ByteUtils.toBytes(PrinterCommands.ID_PREFIX));
                write(ByteUtils.toBytes(PrinterCommands.ID_SHORT_CMD));
                size = receive(rx);
            }
            catch (Exception e)
            {
                Logger2.error("getPrinterId Error " + e.getMessage());
                throw new CustomException(4L);
            }

            if (size == 1)
            {
                id = ByteUtils.toUnsigned(rx[0]);
            }
            else if (size == 2)
            {
                id = (ByteUtils.toUnsigned(rx[1]) | (ByteUtils.toUnsigned(rx[0]) << 8));
            }
        }
        return id;
    }

    @Override
	protected void finalize() throws Throwable
	{
        // Stops the threads and closes the socket when the object is collected, if disconnect was
        // not called earlier.
        disconnect();
		super.finalize();
	}
}
