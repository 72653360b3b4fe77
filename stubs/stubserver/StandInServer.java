package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in of the event platform (the app's server, which cannot be had): a small HTTP/1.1 and
 * WebSocket server on 127.0.0.1, on a free port, that runs in the same process as the app (tests
 * and the start). The platform's data and rules are in EventPlatform, loaded from the data file
 * stubs/stubserver/event-data.json. Point the app at it with the system property
 * "welretor.server.url" set to {@link #getUrl()}.
 */
public class StandInServer {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String DATA_FILE = "stubs/stubserver/event-data.json";
    private static final String WEB_SOCKET_MAGIC = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    private final EventPlatform mPlatform;
    private final ServerSocket mServerSocket;
    private final Set<Socket> mSockets = Collections.newSetFromMap(new ConcurrentHashMap<Socket, Boolean>());
    private volatile boolean mRunning = true;

    private StandInServer(EventPlatform platform) throws IOException {
        mPlatform = platform;
        mServerSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        mPlatform.setBaseUrl(getUrl());
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                accept();
            }
        }, "stand-in-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * Starts a server with the data of the data file: the path in the system property
     * "welretor.stub.data", else stubs/stubserver/event-data.json under the working directory.
     */
    public static StandInServer start() throws IOException {
        File file = new File(System.getProperty("welretor.stub.data", DATA_FILE));
        Reader reader = new InputStreamReader(new java.io.FileInputStream(file), UTF8);
        try {
            return new StandInServer(new EventPlatform(reader));
        } finally {
            reader.close();
        }
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mServerSocket.getLocalPort();
    }

    /**
     * The platform's data, for a test to read what the app stored.
     */
    public EventPlatform getPlatform() {
        return mPlatform;
    }

    public void stop() {
        mRunning = false;
        try {
            mServerSocket.close();
        } catch (IOException ignored) {
        }
        for (Socket socket : mSockets) {
            closeQuietly(socket);
        }
    }

    private void accept() {
        while (mRunning) {
            try {
                final Socket socket = mServerSocket.accept();
                mSockets.add(socket);
                Thread worker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                }, "stand-in-connection");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * Answers requests on one connection until it closes; an upgrade turns it into a web socket.
     */
    private void serve(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            while (mRunning) {
                EventPlatform.Request request = readRequest(in);
                if (request == null) {
                    break;
                }
                if ("websocket".equalsIgnoreCase(request.header("upgrade"))) {
                    serveWebSocket(request, in, out);
                    break;
                }
                EventPlatform.Response response;
                try {
                    response = mPlatform.handle(request);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    response = EventPlatform.Response.error(500, "The server failed: " + e, 500);
                }
                writeResponse(out, response);
                if ("close".equalsIgnoreCase(request.header("connection"))) {
                    break;
                }
            }
        } catch (IOException ignored) {
            // the client went away
        } finally {
            mSockets.remove(socket);
            closeQuietly(socket);
        }
    }

    private static EventPlatform.Request readRequest(InputStream in) throws IOException {
        String requestLine = readLine(in);
        while (requestLine != null && requestLine.isEmpty()) {
            requestLine = readLine(in);
        }
        if (requestLine == null) {
            return null;
        }
        String[] parts = requestLine.split(" ");
        if (parts.length < 2) {
            return null;
        }
        Map<String, String> headers = new LinkedHashMap<>();
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
            }
        }
        byte[] body;
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int size;
            while ((size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0) {
                bytes.write(readFully(in, size));
                readLine(in);
            }
            readLine(in);
            body = bytes.toByteArray();
        } else {
            String length = headers.get("content-length");
            body = readFully(in, length != null ? Integer.parseInt(length) : 0);
        }
        String target = parts[1];
        int question = target.indexOf('?');
        String path = question >= 0 ? target.substring(0, question) : target;
        Map<String, String> query = new LinkedHashMap<>();
        if (question >= 0) {
            for (String pair : target.substring(question + 1).split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int equals = pair.indexOf('=');
                String name = equals >= 0 ? pair.substring(0, equals) : pair;
                String value = equals >= 0 ? pair.substring(equals + 1) : "";
                query.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return new EventPlatform.Request(parts[0].toUpperCase(Locale.US), path, query, headers, body);
    }

    private static void writeResponse(OutputStream out, EventPlatform.Response response) throws IOException {
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(response.status).append(' ').append(reason(response.status)).append("\r\n");
        head.append("Content-Type: ").append(response.contentType).append("\r\n");
        head.append("Content-Length: ").append(response.body.length).append("\r\n");
        for (Map.Entry<String, String> header : response.headers.entrySet()) {
            head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        head.append("\r\n");
        out.write(head.toString().getBytes(UTF8));
        out.write(response.body);
        out.flush();
    }

    private static String reason(int status) {
        switch (status) {
            case 200:
                return "OK";
            case 302:
                return "Found";
            case 400:
                return "Bad Request";
            case 401:
                return "Unauthorized";
            case 403:
                return "Forbidden";
            case 404:
                return "Not Found";
            case 409:
                return "Conflict";
            default:
                return "Status";
        }
    }

    // The web socket (RFC 6455): text frames only, which is all the chat uses.

    private void serveWebSocket(EventPlatform.Request request, InputStream in, OutputStream out) throws IOException {
        if (!mPlatform.authenticateSocket(request)) {
            writeResponse(out, EventPlatform.Response.error(401, "The access token is missing or has expired.", 401));
            return;
        }
        String accept;
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            byte[] digest = sha1.digest((request.header("sec-websocket-key") + WEB_SOCKET_MAGIC).getBytes(UTF8));
            accept = java.util.Base64.getEncoder().encodeToString(digest);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(UTF8));
        out.flush();
        SocketSession session = new SocketSession(out);
        mPlatform.socketOpened(session);
        try {
            while (mRunning) {
                int first = in.read();
                int second = in.read();
                if (first < 0 || second < 0) {
                    break;
                }
                int opcode = first & 0x0F;
                long length = second & 0x7F;
                if (length == 126) {
                    length = ((in.read() & 0xFF) << 8) | (in.read() & 0xFF);
                } else if (length == 127) {
                    length = 0;
                    for (int i = 0; i < 8; i++) {
                        length = (length << 8) | (in.read() & 0xFF);
                    }
                }
                byte[] mask = (second & 0x80) != 0 ? readFully(in, 4) : null;
                byte[] payload = readFully(in, (int) length);
                if (mask != null) {
                    for (int i = 0; i < payload.length; i++) {
                        payload[i] ^= mask[i % 4];
                    }
                }
                if (opcode == 0x8) {
                    session.send(0x8, payload);
                    break;
                } else if (opcode == 0x9) {
                    session.send(0xA, payload);
                } else if (opcode == 0x1) {
                    mPlatform.socketMessage(session, new String(payload, UTF8));
                }
            }
        } finally {
            mPlatform.socketClosed(session);
        }
    }

    /**
     * One open web socket; the platform sends chat messages through it.
     */
    public static class SocketSession {
        private final OutputStream mOut;

        SocketSession(OutputStream out) {
            mOut = out;
        }

        public void sendText(String text) {
            try {
                send(0x1, text.getBytes(UTF8));
            } catch (IOException ignored) {
                // the socket closed; its reader ends the session
            }
        }

        synchronized void send(int opcode, byte[] payload) throws IOException {
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            frame.write(0x80 | opcode);
            if (payload.length < 126) {
                frame.write(payload.length);
            } else if (payload.length < 65536) {
                frame.write(126);
                frame.write(payload.length >> 8);
                frame.write(payload.length & 0xFF);
            } else {
                frame.write(127);
                for (int i = 7; i >= 0; i--) {
                    frame.write((int) ((long) payload.length >> (8 * i)) & 0xFF);
                }
            }
            frame.write(payload);
            mOut.write(frame.toByteArray());
            mOut.flush();
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        if (c == -1 && line.size() == 0) {
            return null;
        }
        return new String(line.toByteArray(), UTF8);
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        int read = 0;
        while (read < length) {
            int count = in.read(bytes, read, length - read);
            if (count < 0) {
                throw new EOFException();
            }
            read += count;
        }
        return bytes;
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
