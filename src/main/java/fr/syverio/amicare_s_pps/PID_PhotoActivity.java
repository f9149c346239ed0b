/*
 * Lets the user take a photo with the device camera app and upload it together with the cache
 * string received from PID_DonneesActivity. The photo button checks the camera permission, creates
 * a file through creer_photo and starts the capture with that file as output. onActivityResult
 * then decodes the picture at a reduced size, rotates it from its EXIF orientation, shows it and
 * overwrites the file with the result. path_photo is shared by all these steps and survives
 * recreation through onSaveInstanceState. The send button asks for confirmation and checks the
 * network. It then runs PhotoTask, which posts a multipart form in the background and closes the
 * activity once a reply arrives.
 */
package fr.syverio.amicare_s_pps;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import tools.Cust_Dial;
import tools.Reseau;
import tools.StringContentBody;

public class PID_PhotoActivity extends AppCompatActivity {

    //cust_dial: Affichage des dialogues personnalises
    private Cust_Dial cust_dial=null;

    /**
     * Request code passed to startActivityForResult and checked in onActivityResult to recognise
     * the capture result.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1; //Constante de prise de photo

    Bundle data; //Bundle contenant le cache
    ImageView iv_photo; //Imageview qui affiche la photo
    String path_photo; //Chemin de la photo
    /**
     * Set only once onActivityResult has handled a successful capture; until then the send button
     * shows a dialog instead of offering the upload.
     */
    boolean photo_prise=false;  //True si une photo a ete prise

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pid_photo);
        // The camera app may run while this activity is destroyed; the path stored by
        // onSaveInstanceState is restored here so onActivityResult can still find the file.
        if (savedInstanceState != null)     //Recree pendant que l'appareil photo etait ouvert
            path_photo = savedInstanceState.getString("path_photo");

        //Barre de menu personnalisee
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        data=getIntent().getExtras();
        cust_dial=new Cust_Dial();  //Initialisation dialogues personnalises

        iv_photo = findViewById(R.id.iv_pid_photo_2);   //Recuperation de l'imageview
        // The view is not laid out yet during onCreate, so these sizes are only logged;
        // onActivityResult reads them again when it needs them.
        int cibleW = iv_photo.getWidth();   //Recuperer la largeur de l'imageview
        int cibleH = iv_photo.getHeight();  //Recuperer la hauteur de l'imageview
        Log.i("taille",String.valueOf(cibleW));
        Log.i("tt",String.valueOf(cibleH));

        //Bouton qui lance l'activite photo
        Button bt_photo=findViewById(R.id.bt_photo);
        bt_photo.setOnClickListener             (new View.OnClickListener() {  //Click sur le bouton photo
            @Override
            public void onClick(View v) {
                //Verification de la permission pour API level 23+
                if (ContextCompat.checkSelfPermission(PID_PhotoActivity.this,
                        Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED) {

                    // Giving EXTRA_OUTPUT makes the camera app write the full image to the file
                    // instead of returning a thumbnail in the result intent.
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Ensure that there's a camera activity to handle the intent
                    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                        // creer_photo also sets path_photo, the path onActivityResult later reads
                        // back.
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(creer_photo()));  //On place le chemin de sauvegarde dans extra output
                        startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                    }
                } else {

                    final String[] PERMISSION_CAMERA ={Manifest.permission.CAMERA};
                    // Request code 1 is handled in onRequestPermissionsResult, which starts the
                    // capture itself once permission is granted, so the user need not tap again.
                    ActivityCompat.requestPermissions(PID_PhotoActivity.this,
                            PERMISSION_CAMERA,
                            1);
                }
            }
        });


        //Bouton qui envoie les données au serveur
        Button bt_env=findViewById(R.id.bt_env);
        bt_env.setOnClickListener               (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!photo_prise)         //Verifie si une photo a deja ete prise
                    cust_dial.aff_dial(PID_PhotoActivity.this,R.string.TR_PHOTOID_14,R.string.TR_PHOTOID_15,R.string.TR_OK);   //Fonction de dialogue par defaut
                else{
                    AlertDialog.Builder builder = new AlertDialog.Builder(PID_PhotoActivity.this);    //Fonction de dialogue affichant oui et non
                    // Both buttons share choix_dial, which tells them apart by its which argument.
                    builder.setMessage(getResources().getString(R.string.TR_PHOTOID_16))
                            .setNegativeButton(R.string.TR_NON, choix_dial)
                            .setPositiveButton(R.string.TR_OUI, choix_dial).show();
                }
            }
        });
    }


    //Methode utilisee pour les permissions
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // Repeats the photo button's capture start; a refusal or an empty result array does
            // nothing.
            case 1: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Ensure that there's a camera activity to handle the intent
                    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(creer_photo()));  //On place le chemin de sauvegarde dans extra output
                        startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                    }
                }
            }

        }
    }

    // Evenements choix de dialogue (appui bouton OUI/NON du dialogue de confirmation d'envoi)
    private DialogInterface.OnClickListener choix_dial = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                //En cas de choix OUI on verifie le reseau en utilisant verif_lan
                //puis on poursuit le traitement
                case DialogInterface.BUTTON_POSITIVE:
                    // The upload starts only when Reseau.verif_lan returns true; otherwise only a
                    // toast is shown.
                    if(Reseau.verif_lan(PID_PhotoActivity.this)) {
                        PhotoTask photoTask = new PhotoTask();
                        // context must be set before execute, because onPreExecute builds the
                        // progress dialog with it.
                        photoTask.context=PID_PhotoActivity.this;
                        photoTask.execute();
                    }
                    else
                        Toast.makeText(PID_PhotoActivity.this, R.string.TR_PHOTOID_17, Toast.LENGTH_LONG).show();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();       //Retour au dialogue
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { //Place la photo dans l'imageview
        // A cancelled or failed capture changes nothing: photo_prise and the displayed image stay
        // as they were.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            // By now the view is laid out, so its size is the target for subsampling.
            int cibleW = iv_photo.getWidth();
            int cibleH = iv_photo.getHeight();
            BitmapFactory.Options options = new BitmapFactory.Options();

            // This first pass reads only the image dimensions, without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path_photo, options);

            int photoW = options.outWidth;
            int photoH = options.outHeight;
            // Example: a 4000x3000 photo and an 800x600 view give min(5, 5) = 5. The decoder
            // rounds inSampleSize down to a power of two, so it decodes at a quarter per side,
            // 1000x750. A result of 0 or 1 decodes at full size.
            int scaleFactor = Math.min(photoW / cibleW, photoH / cibleH);

            options.inJustDecodeBounds = false;
            options.inSampleSize = scaleFactor;
            options.inPurgeable = true;

            //Photo prise dans path, stockee dans image
            Bitmap image = BitmapFactory.decodeFile(path_photo, options);

            //Rotation
            try{
                ExifInterface exif = new ExifInterface(path_photo);
                int angle = 0;
                // Orientation 6 and 8 are the EXIF values for a 90 and a 270 degree clockwise
                // rotation. Any other value, including undefined, leaves the bitmap as decoded.
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                Matrix matrix = new Matrix();   //Creation d'une matrice de transformation
                Log.i("test rot",String.valueOf(orientation));
                if (orientation == 6) {
                    angle=90;
                }
                if (orientation == 8) {
                    angle=270;
                }
                if(angle!=0) {
                    matrix.postRotate(angle);
                    // createBitmap returns a new bitmap whose width and height are swapped for
                    // these angles.
                    image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);    //Place l'image dans le bitmap en le tournant de angle
                }
            }
            catch (IOException e)
            {e.printStackTrace();}

            //Affichage image
            iv_photo.setImageBitmap(image);

            //Sauvegarde de la photo a la taille affichee
            Bitmap image_resize=Bitmap.createScaledBitmap(image,image.getWidth(),image.getHeight(),false);  //Creation du bitmap ajuste
            FileOutputStream out = null;
            try {
                // The subsampled, rotated bitmap replaces the camera's file at JPEG quality 50, so
                // PhotoTask uploads this reduced version rather than the full capture.
                out = new FileOutputStream(path_photo);
                image_resize.compress(Bitmap.CompressFormat.JPEG, 50, out); //Sauvegarde l'image dans out
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // From here on the send button offers the upload; a later capture makes a new file,
            // and path_photo then points to it.
            photo_prise=true;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("path_photo", path_photo);   //L'appareil photo ecrit la photo a ce chemin
    }

    //Creation de l'emplacement de sauvegarde de la photo
    public File creer_photo(){
        File dest_photo=null;
        try {
            // The timestamp only makes the prefix readable; createTempFile inserts its own random
            // digits before .jpg, so two calls in the same second still get distinct files.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.FRANCE).format(new Date());
            String nom_photo = "JPEG_" + timeStamp;
            File stockage = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            dest_photo = File.createTempFile(nom_photo, ".jpg", stockage); //Creation du fichier photo
            path_photo = dest_photo.getAbsolutePath();   //Stockage du chemin de la photo
        }
        catch (IOException e)
        {e.printStackTrace();}
        // Returns null when the file could not be created, and path_photo then keeps its previous
        // value.
        return dest_photo;
    }


    //Gestion des selections du menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_alertes, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retour = true;
        int id = item.getItemId();                              //Recuperation de la selection

        if (id == R.id.menu_accueil) {                          //Appui sur Accueil
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClass(this, MainActivity.class);
            // CLEAR_TOP removes the activities above an existing MainActivity in the back stack,
            // so going home drops this screen instead of stacking a new MainActivity on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);    //Renvoie à l'activité main
            startActivity(intent);
            finish();
        } else if (id == android.R.id.home) {                               //Appui sur <-
            // The toolbar up arrow just closes this screen, returning to whatever started it.
            finish();
        } else retour = super.onOptionsItemSelected(item);      //Appui sur une autre touche
        return retour;
    }

    //Envoi de la photo et des donnees du cache au serveur
    class PhotoTask extends AsyncTask<URL,Integer,String>  //Liste des actions a realiser pour envoyer la demande
    {
        private ProgressDialog prog_dial;
        private Context context;

        @Override
        protected void onPreExecute()   //Affiche la barre de chargement
        {
            // The dialog is indeterminate and not cancelable, and the send button is disabled, so
            // no second upload can start while this one runs.
            prog_dial=ProgressDialog.show(context,"",PID_PhotoActivity.this.getResources().getString(R.string.TR_PHOTOID_18),true,false);
            Button bt_env=findViewById(R.id.bt_env);
            bt_env.setEnabled(false);
        }

        @Override
        protected String doInBackground(URL... urls)
        {
            String rep=null;    //Reste null si la photo n'a pas pu etre envoyee
            try
            {
                // This is the string PID_DonneesActivity put in the intent: sw, ver, id, url,
                // id_cam when set, and the pairs tagged c.
                JSONObject cache=new JSONObject(data.getString("cache"));   //Recuperation du cache
                URL serveur=new URL(cache.getString("url"));    //Recuperation de l'url puis envoi au serveur
                HttpClient client_http=new DefaultHttpClient();  //Connexion
                HttpPost requete=new HttpPost(serveur.toString());

                MultipartEntityBuilder construct_formulaire = MultipartEntityBuilder.create();

                // The photo goes into the form under the part name PHIDDTY, which is also given as
                // its file name.
                FileBody fichier=new FileBody(new File(path_photo), "PHIDDTY", "image/jpeg", "UTF-8");

                construct_formulaire.addPart("PHIDDTY",fichier);

                //On parcoure le cache et on ajoute les couples nom-signal au formulaire
                Iterator<String> iter = cache.keys();
                while(iter.hasNext()) { //Tant qu'il y a des donnees dans l'iterateur
                    String key = iter.next();
                    // url is only the destination and id_cam is not sent; every other cache entry
                    // becomes a plain-text part named after its key.
                    if(!key.equals("url") && !key.equals("id_cam")) {
                        String val = cache.getString(key);
                        StringContentBody valeur=new StringContentBody(val,ContentType.TEXT_PLAIN,"UTF-8","8bits");
                        construct_formulaire.addPart(key,valeur);
                    }

                }
                requete.setEntity(construct_formulaire.build());      //Ajout du formulaire rempli a la requete

                //Retour serveur
                HttpResponse httprep = client_http.execute(requete); //Execute la requete et stocke la reponse du serveur dans httprep
                // rep is the response object's string form, not its body. Any reply, whatever its
                // status code, makes it non-null; only a JSONException or IOException leaves it
                // null.
                rep = httprep.toString();
                // Consuming the entity releases the connection before the client's connection
                // manager is shut down.
                EntityUtils.consume(httprep.getEntity());
                client_http.getConnectionManager().shutdown();
            }
            catch (JSONException | IOException e)
            { e.printStackTrace(); }
            return rep;
        }

        @Override
        protected void onPostExecute(String rep){   //Ferme la barre de chargement puis l'activite apres 3 secondes
            prog_dial.dismiss();
            Button bt_env = findViewById(R.id.bt_env);
            bt_env.setEnabled(true);
            if (rep == null) {  //Non envoyee : la photo reste pour un nouvel essai
                Toast.makeText(PID_PhotoActivity.this, R.string.TR_ERR_MSG, Toast.LENGTH_LONG).show();
                return;
            }
            // The Handler is created in onPostExecute, which runs on the main thread, so finish
            // runs there 3000 ms after a reply.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    PID_PhotoActivity.this.finish();
                }
            }, 3000);
        }
    }
}
