/*
 * Builds full-size DayView pages for a ViewSwitcher. All pages are fed by one EventLoader created
 * from the given resource, and getEventLoader hands that loader to the owner.
 */
package tools;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ViewSwitcher;

import com.google.code.yadview.DayView;
import com.google.code.yadview.EventLoader;
import com.google.code.yadview.EventResource;

/**
 * Crée les vues jour de l'agenda, qui chargent leurs événements par un même chargeur
 */
public class AgdDayViewFactory implements ViewSwitcher.ViewFactory {
    private final Context cont;
    private final EventLoader loader;

    public AgdDayViewFactory(ViewSwitcher vs, EventResource resource, Context context) {
        cont = context;
        loader = new EventLoader(resource);
    }

    @Override
    public View makeView() {
        // A ViewSwitcher asks its factory for two views, and both receive this same loader
        // instance.
        DayView dv = new DayView(cont, loader);
        dv.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return dv;
    }

    public EventLoader getEventLoader() {
        return loader;
    }
}
