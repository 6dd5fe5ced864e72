/*
 * Parcelable set of opportunity search criteria that the search screen builds and sends back to
 * its caller in an intent extra. writeToParcel and the Parcel constructor handle the fields in the
 * same fixed order, so a change to one must be made in the other too; stageId is not part of that
 * sequence.
 */
package es.cylevel.odoocrm.opportunity.searchopportunities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class SearchOpportunityFilter implements Parcelable {

    /**
     * Parcelable's factory, which rebuilds a filter through the private Parcel constructor.
     */
    public static final Creator<SearchOpportunityFilter> CREATOR = new Creator<SearchOpportunityFilter>() {
        @Override
        public SearchOpportunityFilter createFromParcel(Parcel in) {
            return new SearchOpportunityFilter(in);
        }
        @Override
        public SearchOpportunityFilter[] newArray(int size) {
            return new SearchOpportunityFilter[size];
        }
    };

    /**
     * Not written to the parcel, so a filter read back from one always has stage 0.
     */
    private int stageId;

    private String opportunityName;

    private String partnerName;

    private String industryName;

    private String phone;

    /**
     * The bounds are boxed Doubles, but writeDouble unboxes them, so both must be set before the
     * filter is written. The search screen stores -1.0 when the input was blank or not a number.
     */
    private Double minRevenue;

    private Double maxRevenue;

    private String placeFilter;

    /**
     * Milliseconds from the search screen's date fields; timeZoneId holds the zone id of the
     * device date format at the time they were built.
     */
    private long initDate;

    private long endDate;

    private String timeZoneId;

    private int priority;

    /**
     * Sent as a string list and read back into a new ArrayList by the Parcel constructor.
     */
    private List<String> tags;

    private boolean myOpportunities;


    public SearchOpportunityFilter(){

    }

    /**
     * Reads the values in exactly the order writeToParcel wrote them; any byte other than 0
     * becomes true for myOpportunities.
     */
    private SearchOpportunityFilter(Parcel in) {
        opportunityName = in.readString();
        partnerName = in.readString();
        industryName = in.readString();
        phone = in.readString();
        minRevenue = in.readDouble();
        maxRevenue = in.readDouble();
        placeFilter = in.readString();
        initDate = in.readLong();
        endDate = in.readLong();
        timeZoneId = in.readString();
        priority = in.readInt();
        tags = new ArrayList<>();
        in.readStringList(tags);
        myOpportunities = in.readByte()!=0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The flags argument is not used. writeString accepts null, so a placeFilter that was never
     * set is written as null.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(opportunityName);
        parcel.writeString(partnerName);
        parcel.writeString(industryName);
        parcel.writeString(phone);
        parcel.writeDouble(minRevenue);
        parcel.writeDouble(maxRevenue);
        parcel.writeString(placeFilter);
        parcel.writeLong(initDate);
        parcel.writeLong(endDate);
        parcel.writeString(timeZoneId);
        parcel.writeInt(priority);
        parcel.writeStringList(tags);
        // The flag is written as a single byte, 1 for true and 0 for false.
        parcel.writeByte((byte) (myOpportunities ? 1 : 0));

    }

    public String getOpportunityName() {
        return opportunityName;
    }

    public void setOpportunityName(String opportunityName) {
        this.opportunityName = opportunityName;
    }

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

    public Double getMinRevenue() {
        return minRevenue;
    }

    public void setMinRevenue(Double minRevenue) {
        this.minRevenue = minRevenue;
    }

    public Double getMaxRevenue() {
        return maxRevenue;
    }

    public void setMaxRevenue(Double maxRevenue) {
        this.maxRevenue = maxRevenue;
    }

    public int getStageId() {
        return stageId;
    }

    public void setStageId(int stageId) {
        this.stageId = stageId;
    }

    public long getInitDate() {
        return initDate;
    }

    public void setInitDate(long initDate) {
        this.initDate = initDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    public void setTimeZoneId(String timeZoneId) {
        this.timeZoneId = timeZoneId;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public boolean isMyOpportunities() {
        return myOpportunities;
    }

    public void setMyOpportunities(boolean myOpportunities) {
        this.myOpportunities = myOpportunities;
    }
}
