// Stand-in for Google Play services places' AutocompleteFilter (Google's place search and its
// host, Google Play services on a device, are not here): the country predictions must be in.
package com.google.android.gms.location.places;

public final class AutocompleteFilter {

    final String country; // ISO 3166-1 alpha-2 code, or null for any

    private AutocompleteFilter(String country) {
        this.country = country;
    }

    /**
     * This Builder offers only setCountry, unlike the library's, which also has setTypeFilter.
     */
    public static final class Builder {

        private String country;

        public Builder() {
        }

        public Builder setCountry(String country) {
            this.country = country;
            return this;
        }

        public AutocompleteFilter build() {
            return new AutocompleteFilter(country);
        }
    }
}
