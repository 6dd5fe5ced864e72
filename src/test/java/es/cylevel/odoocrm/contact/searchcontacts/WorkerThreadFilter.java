/*
 * Robolectric shadow for android.widget.Filter, enabled by SearchContactsActivityTest's @Config,
 * that sends every filter(constraint, listener) call to Android's own implementation.
 */
package es.cylevel.odoocrm.contact.searchcontacts;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.Filter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's own Filter shadow filters on the calling (main) thread, where the Places
 * adapter's Tasks.await refuses to run; this one keeps Android's filter, which filters on its
 * worker thread and publishes on the main looper as on a device.
 */
@Implements(Filter.class)
public class WorkerThreadFilter {

    /**
     * Robolectric injects the Filter instance this shadow stands for.
     */
    @RealObject
    private Filter realObject;

    @Implementation
    protected void filter(CharSequence constraint, Filter.FilterListener listener) {
        // The @Direct reflector calls the unshadowed method body, so the call does not loop back
        // into this shadow.
        reflector(FilterReflector.class, realObject).filter(constraint, listener);
    }

    @ForType(Filter.class)
    interface FilterReflector {
        @Direct
        void filter(CharSequence constraint, Filter.FilterListener listener);
    }
}
