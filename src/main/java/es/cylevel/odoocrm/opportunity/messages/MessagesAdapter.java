package es.cylevel.odoocrm.opportunity.messages;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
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
import java.util.List;

/**
 * Binds MailMessage rows for the messages list. It shares its list with the owning fragment and
 * caches decoded avatars by author id.
 */
public class MessagesAdapter extends RecyclerView.Adapter {

    private List<MailMessage> messages;
    private Context context;
    private OnMessageClickListener listener;
    /**
     * Keyed by author id. Entries live until clearAvatarCache is called.
     */
    private SparseArray<Bitmap> avatarCache;

    public interface OnMessageClickListener {
        void onMessageClick(MailMessage message);
    }

    /**
     * ViewHolder para la fila de cada mensaje.
     */
    public class MessageViewHolder extends RecyclerView.ViewHolder {
        private final TextView authorName;
        private final TextView content;
        private final TextView date;
        private final ImageView avatar;
        private final View container;

        MessageViewHolder(View view) {
            super(view);
            authorName = view.findViewById(R.id.author_name_message_opportunity);
            content = view.findViewById(R.id.content_message_opportunity);
            date = view.findViewById(R.id.date_message_opportunity);
            avatar = view.findViewById(R.id.image_author_message_opportunity);
            container = view.findViewById(R.id.container_view_row_message_opportunity);
        }
    }

    public MessagesAdapter(List<MailMessage> messagesOpportunity, OnMessageClickListener listener) {
        messages = messagesOpportunity;
        this.listener = listener;
        avatarCache = new SparseArray<>();
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRow(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRow((MessageViewHolder) holder, position);
    }

    /**
     * Crea la fila para cada Mensaje
     *
     * @param parent Vista padre
     * @param viewType Tipo de vista (row)
     * @return Devuelve el ViewHolder correspondiente a un Mensaje
     */
    public MessageViewHolder createRow(ViewGroup parent, int viewType) {
        // Kept for bindDate and bindAvatar, so rows can only be bound after at least one row has
        // been created.
        context = parent.getContext();

        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.fragment_message_opportunity_row, parent, false);
        return new MessageViewHolder(view);
    }

    /**
     * Rellena la data en el view holder para un mensaje
     *
     * @param holder vh en el que se pondrá la data
     * @param position posición del mensaje dentro del adaptador
     */
    public void bindRow(MessageViewHolder holder, int position) {
        bindAuthor(holder, position);
        bindContent(holder, position);
        bindDate(holder, position);
        bindAvatar(messages.get(position).getAuthorAvatar(), messages.get(position).getAuthor(), holder);
        bindClickListener(holder, position);
    }

    /**
     * Muestra la fecha del mensaje.
     *
     * @param holder            Fila del mensaje
     */
    private void bindDate(MessageViewHolder holder, int position) {
        java.util.Date registerDate = messages.get(position).getRegisterDate();
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
        String date;
        if (registerDate != null)
            date = dateFormat.format(registerDate);
        else
            date = context.getResources().getString(R.string.date_deadline_opportunity_message);
        holder.date.setText(date);
    }

    /**
     * Muestra el contenido del mensaje.
     *
     * @param holder            Fila del mensaje
     */
    private void bindContent(MessageViewHolder holder, int position) {
        final String content = messages.get(position).getMessageContent();
        String contentFixed = content.replaceAll("&lt;","<").replaceAll("&gt;",">");
        Spanned htmlContent = HtmlUtils.fromHtml(contentFixed);
        holder.content.setText(htmlContent);
    }

    /**
     * Muestra el autor del mensaje.
     *
     * @param holder            Fila del mensaje
     */
    private void bindAuthor(MessageViewHolder holder, int position) {
        Partner author = messages.get(position).getAuthor();
        if (author != null)
            holder.authorName.setText(author.getName());
        else
            holder.authorName.setText(R.string.author_not_defined_in_message_of_opportunity);
    }

    /**
     * Muestra el avatar del autor del mensaje.
     *
     * @param avatar            Avatar del autor del mensaje.
     * @param author            Autor del mensaje
     * @param holder            Fila del mensaje.
     */
    private void bindAvatar(String avatar, Partner author, MessageViewHolder holder) {
        // avatar must be non-null. Without an author there is no cache key, so the default icon is
        // shown even when avatar data exists.
        if (!avatar.equals("") && author != null) {
            // Only the decode is cached; the circle crop is redone on every bind. The first avatar
            // decoded for an author is reused for all of that author's messages.
            Bitmap decodedCachedBitmap = avatarCache.get(author.getId());
            if (decodedCachedBitmap == null) {
                decodedCachedBitmap = ImageUtils.decodeBitmap(avatar);
                avatarCache.put(author.getId(), decodedCachedBitmap);
            }
            holder.avatar.setImageBitmap(ImageUtils.getCircleBitmap(decodedCachedBitmap));
        } else
            holder.avatar.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_user_circle, null));
    }

    /**
     * Muestra el fragmento del mensaje completo.
     */
    private void bindClickListener(MessageViewHolder holder, final int position) {
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is fixed at bind time. The fragment follows every list change with
                // notifyDataSetChanged, which rebinds the rows.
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
        // Each position is its own view type, so a holder is only reused for the same position.
        // createRow ignores the value.
        return position;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * Limpia los avatares que estaban en cache
     */
    public void clearAvatarCache() {
        avatarCache.clear();
    }
}
