/*
 * Holds one message attached to a record, read by Gson, with the subtype, author and date each
 * parsed by its own deserializer. It passes between Android components as a Parcelable.
 * writeToParcel and the private Parcel constructor handle the fields in the same order: id, model,
 * resId, body, type, subtype, date millis, author, avatar. Changing one without the other misreads
 * every later field.
 */
package es.cylevel.odoocrm.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import es.cylevel.odoocrm.utils.jsonutils.ContactDeserializer;
import es.cylevel.odoocrm.utils.jsonutils.DateTimeDeserializer;
import es.cylevel.odoocrm.utils.jsonutils.MessageSubtypeDeserializer;

import java.util.Date;

public class MailMessage extends BaseModel implements Parcelable{

    private int id;
    /**
     * model names the kind of record and resId its id; MailMessageRepository filters on both, for
     * example res.partner together with a partner id.
     */
    private String model;
    @SerializedName("res_id")
    private int resId;
    /**
     * Comes from the body key; getMessageContent maps "false" to empty text.
     */
    @SerializedName("body")
    private String messageContent;
    @SerializedName("message_type")
    private String type;
    @JsonAdapter(MessageSubtypeDeserializer.class)
    @SerializedName("subtype_id")
    private MailMessageSubtype subtype;
    @JsonAdapter(DateTimeDeserializer.class)
    @SerializedName("date")
    private Date registerDate;
    @JsonAdapter(ContactDeserializer.class)
    @SerializedName("author_id")
    private Partner author;
    @SerializedName("author_avatar")
    private String authorAvatar;

    public MailMessage(){}

    private MailMessage(Parcel in){
        this.id = in.readInt();
        this.model = in.readString();
        this.resId = in.readInt();
        this.messageContent = in.readString();
        this.type = in.readString();
        // Both nested parcelables are loaded with the class loader of State, a class of this same
        // package.
        this.subtype = in.readParcelable(State.class.getClassLoader());
        // No null marker is read, so the restored date is never null.
        this.registerDate = new Date(in.readLong());
        this.author = in.readParcelable(State.class.getClassLoader());
        this.authorAvatar = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(id);
        parcel.writeString(model);
        parcel.writeInt(resId);
        parcel.writeString(messageContent);
        parcel.writeString(type);
        // writeParcelable also accepts null, and readParcelable then gives null back for subtype
        // or author.
        parcel.writeParcelable(subtype, flags);
        // registerDate must be non-null here, since getTime is called on it with no -1 fallback as
        // in MailActivity.
        parcel.writeLong(registerDate.getTime());
        parcel.writeParcelable(author, flags);
        parcel.writeString(authorAvatar);
    }

    public static final Creator<MailMessage> CREATOR = new Creator<MailMessage>() {
        @Override
        public MailMessage createFromParcel(Parcel parcel) {
            return new MailMessage(parcel);
        }

        @Override
        public MailMessage[] newArray(int i) {
            return new MailMessage[i];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * The four String getters pass through getFalseString, so a null field throws when it is read.
     */
    public String getModel() {
        return getFalseString(model);
    }

    public void setModel(String model) {
        this.model = model;
    }

    public int getResId() {
        return resId;
    }

    public void setResId(int resId) {
        this.resId = resId;
    }

    public String getMessageContent() {
        return getFalseString(messageContent);
    }

    public void setMessageContent(String messageContent) {
        this.messageContent = messageContent;
    }

    public String getType() {
        return getFalseString(type);
    }

    public void setType(String type) {
        this.type = type;
    }

    public MailMessageSubtype getSubtype() {
        return subtype;
    }

    public void setSubtype(MailMessageSubtype subtype) {
        this.subtype = subtype;
    }

    public Date getRegisterDate() {
        return registerDate;
    }

    public void setRegisterDate(Date registerDate) {
        this.registerDate = registerDate;
    }

    public Partner getAuthor() {
        return author;
    }

    public void setAuthor(Partner author) {
        this.author = author;
    }

    public String getAuthorAvatar() {
        return getFalseString(authorAvatar);
    }

    public void setAuthorAvatar(String authorAvatar) {
        this.authorAvatar = authorAvatar;
    }
}
