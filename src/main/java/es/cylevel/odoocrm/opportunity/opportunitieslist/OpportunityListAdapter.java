/*
 * Binds a list of Opportunity objects to RecyclerView rows, inflating one
 * fragment_opportunity_list_row per item. onCreateViewHolder and onBindViewHolder pass to
 * createOpportunityViewHolder and bindOpportunityViewHolder. Binding fills name, partner,
 * salesperson, revenue, probability, priority and closing date, with placeholder text where a part
 * is missing. A tap on a row goes to the OnItemClickListener with the row position. The adapter
 * keeps the list it was given, so the owner changes that list and then calls notifyDataSetChanged.
 */
package es.cylevel.odoocrm.opportunity.opportunitieslist;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import es.cylevel.odoocrm.R;
import es.cylevel.odoocrm.models.Opportunity;
import es.cylevel.odoocrm.utils.ValidationUtils;

import java.util.List;

public class OpportunityListAdapter extends RecyclerView.Adapter<OpportunityListAdapter.OpportunityViewHolder> {

    private Context context;
    private List<Opportunity> opportunities;
    private OnItemClickListener listener;

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so RecyclerView only reuses a holder for the same
        // position.
        return position;
    }

    @Override
    public void onBindViewHolder(OpportunityViewHolder holder, int position) {
        bindOpportunityViewHolder(holder,position);
    }

    @Override
    public OpportunityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createOpportunityViewHolder(parent,viewType);
    }

    /**
     * Receives the adapter position of the tapped row; the owner looks the item up in its own
     * list.
     */
    public interface OnItemClickListener{
        void onItemClick(int index);
    }

    OpportunityListAdapter(Context context, List<Opportunity> opportunities, OnItemClickListener listener){
        this.context = context;
        this.opportunities = opportunities;
        this.listener = listener;
    }

    class OpportunityViewHolder extends RecyclerView.ViewHolder {

        private TextView nameText;
        private TextView partnerText;
        private TextView salesPersonText;
        private TextView revenueText;
        private TextView probabilityText;
        private RatingBar ratingBar;
        private TextView dateText;
        private ConstraintLayout itemLayout;

        OpportunityViewHolder(View view) {
            super(view);
            this.itemLayout = view.findViewById(R.id.itemOpportunitiesList);
            this.nameText = view.findViewById(R.id.nameOpportunityRow);
            this.partnerText = view.findViewById(R.id.PartnerOpportunityRow);
            this.salesPersonText = view.findViewById(R.id.nameSalesPersonOpportunityRow);
            this.revenueText = view.findViewById(R.id.revenueOpportunityRow);
            this.probabilityText = view.findViewById(R.id.probabilityOpportunityRow);
            this.ratingBar = view.findViewById(R.id.ratingbarOpportunityRow);
            this.dateText = view.findViewById(R.id.dateDeadlineOpportunityRow);
        }
    }

    public OpportunityViewHolder createOpportunityViewHolder(ViewGroup parent, int viewType){
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_opportunity_list_row, parent, false);
        return new OpportunityViewHolder(view);
    }

    public void bindOpportunityViewHolder(OpportunityViewHolder holder, final int position){
        Opportunity opportunity = opportunities.get(position);
        holder.nameText.setText(opportunity.getName().trim());

        // A missing partner or salesperson shows a string resource instead; the partner name is
        // trimmed, the salesperson name is not.
        String partnerName = opportunity.getPartner() != null ? opportunity.getPartner().getName().trim() : this.context.getString(R.string.unknown_name_partner);
        holder.partnerText.setText(partnerName);

        String salesPersonName = opportunity.getSalesPerson() != null ? opportunity.getSalesPerson().getName() : this.context.getString(R.string.unknow_salesperson_name);
        holder.salesPersonText.setText(salesPersonName);

        // Whole amounts drop the decimal part: when isWholeNumber accepts 1500.0 the row shows
        // "1500 €", while 1500.5 stays "1500.5 €". Probability below gets the same treatment with
        // " %".
        String oppPlannedRevenue = ValidationUtils.isWholeNumber(opportunity.getPlannedRevenue()) ? (int) opportunity.getPlannedRevenue() + " €" : opportunity.getPlannedRevenue() + " €";
        holder.revenueText.setText(String.valueOf(oppPlannedRevenue));

        String oppProbability = ValidationUtils.isWholeNumber(opportunity.getProbability()) ? (int) opportunity.getProbability() + " %" : opportunity.getProbability() + " %";
        holder.probabilityText.setText(String.valueOf(oppProbability));
        // Priority is shown as the number of filled stars in the rating bar.
        holder.ratingBar.setRating(opportunity.getPriority());

        // Uses the device's locale date format; with no deadline formattedDate stays empty and the
        // row shows "Sin fecha de cierre".
        java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(this.context);
        String formattedDate = "";
        if (opportunity.getDateDeadline() != null) {
            formattedDate = dateFormat.format(opportunity.getDateDeadline());
        }
        String oppDateClosing = formattedDate.isEmpty() ? "Sin fecha de cierre" : formattedDate;
        holder.dateText.setText(oppDateClosing);

        setItemClickListener(holder, position);
    }

    /**
     * Set again on every bind, replacing the previous listener and capturing the position bound
     * here.
     */
    private void setItemClickListener(OpportunityViewHolder holder, final int position){
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return opportunities == null ? 0 : opportunities.size();
    }

    @Override
    public long getItemId(int position) {
        // Item ids come from the opportunity ids; RecyclerView only relies on them when stable ids
        // are turned on.
        return this.opportunities.get(position).getId();
    }
}
