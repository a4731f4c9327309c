// Stand-in for the SHOUTcast radio station and remote host of the shipped tracks (see README).
package com.music.jassmanaksongs.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the SHOUTcast radio station, the remote host of the shipped remote track and live
 * stream. A small HTTP server on 127.0.0.1 serving:
 *   /audio/remote_song.wav  a one second tone (WAV, PCM 16-bit mono 8 kHz) made here
 *   /live                   an endless tone stream, paced in real time, while the client stays connected
 *   /7.html                 SHOUTcast status from this station's own live listeners
 *   /page.html              a plain text/html page
 * Run it with: java com.music.jassmanaksongs.stubs.Station [port] (default 8469).
 */
public class Station
{
    public static final int DEFAULT_PORT = 8469;

    private static final int SAMPLE_RATE = 8000;
    private static final int MAX_LISTENERS = 32;
    private static final int BITRATE = 128;
    private static final String SONG_TITLE = "Station Tone";

    private final int requestedPort;
    private ServerSocket serverSocket;
    private Thread acceptThread;
    private final Set<Socket> clients = Collections.synchronizedSet(new HashSet<Socket>());

    // Live listener counts, guarded by this
    private int currentListeners;
    private int peakListeners;
    private final Set<String> listenerAddresses = new HashSet<String>();

    public Station(int port)
    {
        requestedPort = port;
    }

    public static void main(String[] args) throws Exception
    {
        Station station = new Station(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        station.start();
        System.out.println("Station listening on http://127.0.0.1:" + station.getPort() + "/");
        station.acceptThread.join();
    }

    public synchronized void start() throws IOException
    {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort));

        final ServerSocket server = serverSocket;
        acceptThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                while (!server.isClosed())
                {
                    try
                    {
                        serve(server.accept());
                    }
                    catch (IOException e)
                    {
                        // Closed by stop()
                    }
                }
            }
        }, "Station");
        acceptThread.start();
    }

    public synchronized void stop()
    {
        try
        {
            if (serverSocket != null)
            {
                serverSocket.close();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        synchronized (clients)
        {
            for (Socket client : clients)
            {
                closeQuietly(client);
            }

            clients.clear();
        }
    }

    public int getPort()
    {
        return serverSocket.getLocalPort();
    }

    private void serve(final Socket client)
    {
        clients.add(client);

        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    handle(client);
                }
                catch (IOException e)
                {
                    // The client went away
                }
                finally
                {
                    clients.remove(client);
                    closeQuietly(client);
                }
            }
        }, "Station client");
        thread.setDaemon(true);
        thread.start();
    }

    private void handle(Socket client) throws IOException
    {
        client.setSoTimeout(10000);
        BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
        String requestLine = reader.readLine();

        if (requestLine == null)
        {
            return;
        }

        // Headers are not needed; read up to the blank line
        for (String line = reader.readLine(); line != null && line.length() > 0; line = reader.readLine())
        {
        }

        String[] parts = requestLine.split(" ");
        String method = parts[0];
        String path = parts.length > 1 ? parts[1] : "/";
        int query = path.indexOf('?');
        path = query >= 0 ? path.substring(0, query) : path;
        boolean head = "HEAD".equals(method);
        OutputStream out = client.getOutputStream();

        if ("/audio/remote_song.wav".equals(path))
        {
            respond(out, "200 OK", "audio/wav", makeWav(SAMPLE_RATE), head);
        }
        else if ("/7.html".equals(path))
        {
            respond(out, "200 OK", "text/html", ("<html><body>" + getStatus() + "</body></html>").getBytes(StandardCharsets.UTF_8), head);
        }
        else if ("/page.html".equals(path))
        {
            respond(out, "200 OK", "text/html", "<html><body><p>Station</p></body></html>".getBytes(StandardCharsets.UTF_8), head);
        }
        else if ("/live".equals(path))
        {
            streamLive(client, out, head);
        }
        else
        {
            respond(out, "404 Not Found", "text/plain", "Not found".getBytes(StandardCharsets.UTF_8), head);
        }
    }

    private void respond(OutputStream out, String status, String contentType, byte[] body, boolean head) throws IOException
    {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + contentType + "\r\nContent-Length: " + body.length
            + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));

        if (!head)
        {
            out.write(body);
        }

        out.flush();
    }

    // current listeners, status, peak, max, unique, bitrate, song title
    private synchronized String getStatus()
    {
        return currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + listenerAddresses.size() + "," + BITRATE + "," + SONG_TITLE;
    }

    private void streamLive(Socket client, OutputStream out, boolean head) throws IOException
    {
        byte[] headers = "HTTP/1.1 200 OK\r\nContent-Type: audio/wav\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

        if (head)
        {
            out.write(headers);
            out.flush();
            return;
        }

        // Counted before the client sees the answer, so a status asked for after it counts it
        synchronized (this)
        {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            listenerAddresses.add(client.getInetAddress().getHostAddress());
        }

        try
        {
            // A header with no set length, then a tenth of a second of tone at a time, in real
            // time (a tenth holds whole periods, so the tone runs on without a click)
            out.write(headers);
            out.write(wavHeader(Integer.MAX_VALUE - 36));
            byte[] chunk = tone(SAMPLE_RATE / 10);

            while (!client.isClosed())
            {
                out.write(chunk);
                out.flush();
                Thread.sleep(100);
            }
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        finally
        {
            synchronized (this)
            {
                currentListeners--;
            }
        }
    }

    private static byte[] makeWav(int samples)
    {
        byte[] header = wavHeader(samples * 2);
        byte[] data = tone(samples);
        byte[] wav = new byte[header.length + data.length];
        System.arraycopy(header, 0, wav, 0, header.length);
        System.arraycopy(data, 0, wav, header.length, data.length);
        return wav;
    }

    // RIFF/WAVE header for PCM 16-bit mono at SAMPLE_RATE
    private static byte[] wavHeader(int dataBytes)
    {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataBytes);
        header.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16);
        header.putShort((short)1).putShort((short)1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2);
        header.putShort((short)2).putShort((short)16);
        header.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataBytes);
        return header.array();
    }

    // A 440 Hz sine tone at half volume
    private static byte[] tone(int samples)
    {
        ByteBuffer data = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);

        for (int i = 0; i < samples; i++)
        {
            data.putShort((short)(16000 * Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE)));
        }

        return data.array();
    }

    private static void closeQuietly(Socket socket)
    {
        try
        {
            socket.close();
        }
        catch (IOException e)
        {
            // Already closed
        }
    }
}
