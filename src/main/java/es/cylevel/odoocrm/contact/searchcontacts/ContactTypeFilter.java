/*
 * Describes one choice in the contact type spinner: an enum type plus the text it shows. Identity
 * rests on the type alone, so entries built again with different labels still match for equals,
 * hashCode and spinner selection. It is a Parcelable that writes the type name followed by the
 * label.
 */
package es.cylevel.odoocrm.contact.searchcontacts;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of the contact type spinner: the type and the label it shows. Two entries are equal
 * when their types are, so a saved entry is found again in a new list.
 */
public class ContactTypeFilter implements Parcelable {

    public enum ContactType {
        ALL,
        COMPANY_CUSTOMER,
        COMPANY_NOT_CUSTOMER,
        INDIVIDUAL_CUSTOMER,
        INDIVIDUAL_NOT_CUSTOMER
    }

    private final ContactType type;
    private final String name;

    public ContactTypeFilter(ContactType type, String name) {
        this.type = type;
        this.name = name;
    }

    /**
     * Reads the type name and then the label, mirroring writeToParcel. valueOf fails on a null or
     * unknown name.
     */
    private ContactTypeFilter(Parcel in) {
        type = ContactType.valueOf(in.readString());
        name = in.readString();
    }

    public ContactType getType() {
        return type;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ContactTypeFilter && ((ContactTypeFilter) o).type == type;
    }

    @Override
    public int hashCode() {
        return type.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // type must not be null here, since calling name() on null throws NullPointerException.
        parcel.writeString(type.name());
        parcel.writeString(name);
    }

    public static final Creator<ContactTypeFilter> CREATOR = new Creator<ContactTypeFilter>() {
        @Override
        public ContactTypeFilter createFromParcel(Parcel parcel) {
            return new ContactTypeFilter(parcel);
        }

        @Override
        public ContactTypeFilter[] newArray(int size) {
            return new ContactTypeFilter[size];
        }
    };
}
