/*
 * Holds a mail activity that Gson builds from JSON, with both dates parsed by
 * DateTimeDeserializer. It travels between Android components as a Parcelable through
 * writeToParcel and CREATOR.
 */
package es.cylevel.odoocrm.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import es.cylevel.odoocrm.utils.jsonutils.DateTimeDeserializer;

import java.util.Date;

public class MailActivity extends BaseModel implements Parcelable{

    private int id;
    /**
     * Stored raw; getSummary turns the value "false" into empty text and throws if the field is
     * null.
     */
    private String summary;
    @JsonAdapter(DateTimeDeserializer.class)
    @SerializedName("date_deadline")
    private Date deadLineDate;
    @JsonAdapter(DateTimeDeserializer.class)
    @SerializedName("done_date")
    private Date doneDate;

    public MailActivity(){}

    /**
     * This constructor is private, so parcels are only read through CREATOR.
     */
    private MailActivity(Parcel in){
        this.id = in.readInt();
        this.summary = in.readString();
        // The read order must mirror writeToParcel: id, summary, deadline millis, done millis.
        // -1 stands for a missing date.
        long deadLineMillis = in.readLong();
        this.deadLineDate = deadLineMillis != -1 ? new Date(deadLineMillis) : null;
        long doneMillis = in.readLong();
        this.doneDate = doneMillis != -1 ? new Date(doneMillis) : null;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(id);
        parcel.writeString(summary);
        // Both dates are written as epoch millis, or -1 when missing (an activity not yet done
        // has no done date).
        parcel.writeLong(deadLineDate != null ? deadLineDate.getTime() : -1);
        parcel.writeLong(doneDate != null ? doneDate.getTime() : -1);
    }

    public static final Creator<MailActivity> CREATOR = new Creator<MailActivity>() {
        @Override
        public MailActivity createFromParcel(Parcel parcel) {
            // Delegates to the private Parcel constructor.
            return new MailActivity(parcel);
        }

        @Override
        public MailActivity[] newArray(int i) {
            // Used when unparceling arrays of this type; the entries start out null.
            return new MailActivity[i];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSummary() {
        return getFalseString(summary);
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public Date getDeadLineDate() {
        return deadLineDate;
    }

    public void setDeadLineDate(Date deadLineDate) {
        this.deadLineDate = deadLineDate;
    }

    public Date getDoneDate() {
        return doneDate;
    }

    public void setDoneDate(Date doneDate) {
        this.doneDate = doneDate;
    }
}
