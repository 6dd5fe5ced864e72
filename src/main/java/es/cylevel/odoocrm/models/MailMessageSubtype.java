/*
 * Parcelable holder of a message subtype's id and name. The private Parcel constructor reads the
 * int first and then the string, exactly as writeToParcel writes them, and CREATOR uses that
 * constructor to rebuild instances. The setters let code fill an empty instance field by field.
 */
package es.cylevel.odoocrm.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Subtype of a message (mail.message.subtype): id and name, as Odoo relations carry it.
 */
public class MailMessageSubtype implements Parcelable {

    private int id;
    private String name;

    public MailMessageSubtype() {
    }

    /**
     * Read order must mirror writeToParcel: the id first, then the name.
     */
    private MailMessageSubtype(Parcel in) {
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

    public static final Creator<MailMessageSubtype> CREATOR = new Creator<MailMessageSubtype>() {
        @Override
        public MailMessageSubtype createFromParcel(Parcel parcel) {
            return new MailMessageSubtype(parcel);
        }

        @Override
        public MailMessageSubtype[] newArray(int size) {
            return new MailMessageSubtype[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
