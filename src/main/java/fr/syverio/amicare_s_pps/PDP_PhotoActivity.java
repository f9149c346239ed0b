/*
 * Lets the user take photos with the camera app, attach a comment to each, and upload them all in
 * one multipart POST to the url in the cache received from PDP_DonneesActivity. Three collections
 * stay aligned by index: the ImageAdapter bitmaps shown in the Gallery, the photos JSONArray of
 * comment, path and filename, and the JPEG files on disk. A capture goes from bt_add or
 * onRequestPermissionsResult to creer_photo, which sets path_photo and filename_photo, then to the
 * camera intent and onActivityResult, which decodes, rotates, rewrites the file and appends to
 * both lists. photo_sel makes the comment watcher skip text set by code rather than typed; bt_env
 * asks for confirmation, and choix_dial starts PhotoTask, which posts everything and closes the
 * screen once the server replies.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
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
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.Cust_Dial;
import tools.Reseau;
import tools.StringContentBody;

public class PDP_PhotoActivity extends AppCompatActivity {

    /**
     * PhotoTask parses its "cache" string on each upload to get the url and the fields to send.
     */
    Bundle data;  // Bundle qui contient le JSON caché recu par l'activity precedent (PDP_DonneesActivity)
    /**
     * Entry i describes the bitmap at index i in imageAdapter; each entry holds commentaire, path
     * and filename keys.
     */
    JSONArray photos;  // Liste qui contient les photos prises par l'utilisateur
    Gallery gallery; // Composant gestion de la liste de photo
    ImageAdapter imageAdapter; // Adapter de la liste

    /**
     * Set by the first successful capture and cleared when the last photo is deleted; onCreate
     * reads it to disable the controls at start.
     */
    boolean photos_prises=false;  // indique que les photos ont ete prises, sert pour activer les boutons envoi et suppression

    /**
     * Written by creer_photo before the camera starts and read in onActivityResult, so both always
     * refer to the most recent capture only.
     */
    String path_photo;  // Chemin de la derniere photo creee
    String filename_photo; // Nom du fichier de la derniere photo creee

    /**
     * One-shot flag: the next afterTextChanged call consumes it by resetting it instead of saving
     * the text.
     */
    boolean photo_sel=false; // Indique si la photo est selectionnée (le prochain changement du commentaire n'est pas enregistré)

    /**
     * Stays -1 until the gallery reports a selection; afterTextChanged uses it as the index into
     * photos.
     */
    int current_photo=-1; // Je recupere la position de la photo actuel
    /**
     * Matched in onActivityResult; the permission request uses its own literal code 1, a separate
     * code space.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1;

    private Cust_Dial cust_dial=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdp_photo);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }


        data = getIntent().getExtras();
        gallery=(Gallery)findViewById(R.id.gal_pdp_photo);

        cust_dial=new Cust_Dial();

        // Creation de la liste qui contenant les infos des photos
        photos=new JSONArray();

        // Creation de l'Adatpteur
        imageAdapter=new ImageAdapter(this);

        // Bouton qui permet d'ajouter une photo
        final Button bt_add=(Button)findViewById(R.id.bt_add);
        // With permission granted, an empty file is created first and passed as EXTRA_OUTPUT so
        // the camera app writes the full-size image into it; without a camera app nothing happens.
        bt_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Verifie l'autorisation d'utiliser la camera
                if(ContextCompat.checkSelfPermission(PDP_PhotoActivity.this, Manifest.permission.CAMERA)== PackageManager.PERMISSION_GRANTED){
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                        photo_sel=true;

                        // Creation de la photo
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(creer_photo()));
                        startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                    }

                }
                // sinon je la demande
                else{
                    String[] PERMISSION_CAMERA=new String[1];
                    PERMISSION_CAMERA[0]= Manifest.permission.CAMERA;

                    // Request code 1 is handled in onRequestPermissionsResult, which launches the
                    // camera directly once the user accepts.
                    ActivityCompat.requestPermissions(PDP_PhotoActivity.this,PERMISSION_CAMERA,1);
                }
            }
        });


        // Suppression de la photo selectionnée (fichier, liste d'images et liste JSON)
        Button bt_del=(Button)findViewById(R.id.bt_del);
        bt_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // recupere la position de la gallery
                int indice=gallery.getSelectedItemPosition();

                // Supprime l'image
                imageAdapter.supImage(indice);

                // Notifie le changement de la liste d'images
                imageAdapter.notifyDataSetChanged();

                try {

                    // On delete le fichiers
                    JSONObject photo_suppr= photos.getJSONObject(indice);
                    File file_suppr=new File(photo_suppr.getString("path"));

                    // Si le fichier est supprimé on retire la photo de la liste JSON
                    if(file_suppr.delete()) {
                        // Je cree une nouvelle liste JSON sans la photo supprimée
                        JSONArray photos_nv=new JSONArray();
                        // Je copie tous par dessus en evitant l'image supprimé
                        for (int i=0;i<photos.length();i++){
                            if(i!=indice){
                                photos_nv.put(photos.getJSONObject(i));
                            }
                        }

                        // Remplace la liste
                        photos=photos_nv;

                        // Recupere le composant commentaire
                        EditText et_comm=(EditText) findViewById(R.id.et_pdp_photo_1);

                        // Plus aucune photo : desactivation des boutons et du commentaire
                        if(photos.length()<=0){
                            // Mise agrisé des boutons
                            ((Button)findViewById(R.id.bt_del)).setEnabled(false);
                            ((Button)findViewById(R.id.bt_env)).setEnabled(false);

                            // Reinitiasitaion du remplissage du composant
                            photos_prises=false;
                            photo_sel=false; // la photo n'est pas selectionnée

                            et_comm.setText(""); // on clear le composant commentaire
                        }

                        //sinon
                        else{

                            // After removal the gallery picks a new selection, and that photo's
                            // stored comment is loaded into the editor.
                            int nv_indice=gallery.getSelectedItemPosition(); // je recupere la nouvelle position
                            et_comm.setText(photos.getJSONObject(nv_indice).getString("commentaire")); // je reecrit le commentaire de la nouvelle photo selectionné
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        // Demande la confirmation d'envoie des photo ( les fera passé par le dialog plus bas)
        Button bt_env=(Button)findViewById(R.id.bt_env);
        bt_env.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Si pas de photo , pas d'envoie
                if(photos.length()<=0) {
                    // Shows a dialog instead of sending when the list is empty.
                    cust_dial.aff_dial(PDP_PhotoActivity.this, R.string.TR_PHOTOID_14, R.string.TR_PHOTODP_5, R.string.TR_OK);
                }

                // Sinon lancer l'envoi
                else{
                    // Both buttons share choix_dial, which tells them apart by the which argument.
                    AlertDialog.Builder builder =new AlertDialog.Builder(PDP_PhotoActivity.this);
                    builder.setMessage(getResources().getString(R.string.TR_PHOTODP_6))
                            .setNegativeButton(R.string.TR_NON,choix_dial)
                            .setPositiveButton(R.string.TR_OUI,choix_dial).show();
                }
            }
        });

        // Permet de modifier la note de la photo selectionné
        final EditText et_comm=(EditText)findViewById(R.id.et_pdp_photo_1);
        et_comm.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Si l'image vient d'etre selectionnée on ne fait que remettre l'indicateur a false
                if(!photo_sel) {

                    // sinon on reenregistre le commentaire
                    if (current_photo < photos.length()) {

                        // Enregistre le commentaire pour la photo selectionné
                        try {

                            EditText et_comm = (EditText) findViewById(R.id.et_pdp_photo_1);
                            JSONObject nv_photo = photos.getJSONObject(current_photo);
                            nv_photo.put("commentaire", et_comm.getText().toString());
                            photos.put(current_photo, nv_photo);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                else{
                    photo_sel=false;
                }
            }
        });


        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // current_photo follows every selection so later comment edits land on the right
                // entry.
                current_photo=gallery.getSelectedItemPosition(); // On recupere la position de la gallery

                try {

                    // Si la position depasse la liste JSON des photos on ne fait rien
                    if(gallery.getSelectedItemPosition()<photos.length()) {

                        // Recupere et ecrit le commentaire de la photo selection dans le composant associé
                        // (le changement qu'il provoque n'est pas enregistré)
                        EditText et_comm = (EditText) findViewById(R.id.et_pdp_photo_1);
                        // Set before setText so the watcher call that setText triggers skips
                        // saving and clears the flag.
                        photo_sel=true;
                        et_comm.setText(photos.getJSONObject(gallery.getSelectedItemPosition()).getString("commentaire"));

                        // The editor was disabled in onCreate until a first photo is selected.
                        et_comm.setEnabled(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Desactive les boutons et le commentaire tant qu'aucune photo n'est prise
        if(!photos_prises){
            bt_del.setEnabled(false);
            bt_env.setEnabled(false);
            et_comm.setEnabled(false);
        }


    }

    // Gestion des permissions demandé
    @Override
    public void onRequestPermissionsResult(int requestCode,@NonNull String[] permissions,@NonNull int[] grantResults){
        // Only code 1, the camera request from bt_add, is handled; on refusal nothing happens and
        // pressing bt_add asks again.
        switch (requestCode){
            case 1:
                // Accepte l'appareil photo
                if (grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED){

                    // Re creation de la photo
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

                        // Creation du fichier comme dans bt_add
                        photo_sel=true;
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(creer_photo()));
                        startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                    }
                }
                break;
        }
    }

    //Gestion de la creation de la photo
    @Override
    protected void onActivityResult(int reqCode,int resCode,Intent data){

        // Si il on a reussi a prendre la photo
        if (reqCode == REQUEST_IMAGE_CAPTURE && resCode == RESULT_OK) {

            // Je recupere la taille du composant et la taille de la photo pour calculer le facteur de reduction

            int cibleW= gallery.getWidth(); // Taille en largeur
            int cibleH= gallery.getHeight(); // Taille en hauteur

            // Recupere la taille de l'image sans la decoder
            BitmapFactory.Options bmo=new BitmapFactory.Options();
            bmo.inJustDecodeBounds=true;
            BitmapFactory.decodeFile(path_photo,bmo);

            // Le facteur de reduction est le plus petit des deux rapports
            int photoW = bmo.outWidth;
            int photoH = bmo.outHeight;
            // Integer ratios of photo size to gallery size, the smaller kept so the decoded bitmap
            // still covers the gallery both ways: a 4000x3000 photo in an 800x500 gallery gives
            // min(5, 6) = 5. BitmapFactory rounds inSampleSize down to a power of two, so 5
            // decodes at quarter size, 1000x750.
            int scaleFactor = Math.min(photoW/cibleW, photoH/cibleH);

            // Decodage de l'image
            bmo.inJustDecodeBounds = false;
            bmo.inSampleSize = scaleFactor;
            bmo.inPurgeable = true;
            Bitmap bitmap_ori = BitmapFactory.decodeFile(path_photo, bmo);

            int orient=0;

            try {
                // Je recupere la rotation de la photo prise
                ExifInterface exif = new ExifInterface(path_photo);
                // The default 0 is returned when the file has no orientation tag; only EXIF value
                // 6 needs a 90 degree clockwise turn to appear upright.
                orient = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                Matrix matrix=new Matrix();

                // Seule l'orientation 6 (portrait) est corrigée par une rotation de 90 degrés
                int rotate=0;
                if(orient==6) rotate=90;
                if (rotate!= 0) {
                    matrix.postRotate(rotate);
                    // The rotation swaps width and height, so a 1000x750 bitmap becomes 750x1000.
                    bitmap_ori = Bitmap.createBitmap(bitmap_ori,0,0,bitmap_ori.getWidth(),bitmap_ori.getHeight(),matrix,true);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

            // Ajout de l'image
            imageAdapter.addImage(bitmap_ori);

            // Rafraichi l'image
            gallery.setAdapter(imageAdapter);
            // Setting the adapter again makes the gallery reload its items, and the new last
            // bitmap becomes the selection, which drives onItemSelected.
            gallery.setSelection(gallery.getCount()-1); // Selectionne la derniere photo


            // Enregistrement des infos des photos

            try{
                JSONObject obj_image=new JSONObject();
                obj_image.put("commentaire","");
                obj_image.put("path",path_photo);
                obj_image.put("filename",filename_photo);

                // New entries start with an empty comment, so PhotoTask sends no JSON part for
                // them until the user types one.
                photos.put(obj_image);
            }catch (Exception e){
                e.printStackTrace();
            }

            // Reduit la taille de l'image enregistrée à celle qui est affichée
            Bitmap bitmap_moindre = Bitmap.createScaledBitmap(bitmap_ori, bitmap_ori.getWidth(), bitmap_ori.getHeight(),false);
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(path_photo);
                bitmap_moindre.compress(Bitmap.CompressFormat.JPEG, 50, out);
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if(!photos_prises){
                photos_prises=true;
            }

            // Makes the next comment text change be skipped rather than saved.
            photo_sel=true;

            // J'active les boutons de suppresion et envoie
            ((Button)findViewById(R.id.bt_del)).setEnabled(true);
            ((Button)findViewById(R.id.bt_env)).setEnabled(true);

        }

    }


    // creation du fichier photo dans le memoire de l'application
    public File creer_photo()
    {
        // Creates an empty .jpg in the app's external pictures directory. createTempFile adds a
        // random part after the JPEG_yyyyMMdd_HHmmss prefix, so two captures in the same second
        // still get distinct files. On IOException it returns null and path_photo and
        // filename_photo keep the previous capture's values.
        File image=null;
        try {

            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.FRANCE).format(new Date());
            String imageFileName = "JPEG_" + timeStamp;

            File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            image = File.createTempFile(
                    imageFileName,  /* prefix */
                    ".jpg",         /* suffix */
                    storageDir      /* directory */
            );

            // recupere le path de la photo
            path_photo=image.getAbsolutePath();

            // recupere le nom du fichier
            filename_photo=image.getName();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return image;

    }



    /**
     * Runs the upload off the main thread; its context field must be set before execute, as
     * onPreExecute and onPostExecute use it. A null result means failure, any other result is the
     * server's response body.
     */
    class PhotoTask extends AsyncTask<Void, String, String> {

        private ProgressDialog prog_dial;
        private  Context context;


        @Override
        protected void onPreExecute(){

            // Creation dialog de progression de l'envoi
            prog_dial=ProgressDialog.show(context,"",getResources().getString(R.string.TR_PHOTODP_8),true,true);
            Button bt_env=(Button)findViewById(R.id.bt_env);

            // desactive le bouton d'envoi
            bt_env.setEnabled(false);

        }

        @Override
        protected String doInBackground(Void... params){
            // stays null when the photos could not be sent
            String rep=null;

            try {

                // Recupere le cache
                JSONObject cache=new JSONObject(data.getString("cache"));

                // recupere l'url d'envoie
                URL url=new URL(cache.getString("url"));

                // cree la requete
                HttpClient httpclient=new DefaultHttpClient();
                HttpPost httppost=new HttpPost(url.toString());

                // Les requetes Post possede plusieurs partie, je les implemente grace a MultipartEntityBuilder
                MultipartEntityBuilder multi=MultipartEntityBuilder.create();

                // Ajout des photos :

                for(int i=0;i<photos.length();i++) {
                    JSONObject photo=photos.getJSONObject(i);

                    // ajout de l'image dans la partie multipart
                    FileBody fileBody = new FileBody(new File(photo.getString("path")),photo.getString("filename"),"image/jpeg","UTF-8");
                    multi.addPart(photo.getString("filename") ,fileBody );

                    // Ajout du fichier JSON créé par les notes
                    if(photo.getString("commentaire").length()>0) {

                        // creation du JSON
                        JSONObject json_env=new JSONObject();
                        json_env.put("commentaires",photo.getString("commentaire"));
                        json_env.put("name",photo.getString("filename"));

                        // J'enregistre le JSON dans un fichier
                        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                        File json =File.createTempFile(photo.getString("filename")+"JSON",".json",storageDir);
                        FileOutputStream ous= new FileOutputStream(json);
                        ous.write(json_env.toString().getBytes("UTF-8"));
                        ous.flush();
                        ous.close();

                        // ajout de ce fichier json a la partie multipart
                        FileBody jsonBody=new FileBody(json,photo.getString("filename")+"JSON" ,"application/json", "UTF-8");
                        multi.addPart(photo.getString("filename")+"JSON",jsonBody );

                    }
                }

                // Ajout du cache de chaque element
                Iterator<String> keys=cache.keys();
                while (keys.hasNext()){

                    // je prend l'element
                    String key=keys.next();

                    if(!key.equals("url")) {

                        // id_cam n'est pas envoyé
                        if(key.equals("id_cam")){ }

                        // Je recupere le nom de l'element et sa valeur et je contrue un StringContentBody pour insere dans la partie de la requete
                        else {
                            String val = cache.getString(key);
                            StringContentBody strContent = new StringContentBody(val, ContentType.TEXT_PLAIN, "UTF-8", "8bits");
                            multi.addPart(key, strContent);
                        }
                    }
                }

                // on contruit la requete
                httppost.setEntity(multi.build());

                // Et hop j'envoie
                HttpResponse rep_serv=httpclient.execute(httppost);

                // envoi de la reponse
                rep=EntityUtils.toString(rep_serv.getEntity());
                httpclient.getConnectionManager().shutdown();

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Still null when a JSONException or IOException interrupted the upload.
            return rep;
        }


        /**
         * Expects two strings: a title first, then a message.
         */
        protected void onProgressUpdate(String... progress){

            // Mise a jour du titre et du message de la progression de l'envoi
            prog_dial.setTitle(progress[0]);
            prog_dial.setMessage(progress[1]);
        }

        @Override
        protected void onPostExecute(String rep){
                // On enleve le dialog de progression
                prog_dial.dismiss();

                Button bt_env=(Button)findViewById(R.id.bt_env);

                // Debloquage du bouton d'envoi de la photo
                bt_env.setEnabled(true);

                // Not sent: the photos stay for another try
                if (rep == null) {
                    Toast.makeText(context, R.string.TR_ERR_MSG, Toast.LENGTH_LONG).show();
                    return;
                }

                // Affiche la reponse du serveur
                Toast.makeText(context, rep, Toast.LENGTH_LONG).show();

                // Ferme l'activite apres 3 secondes
                Handler handler=new Handler();
                // The activity closes three seconds later so the server reply stays readable
                // first; the Handler posts to the thread that runs onPostExecute, the main thread.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();

                    }
                },3000);
        }
    }


    // Gestion de la confirmation d'envoi
    private DialogInterface.OnClickListener choix_dial=new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog,int id) {

            // which identifies the pressed button. Positive starts a new PhotoTask only when
            // Reseau.verif_lan returns true, since an AsyncTask instance runs only once; otherwise
            // a toast is shown.
            switch(id){

                // OUI je veux envoyer les photos
                case DialogInterface.BUTTON_POSITIVE:
                    // Si le reseau est disponible

                    if(Reseau.verif_lan(PDP_PhotoActivity.this)){
                        PhotoTask pt=new PhotoTask();
                        pt.context=PDP_PhotoActivity.this;
                        pt.execute();
                    }

                    else{
                        Toast.makeText(PDP_PhotoActivity.this,R.string.TR_PHOTODP_7,Toast.LENGTH_LONG).show();
                    }

                    break;

                // NON : on ferme le dialog
                case DialogInterface.BUTTON_NEGATIVE:
                    // Negative only closes the dialog and keeps every photo.
                    dialog.dismiss();
                    break;
            }

        }
    };


    // Cree la classe qui contiendra les photos

    public class ImageAdapter extends  BaseAdapter{

        private Context context;
        /**
         * Bitmaps in capture order; their indices match the gallery positions and the photos
         * JSONArray.
         */
        private Vector<Bitmap> images;

        public ImageAdapter(Context c){
            context=c;
            images=new Vector<>();

        }

        @Override
        public int getCount(){
            return images.size();
        }

        @Override
        public View getView(int position, View convertView,ViewGroup parent){
            ImageView img;
            // Reuses the recycled ImageView when the gallery passes one, otherwise creates a new
            // one.
            if(convertView == null) {
                img = new ImageView(context);
            }
            else{
                img=(ImageView)convertView;
            }

            img.setImageBitmap(images.get(position));

            return img;
        }

        @Override
        public long getItemId(int id){
            // The position doubles as the id, so ids shift after a deletion.
            return id;
        }

        @Override
        public Object getItem(int item){
            return images.get(item);
        }

        public void addImage(Bitmap b){
            images.add(b);
        }

        public void supImage(int indice){
            // Vector.remove(int) shifts later bitmaps down by one, matching the rebuilt photos
            // array in bt_del.
            images.remove(indice);
        }
    }

    // Gere le menu (accueil et retour)
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_alertes, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean valeur=false;

        int id=item.getItemId();

        // Clears the activities above MainActivity in the task before showing it, then finishes
        // this one.
        if(id==R.id.menu_accueil){
            Intent intent=new Intent(Intent.ACTION_MAIN);

            intent.setClass(this,MainActivity.class);

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();

            valeur=true;
        }

        else if (id == android.R.id.home) {
            // Just finishes; since PDP_DonneesActivity finished itself, the screen before it is
            // shown.
            finish();

            valeur=true;
        }

        else{
            valeur=super.onOptionsItemSelected(item);
        }

        return valeur;
    }
}
