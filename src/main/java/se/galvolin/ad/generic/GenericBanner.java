/*
 * Base for banners that wrap one view and keep a list of listeners; subclasses fire those
 * listeners and implement destroy.
 */
package se.galvolin.ad.generic;

import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Generic Banner
 */
public abstract class GenericBanner {

    private View view;
    /**
     * Copy-on-write, so a listener can be added while a subclass is looping over the list.
     */
    protected List<GenericBannerListener> listeners = new CopyOnWriteArrayList<GenericBannerListener>();

    public GenericBanner(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }

    public void addListener(GenericBannerListener listener) {
        listeners.add(listener);
    }

    public abstract void destroy();

}
