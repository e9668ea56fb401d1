/*
 * Drives a printer through a device file path with the same request-reply pattern as
 * EthernetConnection. connect opens the path as an output stream and an input stream, sets state
 * to 1 and asks the printer for its id; any failure there closes everything and reports code 3.
 * read and the ID queries clear receiveBuffer, write a command and then take the reply the reader
 * thread collected. disconnect sets state to 2 and closes both streams, so a later connect sees
 * state 2 and starts fresh threads.
 */
package it.custom.printer.api.android.connection;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.logging.Logger2;
import it.custom.printer.api.android.utils.ByteUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

/**
 * Connection over a device file opened once for writing and once for reading. A background reader
 * copies incoming bytes into receiveBuffer. A keep-alive thread writes one byte after 20 s without
 * a write. Both threads end on disconnect; a later connect on the same instance starts new ones.
 */
public class SerialConnection extends PrinterConnection
{
    /**
     * Set by connect and cleared by disconnect; a null inputStream makes both background threads
     * wait.
     */
    File portFile = null;
    FileOutputStream outputStream = null;
    FileInputStream inputStream = null;
    /**
     * Serializes each ID query's write and receive. As an interned literal, it is the same object
     * as EthernetConnection's ioLock.
     */
    private String ioLock = "lock";
    final static ByteBuffer readBuffer = ByteBuffer.allocate(4096);


    /**
     * Both threads start here and wait until connect opens the streams and sets state to 1.
     */
    public SerialConnection()
    {
        super();
        connected = false;
        startThreads();
    }

    private void startThreads()
    {
        readerThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                final byte[] tmpBuffer = new byte[1024];
                int nBytes = 0;
                int i;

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

                        // Covers the gap between state becoming 1 and the streams being assigned,
                        // and also a close during the pass.
                        if ((inputStream == null) || (state == 2))
                        {
                            Thread.sleep(50);
                            continue;
                        }
                    }
                    catch (Exception e)
                    {
                        continue;
                    }

                    // Read...
                    try
                    {
                        nBytes = 0;

                        // available() gates the read, so the loop never blocks on the device and
                        // checks state on every pass.
                        if (inputStream.available() > 0)
                        {
                            nBytes = inputStream.read(tmpBuffer);
                        }
                    }
                    catch (Exception e)
                    {
                        nBytes = 0;
                    }

                    if (nBytes > 0)
                    {
                        // Appends under the receiveBuffer lock, so consumers never see a partly
                        // added chunk.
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
                    // The timer restarts every cycle. After a keep-alive write or an idle pause,
                    // the next 20000 ms count starts again; for example, the last write at t=0
                    // triggers a keep-alive on the first one-second poll after t=20000.
                    lastActivityTime = System.currentTimeMillis();

                    while (true)
                    {
                        if (state == 2 || keepAliveThread != Thread.currentThread())
                        {
                            return;
                        }

                        try
                        {
                            // While idle, the 100 ms restarts keep resetting the timer, so no
                            // keep-alive is sent before a connection.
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

    @Override
    public int connect(String devicePort) throws CustomException
    {
        try
        {
            // A disconnect has ended the old threads, so new ones are started before the device is
            // opened.
            if (state == 2)
            {
                state = 0;
                startThreads();
            }
            portFile = new File(devicePort);
            outputStream =  new FileOutputStream(portFile);
            // Both streams are opened on the same path; when the second open fails, disconnect in
            // the catch closes the first.
            inputStream = new FileInputStream(portFile);

            connectionInfo = "DEVPORT:" + devicePort;
            connected = true;
            // state becomes 1 after both streams are assigned, so threads coming out of the idle
            // state find them present.
            state = 1;

            // A failing id query also goes to the catch, which disconnects and reports code 3.
            return getPrinterId();
        }
        catch (Exception e)
        {
            Logger2.error("COMConnect Error " + e.getMessage());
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
        // Sizes outside 1..1024 are rejected with code 2 before anything is written.
        if ((readSize < 1) || (readSize > 1024))
        {
            throw new CustomException(2L, "Invalid readSize. It must be between 1-1024");
        }

        byte[] tmp = new byte[readSize];

        // Clearing before the write drops stale bytes, so only the reply to cmd is returned.
        clearBuffer();
        write(cmd);

        byte[] rx = readBytes(readSize);
        // No bytes gives null, not an empty array; otherwise the result is a copy sized to what
        // readBytes returned.
        int size = rx != null ? rx.length : 0;

        // Copy to small block
        if (size != 0)
        {
            tmp = new byte[size];
            for (int i = 0; i < size; i++)
            {
                tmp[i] = rx[i];
            }
            return tmp;
        }
        return null;
    }

    /**
     * Synchronized on this, so keep-alive bytes and command bytes never interleave within one
     * write. I/O errors, including a stream nulled by disconnect, reach the caller as code 4.
     */
    @Override
    public synchronized void write(byte[] cmd) throws CustomException
    {
        try
        {
            lastActivityTime = System.currentTimeMillis();
            outputStream.write(cmd);
            outputStream.flush();
        }
        catch(Exception e)
        {
            Logger2.error("write Error " + e.getMessage());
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
        state = 2;

        try
        {
            // On a second disconnect, interrupt on the null field throws and the catch skips this
            // block, so connected is cleared again below.
            readerThread.interrupt();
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
            portFile = null;

            connected = false;

            // Each stream closes in its own try, so a failing close on one still closes the other.
            if (outputStream != null)
            {
                try
                {
                    outputStream.close();
                }
                catch (Exception e)
                {

                }
                outputStream = null;
            }

            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (Exception e)
                {

                }
                inputStream = null;
            }
            Logger2.info("Connection closed");
        }
        catch (Exception e)
        {
            Logger2.info("Connection closed ERROR");
        }
        finally
        {
            portFile = null;
            inputStream = null;
            outputStream = null;
        }
    }


    /**
     * Sends ID_EXT_CMD and expects two bytes with the high byte first; for example, 0x01 0x2C
     * gives 300. Other reply sizes give -1, and I/O failures become code 4.
     */
    private int readExtendedPrinterId() throws CustomException
    {
        int id = -1;

        final byte[] rx = new byte[1024];


        // The precondition here is an open input stream and the connected flag, since there is no
        // socket to check.
        if (inputStream == null || !connected)
        {
            throw new CustomException(3L);
        }

        clearBuffer();

        // getPrinterId already holds ioLock when it calls this; Java monitors are reentrant, so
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

    @Override
    public int getType()
    {
        // Type code 3; EthernetConnection returns 1.
        return 3;
    }

    @Override
    public int getPrinterId() throws CustomException
    {
        int id = -1;
        final byte[] rx = new byte[1024];

        if (inputStream == null || !connected)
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

            // Only a one-byte reply is accepted; 0xff switches to the extended two-byte id, and
            // any other length leaves -1.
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

    @Override
    public int getPrinterIdShort() throws CustomException
    {
        int id = -1;
        final byte[] rx = new byte[1024];

        if (inputStream == null || !connected)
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

            // A one-byte reply or a two-byte reply with the high byte first; for example, 0x00
            // 0x05 gives 5. Any other length returns -1.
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
        // Stops the threads and closes the streams when the object is collected, if disconnect was
        // not called earlier.
        disconnect();
        super.finalize();
    }
}
