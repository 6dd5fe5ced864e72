/*
 * Holds one contact record, filled by Gson from server JSON whose keys differ from the field names
 * where a SerializedName is given, and passed between Android components as a Parcelable. The
 * private Parcel constructor must read values in exactly the order writeToParcel writes them, and
 * CREATOR connects Android's unparcelling to that constructor. Most string getters pass their
 * field through getFalseString inherited from BaseModel, while every setter stores its argument
 * unchanged. The company type, both flags, coordinates, state, industry and activity ids are
 * returned as stored.
 */
package es.cylevel.odoocrm.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import es.cylevel.odoocrm.utils.jsonutils.EmptyStringAsNullDeserializer;

import java.util.ArrayList;
import java.util.List;

public class Partner extends BaseModel implements Parcelable {

    private int id;
    private String name;
    private String phone;
    private String city;
    private String street;
    private String email;
    private String website;
    /**
     * Each SerializedName gives the server's JSON key for the field, so "zip" fills postalCode and
     * "partner_latitude" fills latitude.
     */
    @SerializedName("company_type") private String companyType;
    @SerializedName("is_company") private boolean isCompany;
    @SerializedName("is_customer") private boolean isCustomer;
    @SerializedName("zip") private String postalCode;
    @SerializedName("partner_latitude") private float latitude;
    @SerializedName("partner_longitude") private float longitude;
    @SerializedName("activity_ids") private List<Integer> activities;
    /**
     * The state and industry fields are deserialized through EmptyStringAsNullDeserializer instead
     * of Gson's default object mapping.
     */
    @JsonAdapter(EmptyStringAsNullDeserializer.class)
    @SerializedName("state_id") private State state;
    @JsonAdapter(EmptyStringAsNullDeserializer.class)
    @SerializedName("industry_id") private PartnerIndustry partnerIndustry;

    public Partner() {
    }

    /**
     * Reads values in the same sequence writeToParcel writes them. Reordering either side without
     * the other would shift every later value onto the wrong field.
     */
    private Partner(Parcel in) {
        id = in.readInt();
        name = in.readString();
        phone = in.readString();
        city = in.readString();
        street = in.readString();
        email = in.readString();
        website = in.readString();
        companyType = in.readString();
        // Booleans travel as single bytes, and any nonzero byte counts as true, matching the 1 or
        // 0 written in writeToParcel.
        isCompany = (in.readByte() != 0);
        isCustomer = (in.readByte() != 0);
        postalCode = in.readString();
        // Each nested Parcelable is read with its own class's loader so the right type can be
        // rebuilt.
        state = in.readParcelable(State.class.getClassLoader());
        partnerIndustry = in.readParcelable(PartnerIndustry.class.getClassLoader());
        latitude = in.readFloat();
        longitude = in.readFloat();
        // readList fills an existing list rather than returning one, so a fresh list has to be
        // created first.
        activities = new ArrayList<>();
        in.readList(activities, null);
    }

    @Override
    public int describeContents() {
        // No special parcel contents such as file descriptors are declared.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(phone);
        dest.writeString(city);
        dest.writeString(street);
        dest.writeString(email);
        dest.writeString(website);
        dest.writeString(companyType);
        dest.writeByte((byte) (isCompany ? 1 : 0));
        dest.writeByte((byte) (isCustomer ? 1 : 0));
        dest.writeString(postalCode);
        // A null state or industry is passed straight to writeParcelable, which records the null
        // so the constructor reads it back as null.
        dest.writeParcelable(state, flags);
        dest.writeParcelable(partnerIndustry, flags);
        dest.writeFloat(latitude);
        dest.writeFloat(longitude);
        dest.writeList(activities);
    }

    /**
     * Android looks up this static field to rebuild a Partner from a Parcel and to allocate arrays
     * of them.
     */
    public static final Creator<Partner> CREATOR = new Creator<Partner>() {
        @Override
        public Partner createFromParcel(Parcel in) {
            return new Partner(in);
        }

        @Override
        public Partner[] newArray(int size) {
            return new Partner[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        // Unlike companyType and the other non-string fields, the text fields are returned through
        // getFalseString rather than as stored.
        return getFalseString(name);
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return getFalseString(phone);
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCity() {
        return getFalseString(city);
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getStreet() {
        return getFalseString(street);
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getEmail() {
        return getFalseString(email);
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getWebsite() {
        return getFalseString(website);
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getCompanyType() {
        return companyType;
    }

    public void setCompanyType(String companyType) {
        this.companyType = companyType;
    }

    public boolean isCompany() {
        return isCompany;
    }

    public void setCompany(boolean company) {
        isCompany = company;
    }

    public boolean isCustomer() {
        return isCustomer;
    }

    public void setIsCustomer(boolean customer) {
        isCustomer = customer;
    }

    public String getPostalCode() {
        return getFalseString(postalCode);
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public float getLatitude() {
        return latitude;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public PartnerIndustry getPartnerIndustry() {
        return partnerIndustry;
    }

    public void setPartnerIndustry(PartnerIndustry partnerIndustry) {
        this.partnerIndustry = partnerIndustry;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public List<Integer> getActivities() {
        return activities;
    }

    public void setActivities(List<Integer> activities) {
        this.activities = activities;
    }
}
