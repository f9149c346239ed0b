/*
 * Serves tab_nb pages: position 0 builds a new conversation list fragment and position 1 a new
 * contact request fragment.
 */
package fr.syverio.amicare_s_pps;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * Swipe entre onglets conversations
 */
public class ChatPager extends FragmentStatePagerAdapter {
    /**
     * Tab count given by the caller and returned as is by getCount.
     */
    int tab_nb;

    public ChatPager(FragmentManager fm, int l_tab_nb) {
        super(fm);
        tab_nb = l_tab_nb;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new ChatDialActivity();
            case 1:
                return new ChatContactActivity();
        }
        // Any position other than 0 or 1 gets null.
        return null;
    }

    // Nombre d'onglets
    @Override
    public int getCount() {
        return tab_nb;
    }
}
