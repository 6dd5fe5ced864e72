package es.cylevel.odoocrm.contact.contactslist;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import es.cylevel.odoocrm.R;
import es.cylevel.odoocrm.models.Partner;
import es.cylevel.odoocrm.partner.PartnerUtils;
import es.cylevel.odoocrm.utils.CardFlipAnimator;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the adapter for the _partner list<br>
 * It uses the viewHolder pattern and multiselection
 */

public class ContactsListAdapter extends RecyclerView.Adapter {

    /**
     * Rows in the list, held by reference and never copied; removeItem deletes from this same
     * list.
     */
    private List<Partner> partners;
    private OnItemActionListener listener;
    private Context context;
    /**
     * Keyed by row position; a key exists only while that row is checked, because unchecking
     * deletes it.
     */
    private SparseBooleanArray checkedItems;
    /**
     * Set and cleared together with checkedItems. uncheckAll clears only checkedItems, so entries
     * left here mark rows that must animate back to their front.
     */
    private SparseBooleanArray flippedItems;
    /**
     * Turned on by uncheckAll and off by endFlipBack; it enables the flip-back animation for
     * rows still in flippedItems.
     */
    private boolean flipBackEnabled = false;
    // used to properly animate selection cycles
    private static int lastToggledPosition = -1;

    /**
     * Callbacks for the actions on each row
     */
    public interface OnItemActionListener {
        void onIconClick(int position);

        void onMessageClick(int position);

        void onItemLongClick(int position);
    }

    /**
     * Both selection maps start empty.
     */
    ContactsListAdapter(Context context, List<Partner> partners,
                              OnItemActionListener listener) {
        this.context = context;
        this.partners = partners;
        this.listener = listener;
        this.checkedItems = new SparseBooleanArray();
        this.flippedItems = new SparseBooleanArray();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRowHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder comes from createRowHolder, so this cast always holds.
        bindRow((ContactViewHolder) holder, position);
    }

