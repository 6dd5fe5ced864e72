/*
 * Parcelable holder of a state's id and name, with getters only. The private Parcel constructor
 * reads the int and then the string in the same order writeToParcel writes them, and CREATOR
 * rebuilds instances through it.
 */
package es.cylevel.odoocrm.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Federal state of an address (res.country.state): id and name, as Odoo relations carry it.
 */
public class State implements Parcelable {

    private int id;
    private String name;

    public State() {
    }

    private State(Parcel in) {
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

    public static final Creator<State> CREATOR = new Creator<State>() {
        @Override
        public State createFromParcel(Parcel parcel) {
            return new State(parcel);
        }

        @Override
        public State[] newArray(int size) {
            return new State[size];
        }
    };

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
