/*
 * Holds the filters for a contact search and carries them between screens as a Parcelable. Setters
 * fill the fields one by one, and writeToParcel and the private Parcel constructor must handle
 * exactly the same fields in the same order, or every later field is read from the wrong bytes.
 * Nullable strings and parcelables are written as nulls, and the enum is written by its name.
 */
package es.cylevel.odoocrm.contact.searchcontacts;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Contact filters chosen in the search screen (or by the map), read by
 * PartnerRepository.searchPartnersByFilters. The Parcel constructor reads the fields in the order
 * writeToParcel writes them.
 */
public class ContactSearchParams implements Parcelable {

    private String partnerName;
    private String industryName;
    private String phone;
    private String place;
    private LatLng userLocation;
    /**
     * Kilometres around userLocation; 0 means no distance filter.
     */
    private double distance;
    private ContactTypeFilter contactTypeFilter;
    private ContactTypeFilter.ContactType contactType;
    private boolean withOpenOpportunities;
    private LatLngBounds bounds;

    /**
     * Every field starts as null, 0 or false.
     */
    public ContactSearchParams() {
    }

    /**
     * Sets only the location and radius, as for a search around the user; every other filter keeps
     * its default.
     */
    public ContactSearchParams(LatLng userLocation, double distance) {
        this.userLocation = userLocation;
        this.distance = distance;
    }

    /**
     * Reads go in the same order as writeToParcel, so a new field must be added at the same place
     * in both methods.
     */
    private ContactSearchParams(Parcel in) {
        partnerName = in.readString();
        industryName = in.readString();
        phone = in.readString();
        place = in.readString();
        userLocation = in.readParcelable(LatLng.class.getClassLoader());
        distance = in.readDouble();
        contactTypeFilter = in.readParcelable(ContactTypeFilter.class.getClassLoader());
        // The enum travels as its name string, and null is written as null, so it comes back as
        // null. valueOf throws IllegalArgumentException if a constant was renamed between writing
        // and reading.
        String type = in.readString();
        contactType = type == null ? null : ContactTypeFilter.ContactType.valueOf(type);
        // The boolean is stored as one byte: true is written as 1, and 1 != 0 reads back as true.
        withOpenOpportunities = in.readByte() != 0;
        bounds = in.readParcelable(LatLngBounds.class.getClassLoader());
    }

    /**
     * There are no file descriptors among the fields, so no content flags are set.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(partnerName);
        parcel.writeString(industryName);
        parcel.writeString(phone);
        parcel.writeString(place);
        // writeParcelable records the class of the value, so readParcelable needs a class loader
        // that can load LatLng.
        parcel.writeParcelable(userLocation, flags);
        parcel.writeDouble(distance);
        parcel.writeParcelable(contactTypeFilter, flags);
        parcel.writeString(contactType == null ? null : contactType.name());
        parcel.writeByte((byte) (withOpenOpportunities ? 1 : 0));
        parcel.writeParcelable(bounds, flags);
    }

    /**
     * Parcelable requires a public static field named CREATOR to rebuild instances and arrays.
     */
    public static final Creator<ContactSearchParams> CREATOR = new Creator<ContactSearchParams>() {
        @Override
        public ContactSearchParams createFromParcel(Parcel parcel) {
            return new ContactSearchParams(parcel);
        }

        @Override
        public ContactSearchParams[] newArray(int size) {
            return new ContactSearchParams[size];
        }
    };

    public String getPartnerName() {
        return partnerName;
    }

    public void setPartnerName(String partnerName) {
        this.partnerName = partnerName;
    }

    public String getIndustryName() {
        return industryName;
    }

    public void setIndustryName(String industryName) {
        this.industryName = industryName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public LatLng getUserLocation() {
        return userLocation;
    }

    public void setUserLocation(LatLng userLocation) {
        this.userLocation = userLocation;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public ContactTypeFilter getContactTypeFilter() {
        return contactTypeFilter;
    }

    public void setContactTypeFilter(ContactTypeFilter contactTypeFilter) {
        this.contactTypeFilter = contactTypeFilter;
    }

    public ContactTypeFilter.ContactType getContactType() {
        return contactType;
    }

    public void setContactType(ContactTypeFilter.ContactType contactType) {
        this.contactType = contactType;
    }

    public boolean isWithOpenOpportunities() {
        return withOpenOpportunities;
    }

    public void setWithOpenOpportunities(boolean withOpenOpportunities) {
        this.withOpenOpportunities = withOpenOpportunities;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public void setBounds(LatLngBounds bounds) {
        this.bounds = bounds;
    }
}
