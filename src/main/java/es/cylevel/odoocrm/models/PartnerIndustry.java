/*
 * Parcelable holder of an industry's id and name, with getters only, so this class never assigns
 * them apart from restoring them from a Parcel. The private constructor reads the int and then the
 * string in the order writeToParcel writes them.
 */
package es.cylevel.odoocrm.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Industry of a partner (res.partner.industry): id and name, as Odoo relations carry it.
 */
public class PartnerIndustry implements Parcelable {

    private int id;
    private String name;

    public PartnerIndustry() {
    }

    private PartnerIndustry(Parcel in) {
        id = in.readInt();
        name = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(id);
        parcel.writeString(name);
    }

    public static final Creator<PartnerIndustry> CREATOR = new Creator<PartnerIndustry>() {
        @Override
        public PartnerIndustry createFromParcel(Parcel parcel) {
            return new PartnerIndustry(parcel);
        }

        @Override
        public PartnerIndustry[] newArray(int size) {
            return new PartnerIndustry[size];
        }
    };

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
