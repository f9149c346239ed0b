/*
 * Runs the messaging screen: a two-tab pager of conversations and contact requests, and a dialog
 * that sends a contact request. While the screen is in the foreground, ChatService is stopped and
 * this activity holds the WAMP subscriptions. onPause drops them and restarts the service, so the
 * two take turns listening. The activity is the callback for two things. It forwards the
 * connection event to the ChatDialActivity fragments, and it shows the request result as a toast.
 */
package fr.syverio.amicare_s_pps;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import tools.Constants;
import tools.Sync;

/**
 * Messagerie : onglet 0 les conversations, onglet 1 les demandes de contact
 */
public class ChatActivity extends AppCompatActivity implements Sync.WampConnected, Sync.WampEnvDem {

    /**
     * Kept as a field because both tab buttons and the post in onResume need it.
     */
    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Les onglets lisent Sync.statut, renseigné dès la connexion demandée
        Sync.connect_wamp(this, this);

        pager = (ViewPager) findViewById(R.id.vp_chat);
        pager.setAdapter(new ChatPager(getSupportFragmentManager(), 2));
        // The extra "contact" opens the requests tab directly; without it the pager stays on
        // conversations.
        if (getIntent().getBooleanExtra("contact", false)) {
            pager.setCurrentItem(1);
        }

        findViewById(R.id.bt_onglet_conv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(0);
            }
        });
        findViewById(R.id.bt_onglet_contact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(1);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Stopping the service here and starting it again in onPause ties its lifetime to the time
        // this screen is hidden.
        MainApp.getInstance().stopChatService();
        // Une fois les onglets affichés, ils reprennent les abonnements du service
        pager.post(new Runnable() {
            @Override
            public void run() {
                Sync.connect_wamp(ChatActivity.this, ChatActivity.this);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unsubscribing comes before starting the service, so the screen has let go of its
        // subscriptions when the service takes over.
        Sync.wamp_unsub();
        MainApp.getInstance().startChatService();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_chat, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_accueil) {
            Intent intention = new Intent(Intent.ACTION_MAIN);
            intention.setClass(this, MainActivity.class);
            intention.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intention);
            finish();
        } else if (id == R.id.menu_ajout_contact) {
            dem_contact();
        } else if (id == android.R.id.home) {
            finish();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Demande l'identifiant de messagerie de la personne puis lui envoie une demande de contact
     */
    private void dem_contact() {
        final EditText et_id = new EditText(this);
        et_id.setHint(R.string.TR_LISTE_CHAT_7);
        new AlertDialog.Builder(this)
                .setTitle(R.string.TR_LISTE_CHAT_3)
                .setView(et_id)
                .setPositiveButton(R.string.TR_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Falls back to account id 0 when the login preferences hold no id_compte.
                        int id_compte = getSharedPreferences(Constants.PREFS_CNX, MODE_PRIVATE).getInt("id_compte", 0);
                        // The typed identifier is trimmed so surrounding spaces are not sent; the
                        // server's answer comes back through WampEnvDem.
                        Sync.wamp_env_demande(ChatActivity.this, id_compte, et_id.getText().toString().trim(), ChatActivity.this);
                    }
                })
                .setNegativeButton(R.string.TR_NON, null)
                .show();
    }

    /**
     * L'onglet des demandes s'abonne dans son onResume ; celui des conversations, déjà connecté,
     * ne le fait que dans son WampConnected, lancé ici après lui : il garde ainsi les réponses
     * aux demandes.
     */
    @Override
    public void WampConnected() {
        // Only fragments that are ChatDialActivity instances are notified. Any other fragment, or
        // a null slot in the list, fails the instanceof test and is skipped.
        for (Fragment onglet : getSupportFragmentManager().getFragments()) {
            if (onglet instanceof ChatDialActivity) {
                ((ChatDialActivity) onglet).WampConnected();
            }
        }
    }

    @Override
    public void WampEnvDem(final String ret) {
        // The answer may arrive on the connection's thread, and a Toast has to be shown from the
        // UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the exact string "true" counts as success; any other reply, such as
                // "false", shows the failure message.
                Toast.makeText(ChatActivity.this, ret.equals("true") ? R.string.TR_LISTE_CHAT_8 : R.string.TR_LISTE_CHAT_9, Toast.LENGTH_LONG).show();
            }
        });
    }
}
