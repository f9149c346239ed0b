package fr.syverio.amicare_s_pps;

import static fr.syverio.amicare_s_pps.AppStart.attend;
import static fr.syverio.amicare_s_pps.AppStart.attendLignes;
import static fr.syverio.amicare_s_pps.AppStart.bouton;
import static fr.syverio.amicare_s_pps.AppStart.clic;
import static fr.syverio.amicare_s_pps.AppStart.lignes;
import static fr.syverio.amicare_s_pps.AppStart.message;
import static fr.syverio.amicare_s_pps.AppStart.oui;
import static fr.syverio.amicare_s_pps.AppStart.suivante;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import standin.Etat;
import standin.StandInServer;
import tools.ChatService;
import tools.Data;
import tools.Sync;
import ws.wamp.jawampa.WampClient;
import ws.wamp.jawampa.WampClientBuilder;
import ws.wamp.jawampa.transport.netty.NettyWampClientConnectorProvider;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private StandInServer server;
    private MainActivity main;
    /**
     * Second WAMP client; it stays null unless a test calls autreEcoute.
     */
    private WampClient autre;
    /**
     * Entries are "topic json". The list is copy-on-write because the WAMP client's threads add to
     * it while the test thread streams over it in attend conditions.
     */
    private final List<String> recu = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        server = StandInServer.demarre();
        AppStart.wifi();
    }

    @After
    public void tearDown() {
        Sync.disconnect_wamp();
        // Blocks until the close observable ends, and lastOrDefault(null) also covers one that
        // emits nothing, so the next test starts without this session.
        if (autre != null) {
            autre.close().toBlocking().lastOrDefault(null);
        }
    }

    /** The other end: a second WAMP client that keeps what it receives on its topics. */
    private void autreEcoute(String... topics) throws Exception {
        autre = new WampClientBuilder().withConnectorProvider(new NettyWampClientConnectorProvider())
                .withUri("wss://127.0.0.1:443/ws").withRealm("realm1").build();
        autre.open();
        // Blocks until the client reports ConnectedState, failing after 20 seconds, so that the
        // subscriptions below are made on an open session.
        autre.statusChanged().filter(s -> s instanceof WampClient.ConnectedState).timeout(20, TimeUnit.SECONDS).toBlocking().first();
        for (String t : topics) {
            // Each topic gets the fr.amicare.tchat. prefix. The 200 ms pause gives each
            // subscription time to register before the app can publish on it.
            autre.makeSubscription("fr.amicare.tchat." + t, JsonNode.class).subscribe(n -> recu.add(t + " " + n));
            Thread.sleep(200);
        }
    }

    /** Lets the app's new WAMP subscriptions reach the router (they go out asynchronously). */
    private static void abonnements() {
        // Nothing signals when the router holds the app's subscriptions, so this waits a fixed 1.5
        // s by polling the clock through attend.
        long fin = System.currentTimeMillis() + 1500;
        attend(() -> System.currentTimeMillis() > fin);
    }

    private ChatActivity chat(String identifiant, String mdp) {
        main = MainActivityTest.accueil(identifiant, mdp).get();
        // The conversation list file must be stored before the messaging screen opens, or the
        // screen could start with no conversations.
        attend(() -> Data.existe("chat_dial.json", main));
        return Robolectric.buildActivity(ChatActivity.class, bouton(main, "Messagerie")).setup().get();
    }

    /**
     * One line per bubble, top to bottom: "[image]" for an image, otherwise the message text,
     * otherwise the document name, otherwise an empty line (the sending ProgressBar has none of
     * these ids). Every line ends with '\n', so contains and endsWith checks match whole messages.
     */
    private static String bulles(DetailsChatActivity d) {
        StringBuilder sb = new StringBuilder();
        ViewGroup ll = d.findViewById(R.id.ll_detchat_2);
        for (int i = 0; i < ll.getChildCount(); i++) {
            TextView tv = ll.getChildAt(i).findViewById(R.id.tv_chat_message);
            TextView doc = ll.getChildAt(i).findViewById(R.id.tv_chat_doc);
            sb.append(ll.getChildAt(i).findViewById(R.id.iv_chat_message) != null ? "[image]" : tv != null ? tv.getText() : doc != null ? doc.getText() : "").append('\n');
        }
        return sb.toString();
    }

    private DetailsChatActivity ouvreConversation(ChatActivity chat, String titre) {
        List<String> conv = attendLignes(chat, R.id.list_chat, titre);
        // Row strings start with the contact's name, so taking the first row that starts with the
        // title skips rows where the title appears only in the message text.
        int pos = conv.indexOf(conv.stream().filter(l -> l.startsWith(titre)).findFirst().get());
        clic(chat.findViewById(R.id.list_chat), pos);
        // The click starts DetailsChatActivity, and its recorded Intent, which carries the
        // conversation, is used to build the screen.
        return Robolectric.buildActivity(DetailsChatActivity.class, suivante(chat)).setup().get();
    }

    @Test
    public void conversationsAreListedNewestFirstWithTheirLastMessage() {
        ChatActivity chat = chat("dupont", "medecin1");
        // Waiting for the second conversation's last message means both rows are drawn. Rows read
        // name|last message, the user's own messages are prefixed "Vous : ", and the conversation
        // with the newest message comes first.
        List<String> conv = attendLignes(chat, R.id.list_chat, "Vous : Merci pour le transfert");
        assertEquals(2, conv.size());
        assertTrue(conv.get(0), conv.get(0).startsWith("Claire|Le défibrillateur du bloc 2 est révisé"));
        assertTrue(conv.get(1), conv.get(1).startsWith("Paul B.|Vous : Merci pour le transfert"));
        ListView lv = chat.findViewById(R.id.list_chat);
        View ligne = lv.getAdapter().getView(0, null, lv);
        // The newest conversation's last-message text is drawn bold.
        assertEquals(Typeface.BOLD, ((TextView) ligne.findViewById(R.id.tv_l1_contenu)).getTypeface().getStyle());
    }

    @Test
    public void aConversationShowsItsMessagesAndMarksTheUnreadOnesRead() {
        DetailsChatActivity d = ouvreConversation(chat("dupont", "medecin1"), "Claire");
        attend(() -> bulles(d).contains("Le défibrillateur du bloc 2 est révisé"));
        // All three messages of conversation 1, in order. Opening it marks the unread message read
        // on the server (sda_lu "O" for message 3) and in the local chat_dial_1.json, which
        // afterwards holds no "N".
        assertEquals("Bonjour docteur\nBonjour Claire\nLe défibrillateur du bloc 2 est révisé\n", bulles(d));
        attend(() -> server.etat.trouve("messages", "sda_ser", "3").get("sda_lu").asText().equals("O"));
        assertTrue(Data.lire("chat_dial_1.json", d).contains("\"sda_lu\":\"O\""));
        assertFalse(Data.lire("chat_dial_1.json", d).contains("\"sda_lu\":\"N\""));
    }

    @Test
    public void aTextMessageIsShownConfirmedAndReceived() throws Exception {
        autreEcoute("user_102");
        DetailsChatActivity d = ouvreConversation(chat("dupont", "medecin1"), "Claire");
        attend(() -> bulles(d).contains("révisé"));
        ((EditText) d.findViewById(R.id.tv_det_chat)).setText("Bien reçu, merci");
        d.findViewById(R.id.bt_envoi).performClick();
        // The bubble is added at once, right after the last received message, before the server
        // answers.
        assertTrue(bulles(d).contains("révisé\nBien reçu, merci\n"));
        // The sending spinner is there until the server's echo confirms the message
        ViewGroup ll = d.findViewById(R.id.ll_detchat_2);
        // Right after sending, the last child is a ProgressBar. It is removed when the server's
        // echo arrives, which the test sees as the view losing its parent.
        View attente = ll.getChildAt(ll.getChildCount() - 1);
        assertTrue(attente instanceof ProgressBar);
        attend(() -> attente.getParent() == null);
        // After that the server holds five messages, this one included, and the other end gets it
        // on its user topic with the sender's pseudo.
        assertEquals(5, server.etat.liste("messages").size());
        attend(() -> recu.stream().anyMatch(r -> r.contains("Bien reçu, merci") && r.contains("\"pseudo\":\"Dr Dupont\"")));
    }

    @Test
    public void aPictureIsUploadedAnnouncedAndCanBeOpened() throws Exception {
        autreEcoute("user_102");
        // Reading the picked file needs READ_EXTERNAL_STORAGE, which is granted to the whole
        // application.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        DetailsChatActivity d = ouvreConversation(chat("dupont", "medecin1"), "Claire");
        attend(() -> bulles(d).contains("révisé"));

        // The attachment icon starts an ACTION_GET_CONTENT picker. The test plays the picker by
        // writing a PNG to the cache and returning its file Uri as a RESULT_OK result.
        d.findViewById(R.id.iv_pj).performClick();
        Intent choix = shadowOf(d).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, choix.getAction());
        File image = new File(d.getCacheDir(), "radio.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(java.nio.file.Files.readAllBytes(new File("stubs/server/photos/102.png").toPath()));
        }
        shadowOf(d).receiveResult(choix, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // Before sending, the attachment bar becomes visible and shows the file's name.
        assertEquals(View.VISIBLE, d.findViewById(R.id.ll_detchat_3).getVisibility());
        assertEquals("radio.png", ((TextView) d.findViewById(R.id.tv_chat_pj)).getText().toString());

        // Refused (the password changed on the server): the error, nothing announced, the file kept
        ObjectNode dupont = (ObjectNode) server.etat.utilisateur("dupont");
        // The password is kept so that it can be put back after the refused send.
        String mdp = dupont.get("mdp").asText();
        dupont.put("mdp", "change");
        ((EditText) d.findViewById(R.id.tv_det_chat)).setText("La radio");
        d.findViewById(R.id.bt_envoi).performClick();
        // A refused send shows TR_ERR_MSG as a toast and leaves the attachment in place for
        // another try.
        attend(() -> d.getString(R.string.TR_ERR_MSG).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("radio.png", ((TextView) d.findViewById(R.id.tv_chat_pj)).getText().toString());
        dupont.put("mdp", mdp);

        ((EditText) d.findViewById(R.id.tv_det_chat)).setText("La radio");
        d.findViewById(R.id.bt_envoi).performClick();
        // On success the other end is told the stored name, 1_radio.png. Only one message carries
        // a fichier field, so the refused attempt announced nothing. The bubble then shows as an
        // image.
        attend(() -> recu.stream().anyMatch(r -> r.contains("\"fichier\":\"1_radio.png\"")));
        assertEquals(1, recu.stream().filter(r -> r.contains("\"fichier\"")).count());
        attend(() -> bulles(d).contains("[image]"));

        HttpURLConnection cnx = (HttpURLConnection) new URL("https://www.cn-server.example/images/tchat/1_radio.png").openConnection();
        // The uploaded picture can be fetched over HTTP, with status 200 and a non-empty body.
        assertEquals(200, cnx.getResponseCode());
        assertTrue(cnx.getInputStream().readAllBytes().length > 0);
    }

    @Test
    public void aMessageReceivedShowsInTheConversationOrAsANotification() {
        // At home: a notification and the unread mark on the chat button
        main = MainActivityTest.accueil("dupont", "medecin1").get();
        attend(() -> Data.existe("chat_dial.json", main));
        // envoie takes the sender, the conversation, the text and a date. With two conversations
        // there are two notifications: notification 1 belongs to conversation 1 and notification 2
        // to conversation 2, as the checks below show.
        server.tchat.envoie(102, 1, "Pouvez-vous passer ?", "", "", "20991231T100000");
        server.tchat.envoie(103, 2, "Le patient est arrivé", "", "", "20991231T100100");
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        attend(() -> shadowOf(nm).getNotification(1) != null && shadowOf(nm).getNotification(2) != null);
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals("Claire", shadowOf(n).getContentTitle().toString());
        assertEquals("Pouvez-vous passer ?", shadowOf(n).getContentText().toString());
        // Each notification opens its own conversation
        assertTrue(shadowOf(n.contentIntent).getSavedIntent().getStringExtra("dialogue").contains("\"suc_ser\":1,"));
        assertTrue(shadowOf(shadowOf(nm).getNotification(2).contentIntent).getSavedIntent().getStringExtra("dialogue").contains("\"suc_ser\":2,"));
        // One unread mark for both
        ViewGroup bouton_chat = (ViewGroup) AppStart.trouve(main.getWindow().getDecorView(), "Messagerie").getParent();
        // The unread mark is added to the chat button's parent. Idling the main looper lets
        // pending posted work run before the test counts three children.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(3, bouton_chat.getChildCount());

        // In the open conversation it appears
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, bouton(main, "Messagerie")).setup().get();
        DetailsChatActivity d = ouvreConversation(chat, "Claire");
        attend(() -> bulles(d).contains("Pouvez-vous passer ?"));
        // The detail screen's subscriptions must reach the router before the third message is
        // pushed, or it would not arrive here.
        abonnements();
        server.tchat.envoie(102, 1, "Merci", "", "", "20991231T100500");
        attend(() -> bulles(d).endsWith("Merci\n"));
    }

    /** The chat service that the home screen starts when it is left runs, as Android would run it. */
    private static void service(ActivityController<MainActivity> accueil) {
        // Pausing home is what starts the service. Robolectric only records started services, so
        // the test builds ChatService from the recorded Intent and calls onStartCommand itself.
        accueil.pause();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ChatService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(ChatService.class, service).create().startCommand(0, 1);
    }

    @Test
    public void theChatServiceNotifiesWhileNoChatScreenIsShown() {
        main = MainActivityTest.accueil("dupont", "medecin1").get();
        attend(() -> Data.existe("chat_dial.json", main));
        // A freshly built home screen is paused only to start the service, which then runs with no
        // chat screen shown.
        service(Robolectric.buildActivity(MainActivity.class).setup());
        // A non-null sub_ecoute_msg shows the service has made its message subscription.
        attend(() -> Sync.sub_ecoute_msg != null);
        abonnements();
        server.tchat.envoie(103, 2, "Transfert terminé", "", "", "20991231T110000");
        server.tchat.envoie(102, 1, "Dossier reçu", "", "", "20991231T110100");
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Conversation 2's notification must carry its own text, and conversation 1 gets a
        // separate notification.
        attend(() -> shadowOf(nm).getNotification(2) != null && "Transfert terminé".equals(String.valueOf(shadowOf(shadowOf(nm).getNotification(2)).getContentText())));
        attend(() -> shadowOf(nm).getNotification(1) != null);
        // The older notification still opens its own conversation
        assertTrue(shadowOf(shadowOf(nm).getNotification(2).contentIntent).getSavedIntent().getStringExtra("dialogue").contains("\"suc_ser\":2,"));
    }

    @Test
    public void whileTheChatScreenIsShownAMessageRedrawsTheConversationsAndIsNotNotified() throws Exception {
        // No topics: here the other client only publishes.
        autreEcoute();
        ActivityController<MainActivity> accueil = MainActivityTest.accueil("dupont", "medecin1");
        main = accueil.get();
        attend(() -> Data.existe("chat_dial.json", main));
        Intent vers_chat = bouton(main, "Messagerie");
        // The service runs as it would once home is left, so the test also covers the service
        // staying silent while the list is on screen.
        service(accueil);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, vers_chat).setup().get();
        attendLignes(chat, R.id.list_chat, "Claire|Le défibrillateur");
        abonnements();
        ListView lv = chat.findViewById(R.id.list_chat);
        // The adapter is kept because a new adapter on the ListView is how the redraw shows.
        ListAdapter avant = lv.getAdapter();

        // Claire writes from her own device
        autre.publish("fr.amicare.tchat.env_mess", Etat.JSON.createObjectNode().put("util", 102).put("id_conv", 1)
                .put("message", "Je passe à 14 h").put("date_mess", "20991231T120000")).toBlocking().first();
        // The list is drawn again (its rows read the stored messages)
        attend(() -> lv.getAdapter() != avant);
        // The conversation with the new message moves to the top with its text, in bold, and no
        // notification is posted at all.
        assertTrue(lignes(lv).get(0), lignes(lv).get(0).startsWith("Claire|Je passe à 14 h"));
        assertEquals(Typeface.BOLD, ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.tv_l1_contenu)).getTypeface().getStyle());
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void aRequestAcceptedOpensTheConversationAndTellsTheRequester() throws Exception {
        // The requester's reply topic is watched, to see that accepting reaches it.
        autreEcoute("util.rep_cnx_103");
        ChatActivity chat = chat("martin", "biomed1");
        ((android.support.v4.view.ViewPager) chat.findViewById(R.id.vp_chat)).setCurrentItem(1);
        // The requests tab lists the pending request with its greeting.
        List<String> dem = attendLignes(chat, R.id.list_contact, "Paul B.");
        assertTrue(dem.get(0), dem.get(0).startsWith("Paul B.|Bonjour, je souhaite vous ajouter à mes contacts."));
        clic(chat.findViewById(R.id.list_contact), 0);
        // Tapping the request asks TR_LISTE_CHAT_4. Yes opens the new conversation with the
        // requester, sends id_conv 3 on the reply topic and marks that conversation "O" on the
        // server.
        assertEquals(chat.getString(R.string.TR_LISTE_CHAT_4), message());
        oui();
        Intent conv = suivante(chat);
        assertEquals(DetailsChatActivity.class.getName(), conv.getComponent().getClassName());
        assertTrue(conv.getStringExtra("dialogue").contains("\"suc_pseudo_autre\":\"Paul B.\""));
        attend(() -> recu.stream().anyMatch(r -> r.contains("\"id_conv\":3")));
        assertEquals("O", server.etat.trouve("conversations", "suc_ser", "3").get("statut").asText());
    }

    @Test
    public void aRequestRefusedGoes() {
        main = MainActivityTest.accueil("martin", "biomed1").get();
        attend(() -> Data.existe("chat_dial.json", main));
        // Opened on the requests tab, as a request notification opens it
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(main, ChatActivity.class).putExtra("contact", true)).setup().get();
        attendLignes(chat, R.id.list_contact, "Paul B.");
        clic(chat.findViewById(R.id.list_contact), 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // After the refusal, the tab shows the TR_LISTE_CHAT_2 text in place of the request, and
        // the server no longer has conversation 3.
        attendLignes(chat, R.id.list_contact, chat.getString(R.string.TR_LISTE_CHAT_2));
        assertEquals(null, server.etat.trouve("conversations", "suc_ser", "3"));
    }

    @Test
    public void aContactRequestReachesTheOtherUser() throws Exception {
        autreEcoute("util.dem_cnx_103");
        ChatActivity chat = chat("martin", "biomed1");
        // The add-contact dialog takes the other user's chat id. Yes sends the request, which
        // reaches the other user's dem_cnx topic with the sender's id_tchat and id_util.
        // TR_LISTE_CHAT_8 is then shown as a toast, and the server creates conversation 4 with the
        // requester as suc_ref.
        shadowOf(chat).clickMenuItem(R.id.menu_ajout_contact);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        saisie(d.getWindow().getDecorView()).setText("2003");
        oui();
        attend(() -> recu.stream().anyMatch(r -> r.contains("\"id_tchat\":\"2002\"") && r.contains("\"id_util\":102")));
        attend(() -> chat.getString(R.string.TR_LISTE_CHAT_8).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(102, server.etat.trouve("conversations", "suc_ser", "4").get("suc_ref").asInt());
    }

    /**
     * Depth-first search for the first EditText under v, or null if there is none; the dialog's
     * field is found by its type.
     */
    private static EditText saisie(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = saisie(((ViewGroup) v).getChildAt(i));
            if (e != null) {
                return e;
            }
        }
        return null;
    }

    @Test
    public void closingAConversationClosesItOnBothSides() throws Exception {
        autreEcoute("util.ferm_conv_102");
        ChatActivity chat = chat("dupont", "medecin1");
        DetailsChatActivity d = ouvreConversation(chat, "Claire");
        // Closing asks TR_LISTE_CHAT_14. Yes finishes the screen, sends id_conv 1 to the other
        // user's ferm_conv topic, and the server marks the conversation "F".
        shadowOf(d).clickMenuItem(R.id.menu_suppr);
        assertEquals(d.getString(R.string.TR_LISTE_CHAT_14), message());
        oui();
        attend(d::isFinishing);
        attend(() -> recu.stream().anyMatch(r -> r.contains("\"id_conv\":1")));
        assertEquals("F", server.etat.trouve("conversations", "suc_ser", "1").get("statut").asText());

        // Closed by the other side: the open conversation closes and the stored list drops it
        DetailsChatActivity d2 = ouvreConversation(chat, "Paul B.");
        abonnements();
        // ferme closes conversation 2 from the other side. The open detail screen finishes, and
        // conversation 2 is dropped from chat_dial.json.
        server.tchat.ferme(2, 101);
        attend(d2::isFinishing);
        attend(() -> !Data.lire("chat_dial.json", d2).contains("\"suc_ser\":2"));
    }

    @Test
    public void homeAndUp() {
        ChatActivity chat = chat("dupont", "medecin1");
        DetailsChatActivity d = ouvreConversation(chat, "Claire");
        // On both screens the home menu item starts MainActivity and finishes the screen, and on a
        // fresh ChatActivity Up finishes it.
        for (Activity ecran : new Activity[]{chat, d}) {
            shadowOf(ecran).clickMenuItem(R.id.menu_accueil);
            assertEquals(MainActivity.class.getName(), suivante(ecran).getComponent().getClassName());
            assertTrue(ecran.isFinishing());
        }
        ChatActivity autreChat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        shadowOf(autreChat).clickMenuItem(android.R.id.home);
        assertTrue(autreChat.isFinishing());
    }
}
