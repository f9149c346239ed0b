/*
 * Stand-in for the app's server: its own WAMP client on the stand-in router, which publishes the
 * server's replies on the users' topics.
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ws.wamp.jawampa.WampClient;
import ws.wamp.jawampa.WampClientBuilder;
import ws.wamp.jawampa.transport.netty.NettyWampClientConnectorProvider;

public final class Wamp {
    final Etat etat;
    WampClient client;

    Wamp(Etat etat) {
        this.etat = etat;
    }

    void connecte() throws Exception {
        client = new WampClientBuilder()
                .withConnectorProvider(new NettyWampClientConnectorProvider())
                .withUri("wss://127.0.0.1:443/ws")
                .withRealm("realm1")
                .withInfiniteReconnects()
                .withReconnectInterval(1, TimeUnit.SECONDS)
                .build();
        final CountDownLatch ouvert = new CountDownLatch(1);
        client.statusChanged().subscribe(s -> {
            if (s instanceof WampClient.ConnectedState) {
                ouvert.countDown();
            }
        });
        client.open();
        if (!ouvert.await(20, TimeUnit.SECONDS)) {
            throw new IllegalStateException("the stand-in's WAMP client did not connect");
        }
    }

    /** Publishes one JSON argument on a topic (without waiting: it may run on the client's own thread). */
    public void publie(String topic, JsonNode arg) {
        ArrayNode args = Etat.JSON.createArrayNode();
        args.add(arg);
        client.publish(topic, args, null).subscribe(id -> { }, Throwable::printStackTrace);
    }
}
