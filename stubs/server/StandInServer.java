/*
 * Stand-in for the servers the SDK calls, which can't be had here: the API host, the CDN (storage)
 * host, the analytics host, the IVR end-call host, the MSISDN-detection URL and the chat server.
 * One small HTTP server on 127.0.0.1 does their work on data it keeps and on a data folder it is
 * given; the app reaches it through its host settings. Plain JDK, and Guava for the bloom filter.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The stand-in server. One port on 127.0.0.1 speaks both http and https (the first byte of each
 * connection tells a TLS handshake from plain HTTP), so every host setting can name
 * "127.0.0.1:port" whatever scheme the code fixes.
 * <p>
 * Start: {@code java -cp target/classes:<guava jar> server.StandInServer <port> <data folder>
 * [keystore]}, or in-process {@code StandInServer.start(port, dataFolder)}. The TLS key and
 * certificate (for 127.0.0.1, localhost, the CDN host, the API host and the maps host) are made at the first start with the
 * JDK's keytool into the keystore file (default: stand-in-server.p12 in the temp folder); a client JVM trusts them through
 * {@code -Djavax.net.ssl.trustStore=<keystore> -Djavax.net.ssl.trustStorePassword=changeit}
 * ({@link #trustInThisJvm()} in-process).
 * <p>
 * Data folder: {@code configuration.json} (the configuration answered to the SDK),
 * {@code profiles/<name>.json} (company profiles), {@code wellknown/} (web assets),
 * {@code places.json} (places for reverse geocoding); what the server receives is written under
 * {@code received/}.
 * <p>
 * Endpoints are separate {@link Endpoint} classes, each registered by one line in
 * {@link #registerEndpoints()}.
 */
public final class StandInServer {
    public static final String KEYSTORE_PASSWORD = "changeit";
    /** The CDN host that WellknownManager fixes; the certificate names it too (see relay). */
    public static final String CDN_HOST = "cdn.appvendor.example";
    /** The SDK's default API host, which keeps its name in runs; the certificate names it too. */
    public static final String API_HOST = "api.service-host.example";
    /** The maps host that GoogleAddressResolver fixes; the certificate names it too (see relay). */
    public static final String MAPS_HOST = "maps.googleapis.com";

