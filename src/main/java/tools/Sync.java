/*
 * Keeps one shared WAMP client in static fields; it listens on per-user topics for chat messages,
 * contact requests and their replies, closed conversations and two further topics, writes incoming
 * chat data to private app files and hands each event to a caller callback. connect_wamp must run
 * first, because it loads id_util from preferences, builds and opens the client, and calls the
 * WampConnected delegate once connected. The wamp_ecoute_* methods then subscribe, and the
 * wamp_recup_* and wamp_env_* methods call procedures or publish on that same client. A
 * subscription error goes through relance, which rebuilds the client once for each failed
 * instance. Separately, instance methods start AsyncTasks that POST a locally stored JSON file to
 * an HTTP service with Basic auth, then either store the reply or apply it to that file as a JSON
 * Patch.
 */
package tools;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.flipkart.zjsonpatch.JsonPatch;

import fr.syverio.amicare_s_pps.LaunchActivity;
import fr.syverio.amicare_s_pps.R;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscription;
import rx.functions.Action1;

import ws.wamp.jawampa.WampClient;
import ws.wamp.jawampa.WampClientBuilder;
import ws.wamp.jawampa.connection.IWampConnectorProvider;
import ws.wamp.jawampa.transport.netty.NettyWampClientConnectorProvider;

public class Sync {
    /**
     * Shared client for every WAMP call in this class. Null means no client exists, and only
     * connect_wamp, its error handler, relance and disconnect_wamp set it back to null. Apart from
     * connect_wamp and wamp_recup_list_conv, the methods dereference it without a null check, so a
     * successful connect_wamp has to come first.
     */
    public static WampClient wampclient = null;
    /**
     * Handle of the live chat-message subscription. Each wamp_ecoute_* method keeps its handle in
     * one of these six fields, so a second call can unsubscribe the old handle first instead of
     * receiving each event twice.
     */
    public static Subscription sub_ecoute_msg = null;
    public static Subscription sub_ecoute_rep_dem = null;
    public static Subscription sub_ecoute_nouv_dem = null;
    public static Subscription sub_ecoute_ferm_cnx = null;
    public static Subscription sub_ecoute_ret_braceletPat = null;
    public static Subscription sub_ecoute_ret_litPat = null;
    /**
     * Account id read from the preference key "id_compte" in connect_wamp. It is appended to every
     * listened topic name and sent in the list requests, so it stays 0 until connect_wamp has run.
     */
    public static int id_util = 0;
    /**
     * Context kept from the last connect_wamp call, so the reconnect paths can call connect_wamp
     * again without needing a caller's context.
     */
    public static Context cont = null;
    /**
     * Text form of the latest client state, written by the statusChanged listener on each
     * transition.
     */
    public static String statut;
    /**
     * Optional progress dialog. When it is non-null, the state listener dismisses and clears it on
     * the next state change, whether that change is a connection or not.
     */
    public static ProgressDialog cnx_diag = null;

    protected static final String TAG = "DEBUG_WAMP";

