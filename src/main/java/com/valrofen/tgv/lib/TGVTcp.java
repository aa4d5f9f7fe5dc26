package com.valrofen.tgv.lib;

import android.content.Context;
import android.net.SSLCertificateSocketFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public final class TGVTcp {
    private native void initTcp();

    private final static String debugTag = "TGVTcp.java";

    private Context context;

    public TGVTcp(Context tcpcontext) {
        context = tcpcontext;
        initTcp();
    }

    /*
     * Connects to a TCP/IP server.
     *
     * @param server String, the name or the dotted decimal quad IP address of the server
     * @param port int, the port of the server
     * @return a Socket object if connection was successful, null otherwise
     */
    public Socket connect(String server, int port) {
        Socket tcpSocket;

        TGVLog.d(debugTag, "connect("+server+":"+port+")");
        try {
            tcpSocket = new Socket(server, port);
        } catch(UnknownHostException uhe) {
            TGVLog.d(debugTag, "UnknownHostException when connecting: "+uhe);
            tcpSocket = null;
        } catch(IOException ioe) {
            TGVLog.d(debugTag, "IOException when connecting: "+ioe);
            tcpSocket = null;
        } catch (SecurityException se) {
             TGVLog.d(debugTag, "SecurityException when connecting: "+se);
            tcpSocket = null;
        }
        return tcpSocket;
    }

    /*
     * Connects to a TLS/SSL TCP/IP server.
     *
     * @param server String, the name or the dotted decimal quad IP address of the server
     * @param port int, the port of the server
     * @return a Socket object if connection was successful, null otherwise
     */
    public Socket connectSsl(String server, int port) {
        Socket tcpSocket;

        TGVLog.d(debugTag, "connectSsl("+server+":"+port+")");
        boolean restricted = server.contains("examplevendor");
        try {
            if (restricted) {
                /* Connections to any host that contains "examplevendor" use
                 * client certificate authentication and a trust store
                 * loaded from files.
                 */

                // Load the client and CA files
                TGVFile clBksFile = new TGVFile(context);
                TGVFile caBksFile = new TGVFile(context);
                TGVLog.d(debugTag, "REG read bks files");
                ByteArrayInputStream clInputStream =
                    clBksFile.loadToByteArrayInputStream("client.bks");
                ByteArrayInputStream caInputStream =
                    caBksFile.loadToByteArrayInputStream("cafile.bks");
                if ((clInputStream.available()==0) || (caInputStream.available()==0)) {
                     TGVLog.d(debugTag, "REG empty bks file(s)");
                     tcpSocket = null;
                } else {
                    TGVLog.d(debugTag, "REG load keystore");
                    // Load into KeyStore
                    KeyStore keyStore = KeyStore.getInstance("bks");
                    keyStore.load(null, null); // irrelevant params but have to be used to 
                                                // initialize
                    keyStore.load(clInputStream, "KEYSTORE_PASSWORD".toCharArray());
                    if (keyStore.size() == 0) {
                        TGVLog.d(debugTag, "REG invalid keystore");
                        tcpSocket = null;
                    } else  {
                        // Feed into KeyManagerFactory
                        KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
                        kmf.init(keyStore, "KEYSTORE_PASSWORD".toCharArray());              
     
                        // Let's do trust next, so it must be done again.
                        TGVLog.d(debugTag, "REG load truststore");
                        KeyStore trustStore = KeyStore.getInstance("bks");
                        trustStore.load(null, null); // irrelevant params but have to be used to
                                                    // initialize
                        trustStore.load(caInputStream, "KEYSTORE_PASSWORD".toCharArray());
                        if (trustStore.size() == 0) {
                            TGVLog.d(debugTag, "REG invalid truststore");
                            tcpSocket = null;
                        } else {
                            // Feed into TrustmanagerFactory
                            TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
                            tmf.init(trustStore);
     
                            // Prep SSLContext
                            TGVLog.d(debugTag, "REG init context");
                            SSLContext context = SSLContext.getInstance("TLS");
                            context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
     
                            // Create the actual socket
                            TGVLog.d(debugTag, "REG create socket");
                            SSLSocket sslSocket =
                                (SSLSocket) context.getSocketFactory().createSocket(server, port);
                            sslSocket.startHandshake();
                            if (!HttpsURLConnection.getDefaultHostnameVerifier()
                                    .verify(server, sslSocket.getSession())) {
                                sslSocket.close();
                                throw new SSLPeerUnverifiedException("Host name mismatch: " + server);
                            }
                            tcpSocket = sslSocket;
                        }
                    }
                }
            } else {
                SocketFactory sslSocketFactory =
                    SSLCertificateSocketFactory.getDefault(0);
                tcpSocket = sslSocketFactory.createSocket(server, port);
            }
        } catch (KeyStoreException kse) {
            TGVLog.d(debugTag, "KeyStoreException when connecting SSL: "+kse);
            tcpSocket = null;
        } catch (KeyManagementException kme) {
            TGVLog.d(debugTag, "KeyManagementException when connecting SSL: "+kme);
            tcpSocket = null;
        } catch (NoSuchAlgorithmException nsae) {
            TGVLog.d(debugTag, "NoSuchAlgorithmException when connecting SSL: "+nsae);
            tcpSocket = null;
        } catch (CertificateException ce) {
            TGVLog.d(debugTag, "CertificateException when connecting SSL: "+ce);
            tcpSocket = null;
        } catch (UnrecoverableKeyException uke) {
            TGVLog.d(debugTag, "UnrecoverableKeyException when connecting SSL: "+uke);
            tcpSocket = null;
        } catch (IOException ioe) {
            TGVLog.d(debugTag, "IOException when connecting SSL: "+ioe);
            tcpSocket = null;
        }
        return tcpSocket;
    }

    /*
     * Disconnects a TCP/IP server.
     *
     * @param a Socket object
     */
    public void disconnect(Socket tcpSocket) {
        TGVLog.d(debugTag, "disconnect");
        try {
            tcpSocket.close();
        } catch(IOException ioe) {
            TGVLog.d(debugTag, "IOException when disconnecting: "+ioe);
        }
    }

    /*
     * Reads from a TCP/IP server.
     *
     * @param a Socket object
     * @param rxBuffer byte[], the buffer to receive the data stream
     * @param rxLength int, not used; up to the buffer size is read
     *
     * @return int, number of bytes read if successful
     */
    public int read(Socket tcpSocket, byte[] rxBuffer, int rxLength) {
        InputStream  is;
        int numBytesRead;

        try {
            is=tcpSocket.getInputStream();
            numBytesRead = is.read(rxBuffer);
            TGVLog.d(debugTag, "read "+numBytesRead+" bytes");
        } catch(IOException ioe) {
            TGVLog.d(debugTag, "IOException when reading: "+ioe);
            numBytesRead = 0;
        }
        return numBytesRead;
    }

    /*
     * Writes to a TCP/IP server.
     *
     * @param a Socket object
     * @param txBuffer byte[], the buffer to send; it is written whole
     * @param txLength int, the number of bytes reported as written
     *
     * @return int, number of bytes written if successful
     */
    public int write(Socket tcpSocket, byte[] txBuffer, int txLength) {
        OutputStream  os;
        int numBytesWritten;

        try {
            os=tcpSocket.getOutputStream();
            os.write(txBuffer);
            TGVLog.d(debugTag, "wrote "+txLength+"bytes");
            numBytesWritten = txLength;
        } catch(IOException ioe) {
            TGVLog.d(debugTag, "IOException when writing: "+ioe);
            numBytesWritten = 0;
        }
        return numBytesWritten;
    }
}