    public ContactViewHolder createRowHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; passing parent still
        // gives the row its layout params.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.contacts_list_row, parent, false);
        return new ContactViewHolder(itemView);
    }

    public void bindRow(final ContactViewHolder holder, final int position) {
        final Partner partner = partners.get(position);
        // The name must be non-null, because it is trimmed without a check.
        holder.nameView.setText(partner.getName().trim());

        // It must check if the industry is present
        if (partner.getPartnerIndustry() == null) {
            holder.industryView.setText("Sector no establecido");
        } else {
            // A missing industry and an industry with no name show the same fallback text.
            holder.industryView.setText(partner.getPartnerIndustry().getName() == null ?
                    "Sector no establecido" : partner.getPartnerIndustry().getName().trim());
        }

        // it moust check if the city is present
        if (partner.getCity().isEmpty()) {
            // Street and city are tested before trimming, so a value of only spaces counts as
            // present and shows as blank.
            if (partner.getStreet().isEmpty()) {
                holder.streetView.setText("Sin dirección");
            } else {
                holder.streetView.setText(partner.getStreet().trim());
            }
        } else {
            if (partner.getStreet().isEmpty()) {
                holder.streetView.setText(partner.getCity().trim());
            } else {
                // For example, street "Calle Mayor 1 " and city "Madrid" show as "Calle Mayor
                // 1-Madrid".
                holder.streetView.setText(partner.getStreet().trim() + "-" + partner.getCity().trim());
            }
        }

        // Holders are recycled, so the activated state is set on every bind, both on and off.
        holder.itemView.setActivated(checkedItems.get(position, false));

        updateFlipState(holder, position);
        loadAvatar(holder, partner);
        // The listeners capture this position, so they are set again on every bind to follow the
        // holder's current row.
        setClickListeners(holder, position);
    }

    /**
     * Setups the clicks listeners for each row
     * @param holder the row
     * @param position row position
     */
    private void setClickListeners(ContactViewHolder holder, final int position) {
        holder.iconContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onIconClick(position);
            }
        });

        holder.messageContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onMessageClick(position);
            }
        });

        holder.messageContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                listener.onItemLongClick(position);
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                // Returning true consumes the long press, so no click fires after it.
                return true;
            }
        });
    }

    /**
     * Applies the proper icon for the _partner
     * @param holder row
     * @param partner _partner to render
     */
    private void loadAvatar(ContactViewHolder holder, Partner partner) {
        PartnerUtils.applyPartnerIcon(context, holder.avatarView, partner);
    }

    /**
     * Shows the rotation animation between the icon front and the previous check mark
     * @param holder row
     * @param position {@code holder} position
     */
    private void updateFlipState(final ContactViewHolder holder, final int position) {

        // A checked row shows the back face and an unchecked row shows the front. Both faces are
        // reset first, because a recycled holder may still hold the rotation or alpha left by an
        // animation on another row.
        if (checkedItems.get(position, false)) {
            holder.iconFront.setVisibility(View.GONE);
            // fix if in other view is rotated wrong background
            resetRotation(holder.iconBack);
            holder.iconBack.setVisibility(View.VISIBLE);
            // fix hide back
            holder.iconBack.setAlpha(1);
            // The flip plays only for the row toggled last. Clearing it right away stops later
            // rebinds of the same row from playing it again.
            if (lastToggledPosition == position) {
                CardFlipAnimator.playCardFlip(context, holder.iconBack, holder.iconFront, true);
                clearLastToggled();
            }

        } else {
            holder.iconBack.setVisibility(View.GONE);
            // fix if in other view is rotated wrong background
            resetRotation(holder.iconFront);
            holder.iconFront.setVisibility(View.VISIBLE);
            // fix hide back
            holder.iconFront.setAlpha(1);
            // Rows that uncheckAll unchecked are still in flippedItems, so they animate back to the
            // front while flipBackEnabled is set.
            if ((flipBackEnabled && flippedItems.get(position, false)) ||
                    lastToggledPosition == position) {
                CardFlipAnimator.playCardFlip(context, holder.iconBack, holder.iconFront, false);
                clearLastToggled();
            }
        }
    }

    private void resetRotation(View view) {
        // Skips the write when the view already has no rotation.
        if (view.getRotationY() != 0f) {
            view.setRotationY(0f);
        }
    }

    /**
     * Leaves checkedItems as it is and does not notify; the caller must refresh the rows.
     */
    public void endFlipBack() {
        flipBackEnabled = false;
        flippedItems.clear();
    }

    @Override
    public long getItemId(int position) {
        // The row id is the partner id, not the position.
        return partners.get(position).getId();
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return partners == null ? 0 : partners.size();
    }

    public void toggleSelection(int position) {
        // This field is static, so every adapter instance shares it. updateFlipState reads it when
        // notifyItemChanged rebinds this one row.
        lastToggledPosition = position;
        if (checkedItems.get(position, false)) {
            checkedItems.delete(position);
            flippedItems.delete(position);
        } else {
            checkedItems.put(position, true);
            flippedItems.put(position, true);
        }
        notifyItemChanged(position);
    }

    /**
     * Unchecks every row but keeps flippedItems, so on the full rebind each row checked before
     * flips back to its front.
     */
    public void uncheckAll() {
        flipBackEnabled = true;
        checkedItems.clear();
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return checkedItems.size();
    }

    /**
     * Returns the checked row positions in ascending key order, not partner ids.
     */
    public List<Integer> getSelectedPositions() {
        List<Integer> selectedPositions = new ArrayList<>(checkedItems.size());
        for (int i = 0; i < checkedItems.size(); i++) {
            selectedPositions.add(checkedItems.keyAt(i));
        }
        return selectedPositions;
    }

    /**
     * Does not notify the adapter; the caller must. It also clears the last toggled position so a
     * shifted position cannot start a flip.
     */
    public void removeItem(int position) {
        this.partners.remove(position);
        clearLastToggled();
    }

    private void clearLastToggled() {
        lastToggledPosition = -1;
    }

    /**
     * Looks up the row's views once per inflated layout so that binding does not search again.
     */
    class ContactViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView streetView;
        TextView industryView;
        ImageView avatarView;
        RelativeLayout iconContainer;
        LinearLayout messageContainer;
        RelativeLayout iconFront;
        RelativeLayout iconBack;

        ContactViewHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.partnerName);
            industryView = view.findViewById(R.id.partnerIndustry);
            streetView = view.findViewById(R.id.street);
            iconBack = view.findViewById(R.id.icon_back);
            iconFront = view.findViewById(R.id.icon_front);
            avatarView = view.findViewById(R.id.icon_profile);
            messageContainer = view.findViewById(R.id.message_container);
            iconContainer = view.findViewById(R.id.icon_container);
        }
    }
}
