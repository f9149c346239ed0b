/*
 * Shows ParamFragment as the whole content area of a plain Activity.
 */
package fr.syverio.amicare_s_pps;

import android.app.Activity;
import android.os.Bundle;

/**
 * Page Paramètres : héberge ParamFragment
 */
public class ParamActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getFragmentManager().beginTransaction().replace(android.R.id.content, new ParamFragment()).commit();
    }
}