    /**
     * When a client already exists, it is reused and the delegate is called at once, even if that
     * client is still connecting. Otherwise a client is built for realm1 and the delegate is
     * called only when the state stream reports ConnectedState. The delegate runs on whatever
     * thread emits the state.
     */
    public static void connect_wamp(Context l_cont, final WampConnected delegate) {
        Log.i("TCHAT", "connect_wamp -- DEBUT");

        // id_util and cont are loaded on every call, including the reuse path, so later topic
        // names use the account id most recently stored in preferences.
        SharedPreferences prefs_cnx = l_cont.getSharedPreferences(Constants.PREFS_CNX, Context.MODE_PRIVATE);
        id_util = prefs_cnx.getInt("id_compte", 0);
        cont = l_cont;

        // This null check alone decides between building a new client and handing back the one
        // already held.
        if (wampclient == null) {
            Log.i(TAG, "CONNEXION");
            // Créer le client wamp
            try {
                IWampConnectorProvider connectorProvider = new NettyWampClientConnectorProvider();
                WampClientBuilder builder = new WampClientBuilder();
                // The builder allows 12 reconnect attempts at 5-second intervals, so the library
                // keeps retrying for about 12 × 5 = 60 seconds before it stops.
                builder.withConnectorProvider(connectorProvider)
                        .withUri(Constants.CHAT_URL)
                        .withRealm("realm1")
                        .withNrReconnects(12)
                        .withCloseOnErrors(true)
                        .withReconnectInterval(5, TimeUnit.SECONDS);
                // build() can throw when the settings are rejected. The catch at the end then
                // leaves wampclient null, so the next connect_wamp call tries to build again.
                wampclient = builder.build();

                // The listener is attached before open() is called at the end of the try block, so
                // it is in place when the connection attempts start.
                wampclient.statusChanged().subscribe(new Action1<WampClient.State>() {
                    @Override
                    public void call(WampClient.State t1) {
                        Log.i(TAG, "state = " + t1.toString());
                        statut = t1.toString();

                        // Every ConnectedState calls the same delegate, including those reached
                        // after an automatic reconnect. Callers should therefore expect
                        // WampConnected more than once per client.
                        if (t1 instanceof WampClient.ConnectedState) {
                            try {
                                // The pause blocks the thread that delivers state events for 1000
                                // ms before the delegate runs. An interrupt only prints the trace,
                                // and the code carries on.
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            if (cnx_diag != null) {
                                cnx_diag.dismiss();
                                cnx_diag = null;
                            }
                            // Called after the dialog is gone, so the delegate can show its own UI
                            // state without the progress dialog on top.
                            delegate.WampConnected();
                        }
                        else {
                            // Any other state, such as connecting or disconnected, also closes the
                            // dialog, so the dialog lasts only until the first transition after it
                            // is set.
                            if (cnx_diag != null) {
                                cnx_diag.dismiss();
                                cnx_diag = null;
                            }
                        }

                    }
                }, new Action1<Throwable>() {
                    // An error on the state stream closes and clears this client, then builds a
                    // fresh one with the saved context and the same delegate. The delegate fires
                    // again once the new client connects.
                    @Override
                    public void call(Throwable t1) {
                        t1.printStackTrace();
                        wampclient.close();
                        wampclient = null;
                        // The recursion only builds and opens a new client and returns. Any later
                        // failure of that client repeats the cycle through its own handler.
                        connect_wamp(cont, delegate);
                    }
                });

                // Start connecting
                wampclient.open();

            } catch (Exception e) {
                // Failures while building or opening are only printed, and wampclient may still be
                // null afterwards.
                e.printStackTrace();
            }
        }
        else {
            // Reuse path: the delegate is called synchronously on the caller's thread.
            delegate.WampConnected();
        }
    }

    /**
     * After a transport error every subscription of the failed client is told: only the first
     * rebuilds the shared client, the others find it already replaced and leave the new one.
     */
    private static void relance(WampClient client, WampConnected delegate_cnx) {
        // The identity check makes the rebuild happen once per failed client, even when several
        // subscriptions on that client report errors.
        if (wampclient == client) {
            wampclient.close();
            wampclient = null;
            // connect_wamp builds the new client and calls delegate_cnx once it connects. The
            // listener subscriptions are not recreated here, so the delegate is where they must be
            // set up again.
            connect_wamp(cont, delegate_cnx);
        }
    }

    /**
     * Closes and forgets the shared client. The six subscription handle fields keep their values;
     * wamp_unsub, wamp_unsub_dem or a later wamp_ecoute_* call clears them. When no client exists,
     * nothing happens.
     */
    public static void disconnect_wamp() {
        Log.i("TCHAT", "disconnect_wamp -- DEBUT");
        if (wampclient != null) {
            wampclient.close();
            wampclient = null;
        }
    }

    /**
     * Cancels only the chat-message subscription and leaves the other five handles as they are. A
     * second call finds the field null and does nothing.
     */
    public static void wamp_unsub() {
        Log.i("TCHAT", "wamp_unsub -- Sync -- DEBUT");

        if (sub_ecoute_msg != null) {
            sub_ecoute_msg.unsubscribe();
            sub_ecoute_msg = null;
        }
    }

    /**
     * Cancels only the new-contact-request subscription. When the field is already null, the call
     * does nothing.
     */
    public static void wamp_unsub_dem() {
        Log.i("TCHAT", "wamp_unsub_dem -- Sync -- DEBUT");

        if (sub_ecoute_nouv_dem != null) {
            sub_ecoute_nouv_dem.unsubscribe();
            sub_ecoute_nouv_dem = null;
        }
    }

    /**
     * Receives each incoming chat message after it has been reformatted into sda_* keys and
     * appended to its conversation file.
     */
    public interface WampEcouteMsg {
        void WampEcouteMsg(JSONObject nv_msg);
    }

    /**
     * For each event on the current user's chat topic, the server field names are mapped to the
     * sda_* keys used by the local message files. The record is appended to that conversation's
     * file, sda_pseudo is added, and the record is passed to the delegate. wampclient must be
     * non-null, because makeSubscription is called on it directly.
     */
    public static void wamp_ecoute_msg(final WampEcouteMsg delegate, final WampConnected delegate_cnx, final Context context) {
        Log.i("TCHAT", "wamp_ecoute_msg -- Sync -- DEBUT");

        // Dropping the previous subscription first keeps one handler per topic. Without it, a
        // repeated call would append each message twice and notify twice.
        if (sub_ecoute_msg != null) {
            sub_ecoute_msg.unsubscribe();
            sub_ecoute_msg = null;
        }
        // The client is captured here so the error handler passes relance the client this
        // subscription belongs to, not whatever wampclient holds when the error arrives.
        final WampClient client = wampclient;
        // The topic name ends with id_util, so account 42 listens on the topic ending user_42.
        // While id_util is still 0, it listens on the one ending user_0.
        sub_ecoute_msg = wampclient.makeSubscription("fr.amicare.tchat.user_" + id_util, JsonNode.class)
                .subscribe(new Action1<JsonNode>() {
                               @Override
                               public void call(JsonNode s) {
                                   Log.i(TAG, "NOUVEAU MESSAGE");
                                   try {
                                       // The Jackson node is converted to org.json through its
                                       // JSON text. A missing key in the getters below throws
                                       // JSONException, which skips both the file write and the
                                       // delegate for that message.
                                       JSONObject nv_msg = new JSONObject(s.toString());
                                       JSONObject nv_msg_format = new JSONObject();

                                       nv_msg_format.put("sda_util_exp", nv_msg.getInt("util"));
                                       nv_msg_format.put("sda_id_tchat_exp", nv_msg.getString("util_tchat"));
                                       nv_msg_format.put("sda_id_tchat_dest", nv_msg.getString("dest_tchat"));
                                       nv_msg_format.put("sda_mess", nv_msg.getString("message"));
                                       nv_msg_format.put("sda_date_mess", nv_msg.getString("date_mess"));
                                       // The same server date fills both sda_date_mess and
                                       // sda_date. sda_date is the field wamp_recup_der_msg reads
                                       // from the last stored message when it asks for newer ones.
                                       nv_msg_format.put("sda_date", nv_msg.getString("date_mess"));
                                       nv_msg_format.put("sda_ser", nv_msg.getInt("id_mess"));
                                       nv_msg_format.put("sda_suc", nv_msg.getInt("id_conv"));
                                       // The recipient is always the local account, and each
                                       // incoming message is stored as unread with "N".
                                       nv_msg_format.put("sda_util_dest", id_util);
                                       nv_msg_format.put("sda_lu", "N");
                                       nv_msg_format.put("sda_fich_src", nv_msg.getString("fichier"));
                                       nv_msg_format.put("sda_fich_nom", nv_msg.getString("fich_nom"));

                                       // Enregistrer le nouveau message dans le fichier du dialogue
                                       if (Data.existe(String.format(Constants.FILE_CHAT_MSG, nv_msg.getInt("id_conv")), context)) {
                                           JSONArray messages_presents = new JSONArray(Data.lire(String.format(Constants.FILE_CHAT_MSG, nv_msg.getInt("id_conv")), context));

                                           messages_presents.put(nv_msg_format);

                                           // openFileOutput with MODE_PRIVATE replaces the file's
                                           // contents, which is why the complete array is written
                                           // back rather than only the new record.
                                           FileOutputStream fos = context.openFileOutput(String.format(Constants.FILE_CHAT_MSG, nv_msg.getInt("id_conv")), Context.MODE_PRIVATE);
                                           Writer out = new OutputStreamWriter(fos, "UTF-8");
                                           out.write(messages_presents.toString());
                                           // Closing the writer flushes the buffered UTF-8 text
                                           // and closes the underlying file stream.
                                           out.close();
                                       }
                                       else {
                                           // First message of a conversation that has no local
                                           // file yet: a one-element array is written.
                                           JSONArray messages_presents = new JSONArray();

                                           messages_presents.put(nv_msg_format);

                                           FileOutputStream fos = context.openFileOutput(String.format(Constants.FILE_CHAT_MSG, nv_msg.getInt("id_conv")), Context.MODE_PRIVATE);
                                           Writer out = new OutputStreamWriter(fos, "UTF-8");
                                           out.write(messages_presents.toString());
                                           out.close();
                                       }

                                       // sda_pseudo is added only after the write, so the sender's
                                       // pseudonym reaches the delegate but is not stored in the
                                       // conversation file.
                                       nv_msg_format.put("sda_pseudo", nv_msg.getString("pseudo"));

                                       // No observeOn is applied, so the delegate runs on the
                                       // thread that delivers the WAMP event.
                                       delegate.WampEcouteMsg(nv_msg_format);
                                   } catch (JSONException | IOException e) {
                                       e.printStackTrace();
                                   }
                               }
                           }
                        , new Action1<Throwable>() {
                            @Override
                            public void call(Throwable t1) {
                                // Any error on this subscription is logged and then handed to
                                // relance with the captured client.
                                Log.i("AMICARE", "c'est quoi le probleme?");
                                t1.printStackTrace();
                                relance(client, delegate_cnx);
                            }
                        }
                );
    }

    /**
     * Receives the raw payload of a reply to a contact request.
     */
    public interface WampEcouteRepDem {
        void WampEcouteRepDem(JSONObject nv_msg);
    }

    /**
     * Listens on the reply topic for id_util. Each reply starts a refresh of the conversation list
     * file, and then the parsed payload goes to the delegate unchanged. Calling it again replaces
     * the previous subscription.
     */
    public static void wamp_ecoute_rep_dem(final WampEcouteRepDem delegate, final WampConnected delegate_cnx, final Context context) {
        Log.i("TCHAT", "wamp_ecoute_rep_dem -- Sync -- DEBUT");

        if (sub_ecoute_rep_dem != null) {
            sub_ecoute_rep_dem.unsubscribe();
            sub_ecoute_rep_dem = null;
        }
        final WampClient client = wampclient;
        sub_ecoute_rep_dem = wampclient.makeSubscription("fr.amicare.tchat.util.rep_cnx_" + id_util, JsonNode.class)
                .subscribe(new Action1<JsonNode>() {
                               @Override
                               public void call(JsonNode s) {
                                   Log.i(TAG, "NOUVELLE REPONSE CONTACT");
                                   try {
                                       JSONObject nv_msg = new JSONObject(s.toString());

                                       // The refresh is asynchronous and gets a null delegate. The
                                       // delegate below can therefore run before the new
                                       // conversation list is on disk.
                                       wamp_recup_list_conv(context, null);

                                       delegate.WampEcouteRepDem(nv_msg);
                                   } catch (JSONException e) {
                                       e.printStackTrace();
                                   }
                               }
                           }
                        , new Action1<Throwable>() {
                            @Override
                            public void call(Throwable t1) {
                                t1.printStackTrace();
                                // A subscription error triggers the shared one-rebuild-per-client
                                // path in relance.
                                relance(client, delegate_cnx);
                            }
                        }
                );
    }

    /**
     * Receives the raw payload of a new incoming contact request.
     */
    public interface WampEcouteNouvDem {
        void WampEcouteNouvDem(JSONObject nv_msg);
    }

    /**
     * Follows the same pattern as the reply listener, but for incoming contact requests. Each
     * event refreshes the contact-request list file through wamp_recup_list_cnx before the
     * delegate sees the payload.
     */
    public static void wamp_ecoute_nouv_dem(final WampEcouteNouvDem delegate, final WampConnected delegate_cnx, final Context context) {
        Log.i("TCHAT", "wamp_ecoute_nouv_dem -- Sync -- DEBUT");

        if (sub_ecoute_nouv_dem != null) {
            sub_ecoute_nouv_dem.unsubscribe();
            sub_ecoute_nouv_dem = null;
        }
        final WampClient client = wampclient;
        sub_ecoute_nouv_dem = wampclient.makeSubscription("fr.amicare.tchat.util.dem_cnx_" + id_util, JsonNode.class)
                .subscribe(new Action1<JsonNode>() {
                               @Override
                               public void call(JsonNode s) {
                                   Log.i(TAG, "NOUVELLE DEMANDE CONTACT");
                                   try {
                                       // Only a JSON parse failure stops the refresh and the
                                       // delegate; it is printed and the event is dropped.
                                       JSONObject nv_msg = new JSONObject(s.toString());

                                       // Lancer la récupération de mise à jour
                                       wamp_recup_list_cnx(context, null);

                                       // As with the reply listener, the list refresh may still be
                                       // in flight when this runs.
                                       delegate.WampEcouteNouvDem(nv_msg);
                                   } catch (JSONException e) {
                                       e.printStackTrace();
                                   }
                               }
                           }
                        , new Action1<Throwable>() {
                            @Override
                            public void call(Throwable t1) {
                                t1.printStackTrace();
                                relance(client, delegate_cnx);
                            }
                        }
                );
    }

    /**
     * Receives the raw payload announcing that a conversation was closed.
     */
    public interface WampEcouteFermCnx {
        void WampEcouteFermCnx(JSONObject nv_msg);
    }

    /**
     * Listens on the closed-conversation topic for id_util. Each event refreshes the conversation
     * list file through wamp_recup_list_conv and then passes the parsed payload to the delegate.
     */
    public static void wamp_ecoute_ferm_cnx(final WampEcouteFermCnx delegate, final WampConnected delegate_cnx, final Context context) {
        Log.i("TCHAT", "wamp_ecoute_ferm_cnx -- Sync -- DEBUT");

        if (sub_ecoute_ferm_cnx != null) {
            sub_ecoute_ferm_cnx.unsubscribe();
            sub_ecoute_ferm_cnx = null;
        }
        final WampClient client = wampclient;
        sub_ecoute_ferm_cnx = wampclient.makeSubscription("fr.amicare.tchat.util.ferm_conv_" + id_util, JsonNode.class)
                .subscribe(new Action1<JsonNode>() {
                               @Override
                               public void call(JsonNode s) {
                                   Log.i(TAG, "FERMETURE CONV");
                                   try {
                                       JSONObject nv_msg = new JSONObject(s.toString());

                                       // Lancer la récupération de mise à jour
                                       wamp_recup_list_conv(context, null);

                                       // The delegate gets the payload as sent, without waiting
                                       // for the list refresh to finish.
                                       delegate.WampEcouteFermCnx(nv_msg);
                                   } catch (JSONException e) {
                                       e.printStackTrace();
                                   }
                               }
                           }
                        , new Action1<Throwable>() {
                            @Override
                            public void call(Throwable t1) {
                                t1.printStackTrace();
                                relance(client, delegate_cnx);
                            }
                        }
                );
    }

    /**
     * Receives each payload from the braceletPat topic as a parsed JSONObject.
     */
    public interface WampEcouteRetBraceletPat {
        void WampEcouteRetBraceletPat(JSONObject nv_msg);
    }

    /**
     * Listens on the braceletPat topic for id_util. Each payload is parsed and passed to the
     * delegate; nothing is written to files and no refresh is started.
     */
    public static void wamp_ecoute_ret_braceletPat(final WampEcouteRetBraceletPat delegate, final WampConnected delegate_cnx, final Context context) {
        Log.i("TCHAT", "wamp_ecoute_ret_braceletPat -- Sync -- DEBUT");

        if (sub_ecoute_ret_braceletPat != null) {
            sub_ecoute_ret_braceletPat.unsubscribe();
            sub_ecoute_ret_braceletPat = null;
        }
        final WampClient client = wampclient;
        sub_ecoute_ret_braceletPat = wampclient.makeSubscription("fr.amicare.ret_braceletPat_" + id_util, JsonNode.class)
                .subscribe(new Action1<JsonNode>() {
                               @Override
                               public void call(JsonNode s) {
                                   try {
                                       // A payload that is not a JSON object fails here and is
                                       // only printed.
                                       JSONObject nv_msg = new JSONObject(s.toString());

                                       delegate.WampEcouteRetBraceletPat(nv_msg);
                                   } catch (JSONException e) {
                                       e.printStackTrace();
                                   }
                               }
                           }
                        , new Action1<Throwable>() {
                            @Override
                            public void call(Throwable t1) {
                                t1.printStackTrace();
                                relance(client, delegate_cnx);
                            }
                        }
                );
    }

    /**
     * Receives each payload from the litPat topic as a parsed JSONObject.
     */
    public interface WampEcouteRetLitPat {
        void WampEcouteRetLitPat(JSONObject nv_msg);
    }

    /**
     * Same shape as wamp_ecoute_ret_braceletPat on the litPat topic: parse, then hand to the
     * delegate, with errors routed to relance.
     */
    public static void wamp_ecoute_ret_litPat(final WampEcouteRetLitPat delegate, final WampConnected delegate_cnx, final Context context) {
        Log.i("TCHAT", "wamp_ecoute_ret_litPat -- Sync -- DEBUT");

        if (sub_ecoute_ret_litPat != null) {
            sub_ecoute_ret_litPat.unsubscribe();
            sub_ecoute_ret_litPat = null;
        }
        final WampClient client = wampclient;
        sub_ecoute_ret_litPat = wampclient.makeSubscription("fr.amicare.ret_litPat_" + id_util, JsonNode.class)
                .subscribe(new Action1<JsonNode>() {
                               @Override
                               public void call(JsonNode s) {
                                   try {
                                       JSONObject nv_msg = new JSONObject(s.toString());

                                       delegate.WampEcouteRetLitPat(nv_msg);
                                   } catch (JSONException e) {
                                       e.printStackTrace();
                                   }
                               }
                           }
                        , new Action1<Throwable>() {
                            @Override
                            public void call(Throwable t1) {
                                t1.printStackTrace();
                                relance(client, delegate_cnx);
                            }
                        }
                );
    }

    // WAMP RECUP LISTE DES CONVERSATIONS
    public interface WampRecupListConv {
        /**
         * Called after the conversation list file has been rewritten with the server reply.
         */
        void WampRecupListConv();
    }

    /**
     * Calls the server procedure for the user's conversations with type "U" and writes the
     * returned JSON verbatim over FILE_CHAT_DIAL, then calls the delegate when one is given. It is
     * the only request wrapped in a try, so a null client or a failed call setup only prints a
     * trace.
     */
    public static void wamp_recup_list_conv(final Context context, final WampRecupListConv delegate) {
        Log.i("TCHAT", "wamp_recup_list_conv -- Sync -- DEBUT");

        HashMap<String, String> req = new HashMap<String, String>();
        // Both values go out as strings in a single map argument, so id_util 7 is sent as "7".
        req.put("id_util", String.valueOf(id_util));
        req.put("type", "U");
        try {
            wampclient.call("fr.amicare.tchat.env_dem_list_conv", JsonNode.class, req)
                    .subscribe(new Action1<JsonNode>() {
                                   @Override
                                   public void call(JsonNode jn) {
                                       try {
                                           // size() counts the top-level elements of the reply,
                                           // which for an array is the number of conversations.
                                           Log.i("env_dem_list_conv", "ret: " + jn.size());

                                           // The list file is overwritten. wamp_recup_der_msg
                                           // reads it back and expects an array of objects, each
                                           // holding an integer suc_ser.
                                           FileOutputStream fos = context.openFileOutput(Constants.FILE_CHAT_DIAL, Context.MODE_PRIVATE);
                                           Writer out = new OutputStreamWriter(fos, "UTF-8");
                                           out.write(jn.toString());
                                           out.close();

                                           if (delegate != null) {
                                               delegate.WampRecupListConv();
                                           }
                                       } catch (IOException e) {
                                           e.printStackTrace();
                                       }

                                   }
                               }
                            , new Action1<Throwable>() {
                                @Override
                                public void call(Throwable t1) {
                                    // Call errors are only printed and the delegate is not called,
                                    // so a caller waiting on it gets no signal.
                                    t1.printStackTrace();
                                }
                            }
                    );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // WAMP RECUP LISTE DES DEMANDES DE CONTACT
    public interface WampRecupListCnx {
        /**
         * Called after the contact-request list file has been rewritten.
         */
        void WampRecupListCnx();
    }

    /**
     * Same request shape as wamp_recup_list_conv, but for contact requests, with the reply stored
     * in FILE_CHAT_CNX. There is no surrounding try here, so a null wampclient throws to the
     * caller.
     */
    public static void wamp_recup_list_cnx(final Context context, final WampRecupListCnx delegate) {
        Log.i("TCHAT", "wamp_recup_list_cnx -- Sync -- DEBUT");

        HashMap<String, String> req = new HashMap<String, String>();
        req.put("id_util", String.valueOf(id_util));
        req.put("type", "U");
        wampclient.call("fr.amicare.tchat.env_dem_list_cnx", JsonNode.class, req)
                .subscribe(new Action1<JsonNode>() {
                               @Override
                               public void call(JsonNode jn) {
                                   try {
                                       Log.i("env_dem_list_cnx", "ret: " + jn.size());

                                       // The reply replaces the whole file, so the file always
                                       // mirrors the server's latest full list.
                                       FileOutputStream fos = context.openFileOutput(Constants.FILE_CHAT_CNX, Context.MODE_PRIVATE);
                                       Writer out = new OutputStreamWriter(fos, "UTF-8");
                                       out.write(jn.toString());
                                       out.close();

                                       if (delegate != null) {
                                           delegate.WampRecupListCnx();
                                       }
                                   } catch (IOException e) {
                                       e.printStackTrace();
                                   }
                               }
                           }
                        , new Action1<Throwable>() {
                            @Override
                            public void call(Throwable t1) {
                                t1.printStackTrace();
                            }
                        }
                );
    }

    // WAMP RECUP DERNIER MESSAGE DES DIALOGUES
    public interface WampRecupDerMsg {
        /**
         * Called once after every returned conversation has been merged into its file.
         */
        void WampRecupDerMsg();
    }

    /**
     * Builds from the local files one entry per known conversation, holding its id and the
     * sda_date of its last stored message, and sends that list to the server. It then merges the
     * returned new messages into each conversation file, keeping at most the latest 100 per
     * conversation.
     */
    public static void wamp_recup_der_msg(final Context context, final WampRecupDerMsg delegate) {
        Log.i("TCHAT", "wamp_recup_der_msg -- Sync -- DEBUT");

        // Starts empty, so when there is no conversation list file the server receives "[]".
        JSONArray l_dial_env = new JSONArray();

        // Préparer les données d'envoi
        if (Data.existe(Constants.FILE_CHAT_DIAL, context)) {
            try {
                // A JSONException on any conversation stops the loop, but the entries built before
                // it are still sent below.
                JSONArray l_dial = new JSONArray(Data.lire(Constants.FILE_CHAT_DIAL, context));

                // Pour chaque dialogue récupérer la date du dernier message afin de n'avoir que les mises à jour plus récentes
                for (int i = 0; i < l_dial.length(); i++) {
                    JSONObject dial_env = new JSONObject();
                    JSONObject dial = l_dial.getJSONObject(i);

                    dial_env.put("suc_ser", dial.getInt("suc_ser"));

                    if (Data.existe(String.format(Constants.FILE_CHAT_MSG, dial.getInt("suc_ser")), context)) {
                        JSONArray l_msg = new JSONArray(Data.lire(String.format(Constants.FILE_CHAT_MSG, dial.getInt("suc_ser")), context));

                        // The last element is taken as the newest, which holds as long as files
                        // are only appended in arrival order. An empty stored array makes index -1
                        // throw, which ends the loop.
                        dial_env.put("suc_date_dch", l_msg.getJSONObject(l_msg.length() - 1).getString("sda_date"));
                    }
                    else {
                        // A conversation without a local message file is sent with an empty date.
                        dial_env.put("suc_date_dch", "");
                    }

                    l_dial_env.put(dial_env);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        HashMap<String, String> req = new HashMap<String, String>();
        // The whole list travels as one JSON string under "data", for example
        // [{"suc_ser":3,"suc_date_dch":""}].
        req.put("data", l_dial_env.toString());
        wampclient.call("fr.amicare.tchat.env_dem_der_msg", JsonNode.class, req)
                .subscribe(new Action1<JsonNode>() {
                               @Override
                               public void call(JsonNode jn) {
                                   Log.i("env_dem_der_msg", "ret: " + jn.size());

                                   try {
                                       // The reply is expected to be an array of objects, each
                                       // holding suc_ser and a messages array.
                                       JSONArray l_nouv_mess = new JSONArray(jn.toString());

                                       for (int i = 0; i < l_nouv_mess.length(); i++) {
                                           JSONObject dial = l_nouv_mess.getJSONObject(i);
                                           int id_dial = dial.getInt("suc_ser");
                                           JSONArray messages = dial.getJSONArray("messages");

                                           // Conversations with no new messages are skipped, and
                                           // their files are left untouched.
                                           if (messages.length() > 0) {
                                               if (Data.existe(String.format(Constants.FILE_CHAT_MSG, id_dial), context)) {
                                                   JSONArray messages_presents = new JSONArray(Data.lire(String.format(Constants.FILE_CHAT_MSG, id_dial), context));

                                                   for (int j = 0; j < messages.length(); j++) {
                                                       // New messages go after the stored ones, which keeps
                                                       // the last element the newest for the next date
                                                       // lookup.
                                                       messages_presents.put(messages.getJSONObject(j));
                                                   }

                                                   // Ne garder que les 100 derniers messages du dialogue
                                                   if (messages_presents.length() > 100) {
                                                       JSONArray copie_messages = new JSONArray();

                                                       for (int j = messages_presents.length() - 100; j < messages_presents.length(); j++) {
                                                           copie_messages.put(messages_presents.getJSONObject(j));
                                                       }

                                                       messages_presents = copie_messages;
                                                   }

                                                   FileOutputStream fos = context.openFileOutput(String.format(Constants.FILE_CHAT_MSG, id_dial), Context.MODE_PRIVATE);
                                                   Writer out = new OutputStreamWriter(fos, "UTF-8");
                                                   out.write(messages_presents.toString());
                                                   out.close();
                                               } else {
                                                   // Without a local file, the server batch is written
                                                   // as it is, so this first write is not capped at
                                                   // 100.
                                                   FileOutputStream fos = context.openFileOutput(String.format(Constants.FILE_CHAT_MSG, id_dial), Context.MODE_PRIVATE);
                                                   Writer out = new OutputStreamWriter(fos, "UTF-8");
                                                   out.write(messages.toString());
                                                   out.close();
                                               }
                                           }
                                       }

                                       // Reached only when every conversation was parsed and
                                       // written; a JSON or IO error on any of them skips it.
                                       // There is no null check here, so a delegate is required.
                                       delegate.WampRecupDerMsg();
                                   } catch (JSONException | IOException e) {
                                       e.printStackTrace();
                                   }
                               }
                           }
                        , new Action1<Throwable>() {
                            @Override
                            public void call(Throwable t1) {
                                t1.printStackTrace();
                            }
                        }
                );
    }

    // WAMP ENVOYER QU'IL Y A DES MESSAGES LUS
    public static void wamp_env_message_lu(final Context context, int sda_ser, int sda_suc) {
        Log.i("TCHAT", "wamp_env_message_lu -- Sync -- DEBUT");

        // Identifies the read message by its id and its conversation id, sent as integers rather
        // than strings. The returned string is only logged.
        HashMap<String, Integer> req = new HashMap<String, Integer>();
        req.put("sda_ser", sda_ser);
        req.put("sda_suc", sda_suc);
        wampclient.call("fr.amicare.tchat.env_msg_lu", String.class, req)
                .subscribe(new Action1<String>() {
                               @Override
                               public void call(String ret) {
                                   Log.i("env_msg_lu", ret);
                               }
                           }
                        , new Action1<Throwable>() {
                            @Override
                            public void call(Throwable t1) {
                                t1.printStackTrace();
                            }
                        }
                );
    }

    // WAMP ENVOYER UN MESSAGE
    public interface WampEnvMsg {
        void WampEnvMsg();
    }

    /**
     * Publishes the caller's payload on the send-message topic and calls the delegate when the
     * publish observable emits its Long id. Nothing is added to the local conversation file here,
     * and the delegate is not null-checked.
     */
    public static void wamp_env_mess(final Context context, Map<String, String> payload, final WampEnvMsg delegate) {
        Log.i("TCHAT", "wamp_env_mess -- Sync -- DEBUT");

        wampclient.publish("fr.amicare.tchat.env_mess", payload)
                .subscribe(new Action1<Long>() {
                               @Override
                               public void call(Long aLong) {
                                   Log.i("env_msg", "ret: " + aLong);
                                   delegate.WampEnvMsg();
                               }
                           }
                        , new Action1<Throwable>() {
                            @Override
                            public void call(Throwable t1) {
                                t1.printStackTrace();
                            }
                        }
                );
    }

    // WAMP ENVOYER UNE REPONSE A UNE DEMANDE DE NOUVEAU CONTACT
    public static void wamp_env_rep_contact(final Context context, Map<String, String> payload) {
        Log.i("TCHAT", "wamp_env_rep_contact -- Sync -- DEBUT");

        // Publish only: the returned id is logged, and no callback is offered to the caller.
        wampclient.publish("fr.amicare.tchat.rep_dem_cnx", payload)
                .subscribe(new Action1<Long>() {
                               @Override
                               public void call(Long aLong) {
                                   Log.i("rep_dem_cnx", "ret: " + aLong);
                               }
                           }
                        , new Action1<Throwable>() {
                            @Override
                            public void call(Throwable t1) {
                                t1.printStackTrace();
                            }
                        }
                );
    }

    // WAMP ENVOYER UNE REPONSE A UNE DEMANDE DE CONTACT
    public interface WampEnvRepDem {
        /**
         * Receives back the answer value the caller passed in, once the server call returns.
         */
        void WampEnvRepDem(String rep);
    }

    /**
     * Sends the answer for conversation suc_ser through a procedure call. The delegate gets the
     * caller's own rep value rather than the server's reply string, which is only logged.
     */
    public static void wamp_env_rep_demande(final Context context, int suc_ser, final String rep, final WampEnvRepDem delegate) {
        Log.i("TCHAT", "wamp_env_rep_demande -- Sync -- DEBUT");

        HashMap<String, String> req = new HashMap<String, String>();
        req.put("suc_ser", String.valueOf(suc_ser));
        req.put("rep_val", rep);

        wampclient.call("fr.amicare.tchat.env_rep_dem_cnx", String.class, req)
                .subscribe(new Action1<String>() {
                               @Override
                               public void call(String ret) {
                                   Log.i("env_rep_dem_cnx", ret);

                                   if (delegate != null) {
                                       delegate.WampEnvRepDem(rep);
                                   }
                               }
                           }
                        , new Action1<Throwable>() {
                            @Override
                            public void call(Throwable t1) {
                                t1.printStackTrace();
                            }
                        }
                );
    }

    // WAMP ENVOYER QUE LA CONVERSATION PEUT ETRE FERMEE
    public interface WampFermCnx {
        /**
         * Called once the close notice has been published.
         */
        void WampFermCnx();
    }

    /**
     * Publishes the close notice with all four fields as strings, so conversation 12 from user 3
     * to user 5 is sent as "12", "3" and "5". The delegate is called without a null check once the
     * publish emits.
     */
    public static void wamp_env_ferm_cnx(final Context context, int suc_ser, int exp, int dest, String dest_type, final WampFermCnx delegate) {
        Log.i("TCHAT", "wamp_env_ferm_cnx -- Sync -- DEBUT");

        HashMap<String, String> req = new HashMap<String, String>();
        req.put("id_conv", String.valueOf(suc_ser));
        req.put("util", String.valueOf(exp));
        req.put("dest", String.valueOf(dest));
        req.put("dest_type", dest_type);

        wampclient.publish("fr.amicare.tchat.ferm_conv", req)
                .subscribe(new Action1<Long>() {
                               @Override
                               public void call(Long aLong) {
                                   delegate.WampFermCnx();
                               }
                           }
                        , new Action1<Throwable>() {
                            @Override
                            public void call(Throwable t1) {
                                t1.printStackTrace();
                            }
                        }
                );
    }

    // WAMP ENVOYER LES DEMANDES DE CONTACT
    public interface WampEnvDem {
        /**
         * Receives the server's reply to a contact request, already trimmed.
         */
        void WampEnvDem(String ret);
    }
    /**
     * The id_util parameter shadows the static field, so suc_ref_p carries the caller's value and
     * not the account loaded by connect_wamp.
     */
    public static void wamp_env_demande(final Context context, int id_util, String id_tchat, final WampEnvDem delegate) {
        Log.i("TCHAT", "wamp_env_demande -- Sync -- DEBUT");

        HashMap<String, String> req = new HashMap<String, String>();
        req.put("suc_ref_p", String.valueOf(id_util));
        req.put("id_tchat", id_tchat);
        req.put("suc_type_p", "U");
        // The invitation text is resolved through the given context's resources, so it follows
        // that context's locale.
        req.put("text_inv", context.getResources().getString(R.string.TR_LISTE_CHAT_10));
        req.put("suc_type_s", "U");

        wampclient.call("fr.amicare.tchat.env_dem_nouv_cnx", String.class, req)
                .subscribe(new Action1<String>() {
                               @Override
                               public void call(String ret) {
                                   Log.i("env_dem_nouv_cnx", ret);

                                   if (delegate != null) {
                                       // The reply is trimmed before it reaches the delegate, so
                                       // leading or trailing whitespace from the server is
                                       // removed.
                                       delegate.WampEnvDem(ret.trim());
                                   }
                               }
                           }
                        , new Action1<Throwable>() {
                            @Override
                            public void call(Throwable t1) {
                                t1.printStackTrace();
                            }
                        }
                );
    }

    /**
     * A non-static inner task, so it can only be created through a Sync instance, as infos_alertes
     * does. It POSTs the current alert file as {"data": text} to the alerts service. On success it
     * either creates the file from the reply or applies the reply to the stored tree as a JSON
     * Patch.
     */
    class SyncAlertesTask extends AsyncTask<URL, Integer, String> {
        public Context context;

        @Override
        protected String doInBackground(URL... params) {
            String rep = null;

            try {
                URL url = new URL(Constants.HOST + Constants.WS_SYNC_ALT_INFOS);
                HttpURLConnection cnx = (HttpURLConnection) url.openConnection();

                // Headers are set before connect(), because HttpURLConnection does not accept
                // request properties once the connection is made.
                cnx.setRequestProperty("Authorization", Sync.creer_auth(context));
                cnx.setRequestMethod("POST");
                cnx.setDoInput(true);
                cnx.setDoOutput(true);
                cnx.setRequestProperty("Content-Type","application/json; charset=UTF-8");
                cnx.connect();

                JSONObject param = new JSONObject();

                if (Data.existe(Constants.FILE_ALT_INFOS, context)) {
                    String data = Data.lire(Constants.FILE_ALT_INFOS, context);

                    Log.i("data entree", "length: " + data.length());

                    // The file text is embedded as a JSON string value, so it is escaped rather
                    // than nested; a file holding [1] gives {"data":"[1]"}.
                    param.put("data", data);
                }
                else {
                    // With no local file, the body is {"data":""}.
                    param.put("data", "");
                }

                OutputStream os = cnx.getOutputStream();

                // The body bytes are UTF-8, matching the charset in the Content-Type header.
                os.write(param.toString().getBytes("UTF-8"));
                os.close();

                // getResponseCode sends the request if needed and waits for the status line.
                int responseCode = cnx.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String line;
                    // rep becomes "" only on a 200 status. Null therefore marks a failed or
                    // rejected request and "" an empty success body, and onPostExecute skips both.
                    rep = "";
                    BufferedReader br = new BufferedReader(new InputStreamReader(cnx.getInputStream()));

                    // readLine drops line breaks and the lines are joined without a separator.
                    // Valid JSON keeps its meaning, since raw line breaks may only appear between
                    // tokens.
                    while ((line = br.readLine()) != null) {
                        rep += line;
                    }
                    br.close();
                }
                else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // On a 401, Misc.deconnexion runs with this context and rep stays null, so
                    // nothing is written afterwards.
                    Misc.deconnexion(context);
                }
                cnx.disconnect();
            } catch (IOException | JSONException e) {
                // Network or JSON errors are printed, and the task returns null.
                e.printStackTrace();
            }

            return rep;
        }

        /**
         * AsyncTask runs this on the main thread, so the file read, the patch and the write all
         * happen there.
         */
        protected void onPostExecute(String rep) {
            if (rep != null) {
                Log.i("data sortie", "length: " + rep.length());
            }

            if ((rep != null) && (rep.length() > 0)) {
                try {
                    // Si le fichier n'existe pas encore, remplir directement les données de la synchro
                    if (!Data.existe(Constants.FILE_ALT_INFOS, context)) {
                        FileOutputStream fos = context.openFileOutput(Constants.FILE_ALT_INFOS, Context.MODE_PRIVATE);
                        Writer out = new OutputStreamWriter(fos, "UTF-8");
                        out.write(rep);
                        out.close();
                    }
                    else {
                        // The reply is read as a JSON Patch document, an array of operations,
                        // applied to the stored tree. For example,
                        // [{"op":"replace","path":"/0/x","value":2}] changes only that field.
                        ObjectMapper mapper = new ObjectMapper();

                        // Fusionner les données de la synchro avec celles existantes
                        String data = Data.lire(Constants.FILE_ALT_INFOS, context);
                        JsonNode src = mapper.readTree(data);

                        JsonNode patch = mapper.readTree(rep);
                        // A patch that does not fit the stored tree makes JsonPatch.apply throw a
                        // runtime exception, which the IOException catch below does not handle.
                        JsonNode dest = JsonPatch.apply(patch, src);

                        FileOutputStream fos = context.openFileOutput(Constants.FILE_ALT_INFOS, Context.MODE_PRIVATE);
                        Writer out = new OutputStreamWriter(fos, "UTF-8");
                        out.write(dest.toString());
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same exchange as SyncAlertesTask, but for FILE_FORM_TYPE and WS_SYNC_FORM_TYPE, and without
     * a callback.
     */
    class SyncFormTypeTask extends AsyncTask<URL, Integer, String> {
        public Context context;

        @Override
        protected String doInBackground(URL... params) {
            String rep = null;

            try {
                URL url = new URL(Constants.HOST + Constants.WS_SYNC_FORM_TYPE);
                HttpURLConnection cnx = (HttpURLConnection) url.openConnection();

                cnx.setRequestProperty("Authorization", Sync.creer_auth(context));
                cnx.setRequestMethod("POST");
                cnx.setDoInput(true);
                cnx.setDoOutput(true);
                cnx.setRequestProperty("Content-Type","application/json; charset=UTF-8");
                cnx.connect();

                JSONObject param = new JSONObject();

                if (Data.existe(Constants.FILE_FORM_TYPE, context)) {
                    String data = Data.lire(Constants.FILE_FORM_TYPE, context);

                    Log.i("data entree", "length: " + data.length());

                    param.put("data", data);
                }
                else {
                    param.put("data", "");
                }

                OutputStream os = cnx.getOutputStream();

                os.write(param.toString().getBytes("UTF-8"));
                os.close();

                int responseCode = cnx.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String line;
                    rep = "";
                    BufferedReader br = new BufferedReader(new InputStreamReader(cnx.getInputStream()));

                    while ((line = br.readLine()) != null) {
                        rep += line;
                    }
                    br.close();
                }
                else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    Misc.deconnexion(context);
                }
                cnx.disconnect();
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }

            return rep;
        }

        protected void onPostExecute(String rep) {
            if (rep != null) {
                Log.i("data sortie", "length: " + rep.length());
            }

            if ((rep != null) && (rep.length() > 0)) {
                try {
                    // Si le fichier n'existe pas encore, remplir directement les données de la synchro
                    if (!Data.existe(Constants.FILE_FORM_TYPE, context)) {
                        FileOutputStream fos = context.openFileOutput(Constants.FILE_FORM_TYPE, Context.MODE_PRIVATE);
                        Writer out = new OutputStreamWriter(fos, "UTF-8");
                        out.write(rep);
                        out.close();
                    }
                    else {
                        ObjectMapper mapper = new ObjectMapper();

                        // Fusionner les données de la synchro avec celles existantes
                        String data = Data.lire(Constants.FILE_FORM_TYPE, context);
                        JsonNode src = mapper.readTree(data);

                        JsonNode patch = mapper.readTree(rep);
                        // The patch result replaces the file only after readTree and apply both
                        // succeed.
                        JsonNode dest = JsonPatch.apply(patch, src);

                        FileOutputStream fos = context.openFileOutput(Constants.FILE_FORM_TYPE, Context.MODE_PRIVATE);
                        Writer out = new OutputStreamWriter(fos, "UTF-8");
                        out.write(dest.toString());
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same exchange for FILE_FORM_MED and WS_SYNC_FORM_MED, with an optional delegate set by the
     * two-argument form_med.
     */
    class SyncFormMedTask extends AsyncTask<URL, Integer, String> {
        public Context context;
        /**
         * Null unless the caller used the overload that takes a SyncFormResponse.
         */
        public SyncFormResponse delegate = null;

        @Override
        protected String doInBackground(URL... params) {
            String rep = null;

            try {
                URL url = new URL(Constants.HOST + Constants.WS_SYNC_FORM_MED);
                HttpURLConnection cnx = (HttpURLConnection) url.openConnection();

                cnx.setRequestProperty("Authorization", Sync.creer_auth(context));
                cnx.setRequestMethod("POST");
                cnx.setDoInput(true);
                cnx.setDoOutput(true);
                cnx.setRequestProperty("Content-Type","application/json; charset=UTF-8");
                cnx.connect();

                JSONObject param = new JSONObject();

                if (Data.existe(Constants.FILE_FORM_MED, context)) {
                    String data = Data.lire(Constants.FILE_FORM_MED, context);

                    Log.i("data entree", "length: " + data.length());

                    param.put("data", data);
                }
                else {
                    param.put("data", "");
                }

                OutputStream os = cnx.getOutputStream();

                os.write(param.toString().getBytes("UTF-8"));
                os.close();

                int responseCode = cnx.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String line;
                    rep = "";
                    BufferedReader br = new BufferedReader(new InputStreamReader(cnx.getInputStream()));

                    while ((line = br.readLine()) != null) {
                        rep += line;
                    }
                    br.close();
                }
                else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // On a 401, deconnexion is called and the delegate is never reached, because
                    // rep stays null.
                    Misc.deconnexion(context);
                }
                cnx.disconnect();
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }

            return rep;
        }

        protected void onPostExecute(String rep) {
            if (rep != null) {
                Log.i("data sortie", "length: " + rep.length());
            }

            if ((rep != null) && (rep.length() > 0)) {
                try {
                    // Si le fichier n'existe pas encore, remplir directement les données de la synchro
                    if (!Data.existe(Constants.FILE_FORM_MED, context)) {
                        FileOutputStream fos = context.openFileOutput(Constants.FILE_FORM_MED, Context.MODE_PRIVATE);
                        Writer out = new OutputStreamWriter(fos, "UTF-8");
                        out.write(rep);
                        out.close();
                    }
                    else {
                        ObjectMapper mapper = new ObjectMapper();

                        // Fusionner les données de la synchro avec celles existantes
                        String data = Data.lire(Constants.FILE_FORM_MED, context);
                        JsonNode src = mapper.readTree(data);

                        JsonNode patch = mapper.readTree(rep);
                        JsonNode dest = JsonPatch.apply(patch, src);

                        FileOutputStream fos = context.openFileOutput(Constants.FILE_FORM_MED, Context.MODE_PRIVATE);
                        Writer out = new OutputStreamWriter(fos, "UTF-8");
                        out.write(dest.toString());
                        out.close();

                    }

                    // The delegate receives the raw reply, which is either the patch or the
                    // initial content, not the merged file. It runs only when rep is non-empty and
                    // the write succeeded.
                    if (delegate != null) {
                        delegate.syncFormResponse(rep);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same exchange for FILE_EVENT_MED and WS_SYNC_EVENT_MED, without a callback.
     */
    class SyncEventMedTask extends AsyncTask<URL, Integer, String> {
        public Context context;

        @Override
        protected String doInBackground(URL... params) {
            String rep = null;

            try {
                URL url = new URL(Constants.HOST + Constants.WS_SYNC_EVENT_MED);
                HttpURLConnection cnx = (HttpURLConnection) url.openConnection();

                cnx.setRequestProperty("Authorization", Sync.creer_auth(context));
                cnx.setRequestMethod("POST");
                cnx.setDoInput(true);
                cnx.setDoOutput(true);
                cnx.setRequestProperty("Content-Type","application/json; charset=UTF-8");
                cnx.connect();

                JSONObject param = new JSONObject();

                if (Data.existe(Constants.FILE_EVENT_MED, context)) {
                    String data = Data.lire(Constants.FILE_EVENT_MED, context);

                    Log.i("data entree", "length: " + data.length());

                    param.put("data", data);
                }
                else {
                    param.put("data", "");
                }

                OutputStream os = cnx.getOutputStream();

                os.write(param.toString().getBytes("UTF-8"));
                os.close();

                int responseCode = cnx.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String line;
                    rep = "";
                    BufferedReader br = new BufferedReader(new InputStreamReader(cnx.getInputStream()));

                    while ((line = br.readLine()) != null) {
                        rep += line;
                    }
                    br.close();
                }
                else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    Misc.deconnexion(context);
                }
                cnx.disconnect();
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }

            return rep;
        }

        protected void onPostExecute(String rep) {
            if (rep != null) {
                Log.i("data sortie", "length: " + rep.length());
            }

            if ((rep != null) && (rep.length() > 0)) {
                try {
                    // Si le fichier n'existe pas encore, remplir directement les données de la synchro
                    if (!Data.existe(Constants.FILE_EVENT_MED, context)) {
                        FileOutputStream fos = context.openFileOutput(Constants.FILE_EVENT_MED, Context.MODE_PRIVATE);
                        Writer out = new OutputStreamWriter(fos, "UTF-8");
                        out.write(rep);
                        out.close();
                    }
                    else {
                        ObjectMapper mapper = new ObjectMapper();

                        // Fusionner les données de la synchro avec celles existantes
                        String data = Data.lire(Constants.FILE_EVENT_MED, context);
                        JsonNode src = mapper.readTree(data);

                        JsonNode patch = mapper.readTree(rep);
                        // The merged tree is serialised compactly by toString, so the stored file
                        // loses any original formatting.
                        JsonNode dest = JsonPatch.apply(patch, src);

                        FileOutputStream fos = context.openFileOutput(Constants.FILE_EVENT_MED, Context.MODE_PRIVATE);
                        Writer out = new OutputStreamWriter(fos, "UTF-8");
                        out.write(dest.toString());
                        out.close();

                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same exchange for FILE_RDV_MED and WS_SYNC_RDV_MED. It also records the time of the last
     * merge in default preferences and offers an optional delegate.
     */
    class SyncRDVMedTask extends AsyncTask<URL, Integer, String> {
        public Context context;
        /**
         * Null unless the caller used the rdv_med overload that takes a SyncRDVResponse.
         */
        public SyncRDVResponse delegate = null;

        @Override
        protected String doInBackground(URL... params) {
            String rep = null;

            try {
                URL url = new URL(Constants.HOST + Constants.WS_SYNC_RDV_MED);
                HttpURLConnection cnx = (HttpURLConnection) url.openConnection();

                cnx.setRequestProperty("Authorization", Sync.creer_auth(context));
                cnx.setRequestMethod("POST");
                cnx.setDoInput(true);
                cnx.setDoOutput(true);
                cnx.setRequestProperty("Content-Type","application/json; charset=UTF-8");
                cnx.connect();

                JSONObject param = new JSONObject();

                if (Data.existe(Constants.FILE_RDV_MED, context)) {
                    String data = Data.lire(Constants.FILE_RDV_MED, context);

                    Log.i("data entree", "length: " + data.length());

                    param.put("data", data);
                }
                else {
                    param.put("data", "");
                }

                OutputStream os = cnx.getOutputStream();

                os.write(param.toString().getBytes("UTF-8"));
                os.close();

                int responseCode = cnx.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String line;
                    rep = "";
                    BufferedReader br = new BufferedReader(new InputStreamReader(cnx.getInputStream()));

                    while ((line = br.readLine()) != null) {
                        rep += line;
                    }
                    br.close();
                }
                else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    Misc.deconnexion(context);
                }
                cnx.disconnect();
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }

            return rep;
        }

        protected void onPostExecute(String rep) {
            if (rep != null) {
                Log.i("data sortie", "length: " + rep.length());
            }

            if ((rep != null) && (rep.length() > 0)) {
                try {
                    // Si le fichier n'existe pas encore, remplir directement les données de la synchro
                    if (!Data.existe(Constants.FILE_RDV_MED, context)) {
                        FileOutputStream fos = context.openFileOutput(Constants.FILE_RDV_MED, Context.MODE_PRIVATE);
                        Writer out = new OutputStreamWriter(fos, "UTF-8");
                        out.write(rep);
                        out.close();
                    }
                    else {
                        ObjectMapper mapper = new ObjectMapper();

                        // Fusionner les données de la synchro avec celles existantes
                        String data = Data.lire(Constants.FILE_RDV_MED, context);
                        JsonNode src = mapper.readTree(data);

                        JsonNode patch = mapper.readTree(rep);
                        JsonNode dest = JsonPatch.apply(patch, src);

                        FileOutputStream fos = context.openFileOutput(Constants.FILE_RDV_MED, Context.MODE_PRIVATE);
                        Writer out = new OutputStreamWriter(fos, "UTF-8");
                        out.write(dest.toString());
                        out.close();


                        // Enregistrer la date de derniere synchro
                        SharedPreferences prefs_def = PreferenceManager.getDefaultSharedPreferences(context);
                        // The pattern gives day, month and year, then hour and minute, formatted
                        // in the device's default time zone.
                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
                        String cour_date = sdf.format(new Date());
                        // apply() writes the preference asynchronously without blocking the main
                        // thread.
                        prefs_def.edit().putString("date_der_synchro", cour_date).apply();

                    }

                    // The delegate receives the raw reply, as in SyncFormMedTask.
                    if (delegate != null) {
                        delegate.syncRDVResponse(rep);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Fetches the data for one user id with a GET request and overwrites FILE_HOSP_INFOS with the
     * reply. No request body is sent and no patch is applied.
     */
    class SyncHospTask extends AsyncTask<URL, Integer, String> {
        public Context context;

        @Override
        protected String doInBackground(URL... params) {
            String rep = null;

            try {
                // Reads the preference key "id_util", defaulting to 0, from the same preference
                // file in which connect_wamp reads "id_compte". The value is formatted into the
                // WS_HOSP_INFOS path.
                int id_util = context.getSharedPreferences(Constants.PREFS_CNX, Context.MODE_PRIVATE).getInt("id_util", 0);

                URL url = new URL(Constants.HOST + String.format(Constants.WS_HOSP_INFOS, id_util));
                HttpURLConnection cnx = (HttpURLConnection) url.openConnection();

                cnx.setRequestProperty("Authorization", Sync.creer_auth(context));
                cnx.setRequestMethod("GET");
                cnx.connect();

                int responseCode = cnx.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String line;
                    rep = "";
                    BufferedReader br = new BufferedReader(new InputStreamReader(cnx.getInputStream()));

                    while ((line = br.readLine()) != null) {
                        rep += line;
                    }
                    br.close();
                }
                else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    Misc.deconnexion(context);
                }
                // The connection is released on every status code, but not when an IOException
                // skips this line.
                cnx.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return rep;
        }

        protected void onPostExecute(String rep) {
            if (rep != null) {
                Log.i("data sortie", "length: " + rep.length());
            }

            if ((rep != null) && (rep.length() > 0)) {
                try {
                    // The whole file is replaced whenever the reply is non-empty.
                    FileOutputStream fos = context.openFileOutput(Constants.FILE_HOSP_INFOS, Context.MODE_PRIVATE);
                    Writer out = new OutputStreamWriter(fos, "UTF-8");
                    out.write(rep);
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same POST-and-patch exchange for FILE_UTIL_INFOS and WS_SYNC_UTIL_INFOS, without a callback.
     */
    class SyncUtilTask extends AsyncTask<URL, Integer, String> {
        public Context context;

        @Override
        protected String doInBackground(URL... params) {
            String rep = null;

            try {
                URL url = new URL(Constants.HOST + Constants.WS_SYNC_UTIL_INFOS);
                HttpURLConnection cnx = (HttpURLConnection) url.openConnection();

                cnx.setRequestProperty("Authorization", Sync.creer_auth(context));
                cnx.setRequestMethod("POST");
                cnx.setDoInput(true);
                cnx.setDoOutput(true);
                cnx.setRequestProperty("Content-Type","application/json; charset=UTF-8");
                cnx.connect();

                JSONObject param = new JSONObject();

                if (Data.existe(Constants.FILE_UTIL_INFOS, context)) {
                    String data = Data.lire(Constants.FILE_UTIL_INFOS, context);

                    Log.i("data entree", "length: " + data.length());

                    param.put("data", data);
                }
                else {
                    param.put("data", "");
                }

                OutputStream os = cnx.getOutputStream();

                os.write(param.toString().getBytes("UTF-8"));
                os.close();

                int responseCode = cnx.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String line;
                    rep = "";
                    BufferedReader br = new BufferedReader(new InputStreamReader(cnx.getInputStream()));

                    while ((line = br.readLine()) != null) {
                        rep += line;
                    }
                    br.close();
                }
                else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    Misc.deconnexion(context);
                }
                cnx.disconnect();
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }

            return rep;
        }

        protected void onPostExecute(String rep) {
            if (rep != null) {
                Log.i("data sortie", "length: " + rep.length());
            }

            if ((rep != null) && (rep.length() > 0)) {
                try {
                    // Si le fichier contenant les informations utilisateur n'existe toujours pas, remplir directement les données de la synchro
                    if (!Data.existe(Constants.FILE_UTIL_INFOS, context)) {
                        FileOutputStream fos = context.openFileOutput(Constants.FILE_UTIL_INFOS, Context.MODE_PRIVATE);
                        Writer out = new OutputStreamWriter(fos, "UTF-8");
                        out.write(rep);
                        out.close();
                    }
                    else {
                        ObjectMapper mapper = new ObjectMapper();

                        // Fusionner les données de la synchro avec celles existantes
                        String data = Data.lire(Constants.FILE_UTIL_INFOS, context);
                        JsonNode src = mapper.readTree(data);

                        JsonNode patch = mapper.readTree(rep);
                        // As in the other tasks, an unsuitable patch throws at runtime and is not
                        // caught by the IOException handler.
                        JsonNode dest = JsonPatch.apply(patch, src);

                        FileOutputStream fos = context.openFileOutput(Constants.FILE_UTIL_INFOS, Context.MODE_PRIVATE);
                        Writer out = new OutputStreamWriter(fos, "UTF-8");
                        out.write(dest.toString());
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Each starter sets context before executing, because doInBackground reads it at once.
     * THREAD_POOL_EXECUTOR lets several syncs run in parallel instead of queuing on AsyncTask's
     * serial executor.
     */
    public void infos_util(Context context) {
        SyncUtilTask sut = new SyncUtilTask();
        sut.context = context;
        sut.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Starts the GET sync of FILE_HOSP_INFOS for the user id stored under "id_util".
     */
    public void hosp_med(Context context) {
        SyncHospTask sht = new SyncHospTask();
        sht.context = context;
        sht.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Starts the alert file sync on the thread pool.
     */
    public void infos_alertes(Context context) {
        SyncAlertesTask sat = new SyncAlertesTask();
        sat.context = context;
        sat.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Starts the appointment file sync with no delegate, so the task's delegate stays null.
     */
    public void rdv_med(Context context) {
        SyncRDVMedTask srmt = new SyncRDVMedTask();
        srmt.context = context;
        srmt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Starts the event file sync on the thread pool.
     */
    public void event_med(Context context) {
        SyncEventMedTask semt = new SyncEventMedTask();
        semt.context = context;
        semt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Receives the raw reply of an appointment sync that was written successfully.
     */
    public interface SyncRDVResponse {
        void syncRDVResponse(String rep);
    }

    /**
     * Same as rdv_med(Context), but the delegate is notified after a successful non-empty write.
     */
    public void rdv_med(Context context, SyncRDVResponse delegate) {
        SyncRDVMedTask srmt = new SyncRDVMedTask();
        srmt.context = context;
        srmt.delegate = delegate;
        srmt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Starts the form-type sync; there is no callback variant.
     */
    public void form_type(Context context) {
        SyncFormTypeTask sftt = new SyncFormTypeTask();
        sftt.context = context;
        sftt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Starts the form file sync with no delegate.
     */
    public void form_med(Context context) {
        SyncFormMedTask sfmt = new SyncFormMedTask();
        sfmt.context = context;
        sfmt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Receives the raw reply of a form sync that was written successfully.
     */
    public interface SyncFormResponse {
        void syncFormResponse(String rep);
    }

    /**
     * Same as form_med(Context), with the delegate attached before execution so onPostExecute can
     * reach it.
     */
    public void form_med(Context context, SyncFormResponse delegate) {
        SyncFormMedTask sfmt = new SyncFormMedTask();
        sfmt.context = context;
        sfmt.delegate = delegate;
        sfmt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static String creer_auth(Context context) {
        // Missing keys become empty strings, giving "Basic " followed by the Base64 of a lone
        // colon.
        SharedPreferences prefs = context.getSharedPreferences(Constants.PREFS_CNX, Context.MODE_PRIVATE);
        String id = prefs.getString("identifiant", "");
        String mdp = prefs.getString("mdp", "");

        String id_mdp = id + ":" + mdp;
        // Builds an HTTP Basic header from the stored login and password joined by a colon.
        // Example: "a" and "b" give "a:b", encoded as "YTpi", so the header is "Basic YTpi".
        // getBytes uses the platform default charset. NO_WRAP adds no line feed, which a header
        // value may not hold.
        String encoded = Base64.encodeToString(id_mdp.getBytes(), Base64.NO_WRAP);

        return "Basic " + encoded;
    }

    public static void reinit_app(Context context) {
        // Lancer l'activité LaunchActivity afin de réinitialiser l'application
        Intent intent = new Intent(context, LaunchActivity.class);
        // With CLEAR_TOP, when LaunchActivity is already in the task the activities above it are
        // finished; otherwise a new instance is started.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Called by connect_wamp each time the shared client reaches ConnectedState, and at once when
     * a client already exists. relance passes it back in, so it is the place to subscribe the
     * listeners again.
     */
    public interface WampConnected {
        void WampConnected();
    }
}
