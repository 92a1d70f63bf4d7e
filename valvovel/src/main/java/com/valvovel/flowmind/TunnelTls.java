/*
 * Wraps an already connected socket in TLS, runs the handshake, then checks the certificate name
 * again with a HostnameVerifier, closing the TLS socket before rethrowing on any failure.
 */
package com.valvovel.flowmind;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/** TLS establishment and certificate-name verification for the tunnel. */
final class TunnelTls {
    private TunnelTls() {}

    static SSLSocket secure(Socket transport, String peerHost, int peerPort) throws IOException {
        return secure(
                transport,
                peerHost,
                peerPort,
                (SSLSocketFactory) SSLSocketFactory.getDefault(),
                HttpsURLConnection.getDefaultHostnameVerifier());
    }

    static SSLSocket secure(
            Socket transport, String peerHost, int peerPort,
            SSLSocketFactory factory, HostnameVerifier verifier) throws IOException {
        // autoClose is true, so closing the TLS socket also closes the supplied transport.
        SSLSocket tls = (SSLSocket) factory.createSocket(transport, peerHost, peerPort, true);
        try {
            SSLParameters parameters = tls.getSSLParameters();
            // HTTPS endpoint identification makes the handshake itself fail on a name mismatch;
            // the verifier below adds a second check.
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            tls.setSSLParameters(parameters);
            tls.startHandshake();
            if (!verifier.verify(peerHost, tls.getSession())) {
                throw new SSLPeerUnverifiedException("通道证书与主机名不符：" + peerHost);
            }
            return tls;
        } catch (IOException | RuntimeException e) {
            closeQuietly(tls);
            throw e;
        }
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignore) {
        }
    }
}
