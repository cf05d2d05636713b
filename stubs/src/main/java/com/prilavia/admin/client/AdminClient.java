// Stand-in for the maker's runtime (admin link): the client end of an XVM's line-based admin port.
package com.prilavia.admin.client;

import com.prilavia.client.EClientOpTimeoutException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A connection to an XVM's admin port on loopback.
 * <p>
 * Requests are lines "&lt;id&gt; &lt;command&gt;"; replies are lines "R &lt;id&gt; OK &lt;text&gt;"
 * or "R &lt;id&gt; ERR &lt;text&gt;"; the server may also push event lines "E &lt;kind&gt; &lt;payload&gt;".
 * Command, reply text and payload are escaped (see {@link #escape}) so each stays on one line.
 */
public final class AdminClient
{
    /**
     * Receives the events the server pushes and the end of the connection.
     */
    public interface Listener
    {
        void onEvent(char kind, String payload);

        void onClose();
    }

    private final Socket socket;
    private final BufferedReader in;
    private final Writer out;
    private final Listener listener;
    private final AtomicLong nextId = new AtomicLong();
    private final Map<Long, CompletableFuture<String>> pending = new ConcurrentHashMap<Long, CompletableFuture<String>>();
    private volatile boolean closed;

    /**
     * Connects to the admin port on loopback and starts reading.
     *
     * @param listener receives pushed events; may be null.
     */
    public AdminClient(int port, Listener listener) throws IOException
    {
        this.socket = new Socket(InetAddress.getLoopbackAddress(), port);
        this.in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        this.listener = listener;
        final Thread reader = new Thread(this::read, "AdminClient-" + port);
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Sends a server command; if sync, waits for its reply without a time limit.
     */
    public void sendServerCommand(String command, boolean sync) throws Exception
    {
        sendServerCommand(command, sync, -1);
    }

    /**
     * Sends a server command.
     *
     * @param sync      whether to wait for the reply; if not, null is returned at once.
     * @param timeoutMs how long to wait for the reply, -1 for no limit.
     * @return the reply text.
     * @throws EClientOpTimeoutException when no reply came in time.
     * @throws Exception                 with the server's error text when the command failed.
     */
    public String sendServerCommand(String command, boolean sync, int timeoutMs) throws Exception
    {
        if (closed) {
            throw new Exception("connection to xvm is closed");
        }
        final long id = nextId.incrementAndGet();
        final CompletableFuture<String> reply = new CompletableFuture<String>();
        if (sync) {
            pending.put(id, reply);
        }
        try {
            synchronized (out) {
                out.write(id + " " + escape(command) + "\n");
                out.flush();
            }
        }
        catch (IOException e) {
            pending.remove(id);
            throw new Exception("connection to xvm is closed [" + e.getMessage() + "]");
        }
        if (!sync) {
            return null;
        }
        try {
            return timeoutMs < 0 ? reply.get() : reply.get(timeoutMs, TimeUnit.MILLISECONDS);
        }
        catch (TimeoutException e) {
            throw new EClientOpTimeoutException("no reply to '" + command + "' within " + timeoutMs + " ms");
        }
        catch (ExecutionException e) {
            throw (Exception)e.getCause();
        }
        finally {
            pending.remove(id);
        }
    }

    /**
     * Sends a command to an app and waits for its reply.
     *
     * @return the command's return value as text, empty when it returned nothing.
     */
    public String sendAppCommand(String app, String command) throws Exception
    {
        return sendServerCommand("app_cmd " + app + " " + command, true, -1);
    }

    public void close()
    {
        try {
            socket.close();
        }
        catch (IOException e) {
            // closing anyway
        }
    }

    private void read()
    {
        try {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.startsWith("R ")) {
                    final String[] parts = line.split(" ", 4);
                    final CompletableFuture<String> reply = pending.remove(Long.parseLong(parts[1]));
                    if (reply != null) {
                        final String text = unescape(parts.length > 3 ? parts[3] : "");
                        if (parts[2].equals("OK")) {
                            reply.complete(text);
                        }
                        else {
                            reply.completeExceptionally(new Exception(text));
                        }
                    }
                }
                else if (line.startsWith("E ") && line.length() > 2 && listener != null) {
                    listener.onEvent(line.charAt(2), line.length() > 4 ? unescape(line.substring(4)) : "");
                }
            }
        }
        catch (IOException e) {
            // the link dropped
        }
        finally {
            closed = true;
            close();
            for (CompletableFuture<String> reply : pending.values()) {
                reply.completeExceptionally(new Exception("connection to xvm is closed"));
            }
            if (listener != null) {
                listener.onClose();
            }
        }
    }

    /**
     * Escapes backslashes, newlines and carriage returns so that text fits on one line.
     */
    public static String escape(String text)
    {
        return text.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
    }

    public static String unescape(String text)
    {
        final StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                final char next = text.charAt(++i);
                sb.append(next == 'n' ? '\n' : next == 'r' ? '\r' : next);
            }
            else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
