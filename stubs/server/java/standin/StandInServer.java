/*
 * Stand-in for the app's server, which can't be had here: HTTPS on 127.0.0.2:443 (for
 * https://www.cn-server.example), the same over HTTP on 127.0.0.1:80 (for http://localhost, where
 * the tests' photo documents send their photos), and a WAMP router over TLS on 127.0.0.1:443 at
 * /ws (for wss://www.main-server.example/ws), realm "realm1". Both TLS ends use the key in
 * standin.p12, whose certificate the tests' JVM trusts (javax.net.ssl.trustStore, in surefire's
 * argLine). Its state comes from stubs/server/seed.json,
 * is held in memory and changed by the calls. Started by the tests and by the start.
 */
package standin;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import io.netty.handler.ssl.SslContextBuilder;
import ws.wamp.jawampa.WampRouter;
import ws.wamp.jawampa.WampRouterBuilder;
import ws.wamp.jawampa.WampRoles;
import ws.wamp.jawampa.transport.netty.SimpleWampWebsocketListener;

public final class StandInServer {
    /** stubs/server, found from the working directory (the project's root when Maven runs). */
    public static final File DOSSIER = new File(System.getProperty("standin.dir", "stubs/server"));

    private static StandInServer instance;

    public final Etat etat;
    public final Wamp wamp;
    public final Tchat tchat;
    private final HttpServer http;
    private final HttpsServer https;
    private final WampRouter router;
    private final SimpleWampWebsocketListener listener;

    private StandInServer() throws Exception {
        etat = new Etat(new File(DOSSIER, "seed.json"));
        router = new WampRouterBuilder().addRealm("realm1", new WampRoles[]{WampRoles.Broker, WampRoles.Dealer}, false).build();
        KeyManagerFactory kmf = cles();
        listener = new SimpleWampWebsocketListener(router, URI.create("wss://127.0.0.1:443/ws"), SslContextBuilder.forServer(kmf).build());
        listener.start();
        wamp = new Wamp(etat);
        tchat = new Tchat(etat, wamp);
        Http pages = new Http(etat, wamp);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        http.createContext("/", pages);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        https = HttpsServer.create(new InetSocketAddress("127.0.0.2", 443), 50);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", pages);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        wamp.connecte();
        tchat.enregistre(wamp.client);
    }

    private static KeyManagerFactory cles() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(DOSSIER, "standin.p12"))) {
            ks.load(in, "standin".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "standin".toCharArray());
        return kmf;
    }

    /** Starts the server once per class loader; later calls return it, with its state reset to the seed. */
    public static synchronized StandInServer demarre() {
        try {
            if (instance == null) {
                instance = new StandInServer();
            } else {
                instance.etat.reinit();
            }
            return instance;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server", e);
        }
    }
}
