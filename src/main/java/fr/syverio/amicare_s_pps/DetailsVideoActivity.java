/*
 * Plays a video given by URL and serial number. It uses a local copy when one exists and otherwise
 * streams the URL. When the sauv_vid preference is on and no copy exists yet, a background task
 * downloads the same URL while playback goes on. The task only gives its file the copy's name once
 * the download has finished. A later launch therefore relies on the copy file existing to know
 * that a complete local version can be played.
 */
package fr.syverio.amicare_s_pps;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Lecture d'une vidéo ; avec la préférence sauv_vid, une copie est gardée sur l'appareil et lue
 * les fois suivantes
 */
public class DetailsVideoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details_video);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Only spaces are escaped: "a b.mp4" becomes "a%20b.mp4", and every other character is
        // passed through unchanged.
        String url = getIntent().getStringExtra("vid_url").replace(" ", "%20");
        // The copy is named after the serial: vid_ser 12 gives video_12.mp4 in the app's private
        // files, and a missing serial gives video_0.mp4.
        File copie = new File(getFilesDir(), "video_" + getIntent().getIntExtra("vid_ser", 0) + ".mp4");

        VideoView vv = (VideoView) findViewById(R.id.vv_video);
        vv.setMediaController(new MediaController(this));
        if (copie.exists()) {
            vv.setVideoURI(Uri.fromFile(copie));
        } else {
            vv.setVideoURI(Uri.parse(url));
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("sauv_vid", false)) {
                // The thread pool executor keeps this download from waiting behind other
                // AsyncTasks on the default serial executor.
                new SauvVideoTask(copie).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            }
        }
        vv.start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Télécharge la vidéo dans un fichier temporaire, renommé en copie une fois complet
     */
    private static class SauvVideoTask extends AsyncTask<String, Void, Void> {
        private final File copie;

        SauvVideoTask(File copie) {
            this.copie = copie;
        }

        @Override
        protected Void doInBackground(String... params) {
            // onCreate plays any file that carries the copy's name as if it were complete, so
            // bytes are written under a different name until the last one arrives.
            File temp = new File(copie.getPath() + ".part");
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(params[0]).openConnection();
                // Any status other than 200 writes nothing, so the next launch streams again.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                        byte[] buf = new byte[8192];
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            out.write(buf, 0, n);
                        }
                    }
                    temp.renameTo(copie);
                }
                conn.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
                // Removing the partial file keeps a failed download from leaving a stray .part
                // file beside the copies.
                temp.delete();
            }
            return null;
        }
    }
}