    private final File dataDir;
    private final File keystore;
    private final ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "stand-in-server");
        thread.setDaemon(true);
        return thread;
    });
    private final List<Call> calls = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, List<String>> kept = new HashMap<>();
    private HttpServer http;
    private HttpsServer https;
    private ServerSocket front;

    private StandInServer(File dataDir, File keystore) {
        this.dataDir = dataDir;
        this.keystore = keystore;
    }

    /** The endpoints, one line each: the endpoint and the paths it serves. */
    private void registerEndpoints() {
        register(new AnalyticsEndpoint(), "/collect", "/batch");
        register(new LogsUploadEndpoint(), "/logs.upload");
        register(new OptEndpoint(), "/phone.optin", "/phone.optout", "/phone.optstatus");
        register(new UserDataEndpoint(), UserDataEndpoint.PATH);
        register(new ConfigurationEndpoint(), ConfigurationEndpoint.PATH);
        register(new ChatEndpoint(), ChatEndpoint.PATH);
        register(new PhoneCheckEndpoint(), "/phone.check");
        register(new AddressBookEndpoint(), "/phone.address2");
        register(new CdnProfilesEndpoint(), "/phone.address3", "/phone.profile");
        register(new BloomEndpoint(), "/phone.bloom");
        register(new WellknownEndpoint(), "/wellknown/update", "/assets/");
        register(new PushEndpoint(), "/frontier-api/pushes/firebase/subscribe", "/phone.client");
        register(new GeocodeEndpoint(), "/maps/api/geocode/json");
        register(new SmsOtpEndpoint(), "/frontier-api/verifySMS/otp", "/frontier-api/verifySMS/confirmOtp");
        register(new IvrEndCallEndpoint(), "/integration/endCall");
        register(new MsisdnEndpoint(), MsisdnEndpoint.PATH);
        register(new DebugEndpoint(), "/phone.debug");
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: StandInServer <port> <data folder> [keystore]");
            System.exit(2);
        }
        File keystore = args.length > 2 ? new File(args[2]) : defaultKeystore();
        StandInServer server = start(Integer.parseInt(args[0]), new File(args[1]), keystore);
        System.out.println("Stand-in server on http(s)://127.0.0.1:" + server.getPort() + ", data "
                + server.dataDir.getAbsolutePath() + ", trust store " + keystore.getAbsolutePath()
                + " (password " + KEYSTORE_PASSWORD + ")");
        Thread.currentThread().join();
    }

    public static StandInServer start(int port, File dataDir) throws IOException {
        return start(port, dataDir, defaultKeystore());
    }

    /**
     * Starts on 127.0.0.1:port (0 picks a free port, see getPort) with the given data folder.
     */
    public static StandInServer start(int port, File dataDir, File keystore) throws IOException {
        StandInServer server = new StandInServer(dataDir, keystore);
        server.open(port);
        return server;
    }

    public int getPort() {
        return front.getLocalPort();
    }

    public File getDataDir() {
        return dataDir;
    }

    /**
     * Points this JVM's default trust at the server's certificate.
     */
    public void trustInThisJvm() {
        System.setProperty("javax.net.ssl.trustStore", keystore.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", KEYSTORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    public void stop() {
        try {
            front.close();
        } catch (IOException ignored) {
        }
        http.stop(0);
        https.stop(0);
        pool.shutdownNow();
    }

    /**
     * Every request received so far, in order.
     */
    public List<Call> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    /**
     * Keeps one entry of a kind ("analytics", "logs", ...) in memory and appends it as a line to
     * received/&lt;kind&gt;.log in the data folder.
     */
    public synchronized void keep(String kind, String entry) throws IOException {
        kept.computeIfAbsent(kind, k -> new ArrayList<>()).add(entry);
        File log = received(kind + ".log");
        Files.write(log.toPath(), (entry.replace("\n", "\\n") + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /**
     * The entries kept of a kind, oldest first.
     */
    public synchronized List<String> kept(String kind) {
        return new ArrayList<>(kept.getOrDefault(kind, Collections.<String>emptyList()));
    }

    /**
     * A file under received/ in the data folder, its folders made.
     */
    public File received(String name) {
        File file = new File(new File(dataDir, "received"), name);
        file.getParentFile().mkdirs();
        return file;
    }

    private void register(Endpoint endpoint, String... paths) {
        endpoint.server = this;
        for (String path : paths) {
            http.createContext(path, exchange -> dispatch(endpoint, exchange, false));
            https.createContext(path, exchange -> dispatch(endpoint, exchange, true));
        }
    }

    private void dispatch(Endpoint endpoint, HttpExchange exchange, boolean secure) throws IOException {
        Call call = new Call(exchange, secure);
        calls.add(call);
        try {
            if (endpoint == null) {
                call.json(404, error("no endpoint for " + call.path));
            } else {
                endpoint.serve(call);
            }
        } catch (Call.BadRequest e) {
            call.json(400, error(e.getMessage()));
        } catch (Exception e) {
            call.json(500, error(String.valueOf(e)));
        }
    }

    private static Map<String, Object> error(String message) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("status", "error");
        body.put("message", message);
        return body;
    }

    private void open(int port) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
        http.createContext("/", exchange -> dispatch(null, exchange, false));
        https.createContext("/", exchange -> dispatch(null, exchange, true));
        registerEndpoints();
        http.setExecutor(pool);
        https.setExecutor(pool);
        http.start();
        https.start();
        front = new ServerSocket(port, 50, loopback);
        pool.execute(this::acceptLoop);
    }

    private void acceptLoop() {
        while (!front.isClosed()) {
            try {
                Socket client = front.accept();
                pool.execute(() -> relay(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * Hands one connection to the https server when it opens with a TLS handshake record (0x16),
     * else to the http server, and copies bytes both ways until each side is done. A proxy's
     * CONNECT (a client reaching a host that the code fixes through https.proxyHost) is answered
     * first, and what then comes through the tunnel is served the same way.
     */
    private void relay(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            int first = in.read();
            if (first == 'C') {
                for (int ends = 0; ends < 4 && first >= 0; ) {
                    first = in.read();
                    ends = first == (ends % 2 == 0 ? '\r' : '\n') ? ends + 1 : 0;
                }
                c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                first = in.read();
            }
            if (first < 0) {
                return;
            }
            InetSocketAddress target = first == 0x16 ? https.getAddress() : http.getAddress();
            try (Socket back = new Socket(target.getAddress(), target.getPort())) {
                back.getOutputStream().write(first);
                Future<?> replies = pool.submit(() -> copy(back, c));
                copy(c, back);
                replies.get();
            }
        } catch (Exception ignored) {
            // the connection ended
        }
    }

    private static void copy(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException ignored) {
            // the other side closed
        }
    }

    private SSLContext tlsContext() throws IOException {
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            if (keystore.exists()) {
                try (InputStream in = new FileInputStream(keystore)) {
                    store.load(in, KEYSTORE_PASSWORD.toCharArray());
                }
            }
            // A keystore made before the certificate named the maps host is made again.
            X509Certificate cert = keystore.exists() ? (X509Certificate) store.getCertificate("stand-in") : null;
            if (cert == null || !String.valueOf(cert.getSubjectAlternativeNames()).contains(MAPS_HOST)) {
                File made = new File(keystore.getPath() + "." + ProcessHandle.current().pid());
                made.delete();
                makeKeystore(made);
                Files.move(made.toPath(), keystore.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                try (InputStream in = new FileInputStream(keystore)) {
                    store.load(in, KEYSTORE_PASSWORD.toCharArray());
                }
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, KEYSTORE_PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("TLS set-up failed", e);
        }
    }

    /**
     * Makes a key and a self-signed certificate for 127.0.0.1, localhost, the CDN host, the API
     * host and the maps host with the JDK's keytool.
     */
    private static void makeKeystore(File file) throws IOException, InterruptedException {
        file.getAbsoluteFile().getParentFile().mkdirs();
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
                "-ext", "SAN=ip:127.0.0.1,dns:localhost,dns:" + CDN_HOST + ",dns:" + API_HOST + ",dns:" + MAPS_HOST, "-storetype", "PKCS12",
                "-keystore", file.getPath(), "-storepass", KEYSTORE_PASSWORD, "-keypass", KEYSTORE_PASSWORD)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed to make " + file);
        }
    }

    private static File defaultKeystore() {
        return new File(System.getProperty("java.io.tmpdir"), "stand-in-server.p12");
    }
}
