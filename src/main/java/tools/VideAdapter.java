/*
 * Shows each string of a list in a row layout and writes the item into the row's tv_lempty_contenu
 * text view. The row is inflated only when no recycled view is supplied.
 */
package tools;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import fr.syverio.amicare_s_pps.R;

import java.util.List;

public class VideAdapter extends ArrayAdapter<String> {

    Context context;
    int id_layout ;

    public VideAdapter(Context l_context, int l_id_layout, List<String> liste)
    {
        super(l_context,l_id_layout,liste);
        context = l_context;
        id_layout = l_id_layout;
    }

    public View getView(int pos, View convertView, ViewGroup parent) {
        final String texte = getItem(pos);
        if(convertView ==null)
        {
            // The context must be an Activity, because the inflater is taken from it by a cast.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            convertView = inflater.inflate(id_layout, parent, false);
        }

        // The layout passed to the constructor must contain this view.
        TextView tv_contenu = (TextView)convertView.findViewById(R.id.tv_lempty_contenu);
        tv_contenu.setText(texte);
        return convertView;
    }
}
