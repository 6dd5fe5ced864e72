/*
 * Binds a list of Odoo mail messages into rows with the author's name, the body rendered from
 * HTML, a date and a round avatar, and reports row taps to a MessageClickListener. Decoded avatars
 * are kept in a SparseArray keyed by author id, so each author's base64 image is decoded once
 * until clearBitmapCache is called. The Context used for dates and the fallback icon is captured
 * in onCreateViewHolder, which RecyclerView calls before any bind.
 */
package es.cylevel.odoocrm.contact.messages;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import es.cylevel.odoocrm.R;
import es.cylevel.odoocrm.models.MailMessage;
import es.cylevel.odoocrm.models.Partner;
import es.cylevel.odoocrm.utils.HtmlUtils;
import es.cylevel.odoocrm.utils.ImageUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class MessagesAdapter extends RecyclerView.Adapter<MessagesAdapter.MessageViewHolder> {

    /**
     * Decoded avatars by author id; entries stay after their messages leave the list, until
     * clearBitmapCache empties the array.
     */
    private SparseArray<Bitmap> bitmapCache;
    private List<MailMessage> messages;
    /**
     * Taken from the parent in onCreateViewHolder; bindDate and bindAvatar rely on it being set.
     */
    private Context context;

    private MessageClickListener listener;

    public interface MessageClickListener {
        void onMessageClick(MailMessage message);
    }

    public MessagesAdapter(List<MailMessage> messages, MessageClickListener listener){
        this.messages = messages;
        this.listener = listener;
        this.bitmapCache = new SparseArray<>();
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        this.context = parent.getContext();
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_message_contact_row, parent, false);
        return new MessageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {

        bindAuthor(holder,position);

        bindContent(holder, position);

        bindDate(holder,position);

        bindAvatar(messages.get(position).getAuthorAvatar(),messages.get(position).getAuthor(),holder);

        bindClickListener(holder, position);
    }

    private void bindDate(MessageViewHolder holder, int position) {
        Date registerDate = messages.get(position).getRegisterDate();
        // Uses the device's date format setting, so the text varies by locale; a message without a
        // register date shows a placeholder string instead.
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);

        String dateMessage = registerDate != null ? dateFormat.format(registerDate) : context.getResources().getString(R.string.no_date_contact_message);

        holder.date.setText(dateMessage);
    }

    private void bindContent(MessageViewHolder holder, int position) {
        String contentText = messages.get(position).getMessageContent();
        // Escaped angle brackets are turned back into tags before HTML parsing, so
        // "&lt;b&gt;hi&lt;/b&gt;" renders as a bold "hi" instead of showing the tags. The content
        // must not be null.
        contentText = contentText.replaceAll("&lt;","<");
        contentText = contentText.replaceAll("&gt;",">");

        holder.content.setText(HtmlUtils.fromHtml(contentText));
    }

    private void bindAuthor(MessageViewHolder holder, int position) {
        Partner author = messages.get(position).getAuthor();
        if ( author!= null){
            holder.authorName.setText(author.getName());
        }else {
            holder.authorName.setText(R.string.author_not_defined_in_message_of_contact);
        }
    }

    private void bindAvatar(String thumbnailBase64, Partner author, MessageViewHolder holder ){
            // thumbnailBase64 must be non-null because equals is called on it; an empty string or
            // a missing author shows the default user icon.
            if (!thumbnailBase64.equals("") && author != null){
                // The key is the author id, so a later message by the same author reuses the first
                // decoded image even if its base64 differs; the circle crop is redone on every
                // bind.
                Bitmap bitmapAvatar = bitmapCache.get(author.getId());

                if (bitmapAvatar == null){
                    bitmapAvatar = ImageUtils.decodeBitmap(thumbnailBase64);
                    bitmapCache.put(author.getId(),bitmapAvatar);
                }

                holder.avatar.setImageBitmap(ImageUtils.getCircleBitmap(bitmapAvatar));

            }else{
                holder.avatar.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_user_circle, null));
            }

    }

    private void bindClickListener(MessageViewHolder holder, final int position) {
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the position captured when the row was bound, not the holder's current
                // position.
                listener.onMessageClick(messages.get(position));
            }
        });
    }

    @Override
    public long getItemId(int position) {
        return messages.get(position).getId();
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position gives every row its own view type, so a recycled holder can only
        // be bound again to the same position.
        return position;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * Drops every cached avatar so the next bind decodes again; nothing in this adapter calls it.
     */
    public void clearBitmapCache(){
        bitmapCache.clear();
    }


    public class MessageViewHolder extends RecyclerView.ViewHolder{

        private final TextView authorName;
        private final TextView content;
        private final TextView date;
        private final ImageView avatar;

        private final View container;


        MessageViewHolder(View itemView) {
            super(itemView);
            authorName = itemView.findViewById(R.id.author_name_message_contact);
            content = itemView.findViewById(R.id.content_message_contact);
            date = itemView.findViewById(R.id.date_message_contact);
            avatar = itemView.findViewById(R.id.image_author_message_contact);

            container = itemView.findViewById(R.id.container_view_row_message_contact);

        }
    }
}
