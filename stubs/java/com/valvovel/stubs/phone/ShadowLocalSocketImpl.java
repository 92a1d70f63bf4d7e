package com.valvovel.stubs.phone;

import android.net.LocalSocketAddress;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stands in for the phone's abstract-namespace local sockets (android.net.LocalSocketImpl, whose
 * native socket calls fail under Robolectric with "socket not created"). A bound name becomes a
 * TCP server socket on 127.0.0.1; its port is written to a file named after the socket in the
 * directory given by -Dphone.sockets (default /tmp/phone-sockets), so a LocalSocket in another
 * JVM reaches it by name. Only stream sockets in the abstract namespace are carried.
 */
@Implements(className = "android.net.LocalSocketImpl", isInAndroidSdk = false)
public class ShadowLocalSocketImpl {
    private Socket socket;
    private ServerSocket server;
    private File entry;

    private static File entry(LocalSocketAddress address) throws IOException {
        if (address.getNamespace() != LocalSocketAddress.Namespace.ABSTRACT) {
            throw new IOException("only abstract local sockets are carried: " + address.getName());
        }
        File dir = new File(System.getProperty("phone.sockets", "/tmp/phone-sockets"));
        return new File(dir, URLEncoder.encode(address.getName(), "UTF-8"));
    }

    private static int port(File entry) throws IOException {
        try {
            return Integer.parseInt(new String(Files.readAllBytes(entry.toPath()), StandardCharsets.US_ASCII).trim());
        } catch (IOException | NumberFormatException e) {
            throw new IOException("Connection refused", e);
        }
    }

    private static boolean answers(File entry) {
        try (Socket probe = new Socket(InetAddress.getLoopbackAddress(), port(entry))) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The type is ignored, so every socket acts as a stream socket, unlike the phone, which
     * creates the requested type.
     */
    @Implementation
    protected void create(int sockType) {}

    @Implementation
    protected void connect(LocalSocketAddress address, int timeout) throws IOException {
        socket = new Socket(InetAddress.getLoopbackAddress(), port(entry(address)));
    }

    @Implementation
    protected void bind(LocalSocketAddress address) throws IOException {
        File file = entry(address);
        // A name whose owner still answers is taken; an entry left by an ended process is not.
        if (file.exists() && answers(file)) throw new IOException("Address already in use: " + address.getName());
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        file.getParentFile().mkdirs();
        File temp = new File(file.getParentFile(), file.getName() + ".tmp");
        Files.write(temp.toPath(), String.valueOf(server.getLocalPort()).getBytes(StandardCharsets.US_ASCII));
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        entry = file;
    }

    /**
     * The backlog is ignored and stays at the 50 fixed in bind, unlike the phone, which passes it
     * to listen.
     */
    @Implementation
    protected void listen(int backlog) {}

    @Implementation
    protected void accept(@ClassName("android.net.LocalSocketImpl") Object accepted) throws IOException {
        if (server == null) throw new IOException("socket not bound");
        ShadowLocalSocketImpl shadow = Shadow.extract(accepted);
        shadow.socket = server.accept();
    }

    private Socket socket() throws IOException {
        if (socket == null) throw new IOException("socket not connected");
        return socket;
    }

    @Implementation
    protected InputStream getInputStream() throws IOException { return socket().getInputStream(); }

    @Implementation
    protected OutputStream getOutputStream() throws IOException { return socket().getOutputStream(); }

    @Implementation
    protected int available() throws IOException { return socket().getInputStream().available(); }

    @Implementation
    protected void shutdownInput() throws IOException { socket().shutdownInput(); }

    @Implementation
    protected void shutdownOutput() throws IOException { socket().shutdownOutput(); }

    @Implementation
    protected void close() throws IOException {
        if (socket != null) socket.close();
        if (server != null) {
            // The entry goes with the server, unless another server has taken the name since.
            if (entry != null && entry.exists() && port(entry) == server.getLocalPort()) entry.delete();
            server.close();
        }
    }
}
