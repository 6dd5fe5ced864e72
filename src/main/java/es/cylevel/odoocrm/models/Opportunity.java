/*
 * Holds one opportunity record as Gson reads it from JSON, and serves as the element type of
 * OpportunityRepository's result lists. The related records (state, partner, salesperson, stage
 * and industry) are read through EmptyStringAsNullDeserializer, the deadline through
 * DateDeserializer, and tags as a plain list. String getters pass their value through
 * getFalseString, while numbers, dates and related objects are returned as stored. Unlike the mail
 * models, it is not Parcelable.
 */
package es.cylevel.odoocrm.models;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import es.cylevel.odoocrm.utils.jsonutils.DateDeserializer;
import es.cylevel.odoocrm.utils.jsonutils.EmptyStringAsNullDeserializer;

import java.util.Date;
import java.util.List;

public class Opportunity extends BaseModel{

    private int id;
    private String name;
    private int priority;
    private String phone;
    private float probability;
    private String website;
    private String street;
    private String city;
    @SerializedName("zip")
    private String postalCode;
    /**
     * This is a related record, so the value is an object rather than text, and getState returns
     * it unchanged, null included.
     */
    @JsonAdapter(EmptyStringAsNullDeserializer.class)
    @SerializedName("state_id")
    private State state;
    @SerializedName("partner_name")
    private String partnerName;
    @SerializedName("email_from")
    private String email;
    @JsonAdapter(EmptyStringAsNullDeserializer.class)
    @SerializedName("partner_id")
    private Partner partner;
    /**
     * The salesperson is the record's user_id, held as a User rather than a Partner.
     */
    @JsonAdapter(EmptyStringAsNullDeserializer.class)
    @SerializedName("user_id")
    private User salesPerson;
    @SerializedName("planned_revenue")
    private double plannedRevenue;
    /**
     * Uses DateDeserializer, whereas the mail models use DateTimeDeserializer for their dates.
     */
    @JsonAdapter(DateDeserializer.class)
    @SerializedName("date_deadline")
    private Date dateDeadline;
    @JsonAdapter(EmptyStringAsNullDeserializer.class)
    @SerializedName("stage_id")
    private StageOpportunity stage;
    @JsonAdapter(EmptyStringAsNullDeserializer.class)
    @SerializedName("industry_id")
    private PartnerIndustry industry;
    /**
     * No adapter is set, so Gson maps each list element straight onto TagOpportunity fields.
     */
    @SerializedName("tag_ids")
    private List<TagOpportunity> tags;

    /**
     * Gson builds instances through this constructor, so a key missing from the JSON leaves its
     * field at the default: 0 for numbers, null for strings and objects.
     */
    public Opportunity(){}

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Like every String getter here, this returns empty text for "false" and throws when the field
     * is null.
     */
    public String getName() {
        return getFalseString(name);
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getPhone() {
        return getFalseString(phone);
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public float getProbability() {
        return probability;
    }

    public void setProbability(float probability) {
        this.probability = probability;
    }

    public String getWebsite() {
        return getFalseString(website);
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getStreet() {
        return getFalseString(street);
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getCity() {
        return getFalseString(city);
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getPostalCode() {
        return getFalseString(postalCode);
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public String getPartnerName() {
        return getFalseString(partnerName);
    }

    public void setPartnerName(String partnerName) {
        this.partnerName = partnerName;
    }

    public String getEmail() {
        return getFalseString(email);
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Partner getPartner() {
        return partner;
    }

    public void setPartner(Partner partner) {
        this.partner = partner;
    }

    public User getSalesPerson() {
        return salesPerson;
    }

    public void setSalesPerson(User salesPerson) {
        this.salesPerson = salesPerson;
    }

    public double getPlannedRevenue() {
        return plannedRevenue;
    }

    public void setPlannedRevenue(double plannedRevenue) {
        this.plannedRevenue = plannedRevenue;
    }

    public Date getDateDeadline() {
        return dateDeadline;
    }

    public void setDateDeadline(Date dateDeadline) {
        this.dateDeadline = dateDeadline;
    }

    public StageOpportunity getStage() {
        return stage;
    }

    public void setStage(StageOpportunity stage) {
        this.stage = stage;
    }

    public PartnerIndustry getIndustry() {
        return industry;
    }

    public void setIndustry(PartnerIndustry industry) {
        this.industry = industry;
    }

    public List<TagOpportunity> getTags() {
        // May be null when the JSON has no tag_ids key.
        return tags;
    }

    public void setTags(List<TagOpportunity> tags) {
        this.tags = tags;
    }
}
