// Stand-in for Google Play services places' AutocompletePrediction (Google's place search and its
// host, Google Play services on a device, are not here): one suggestion for a typed query, a
// Freezable so that the real DataBufferUtils.freezeAndClose can copy it out of its buffer.
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

import com.google.android.gms.common.data.Freezable;

/**
 * Unlike the library's interface, this stub declares no getPlaceTypes.
 */
public interface AutocompletePrediction extends Freezable<AutocompletePrediction> {

    /** Primary and secondary text together; matchStyle (or null) marks the matched words. */
    CharSequence getFullText(CharacterStyle matchStyle);

    CharSequence getPrimaryText(CharacterStyle matchStyle);

    CharSequence getSecondaryText(CharacterStyle matchStyle);

    String getPlaceId();
}
