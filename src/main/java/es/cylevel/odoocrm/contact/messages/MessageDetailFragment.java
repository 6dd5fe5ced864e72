package es.cylevel.odoocrm.contact.messages;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import es.cylevel.odoocrm.R;
import es.cylevel.odoocrm.models.MailMessage;
import es.cylevel.odoocrm.utils.HtmlUtils;
import es.cylevel.odoocrm.utils.ImageUtils;

import java.util.Date;

/**
 * Shows a single MailMessage passed as an argument. Binding waits for onActivityCreated, when
 * rootView and context are set.
 */
public class MessageDetailFragment extends Fragment {
    // Clave del argumento con el mensaje a mostrar
    private static final String ARG_PARAM_DETAIL_MESSAGE = "messageContact";
    private Context context;
    private View rootView;
    private MailMessage message;

    public MessageDetailFragment() {
    }

    public static MessageDetailFragment newInstance(MailMessage message) {
        MessageDetailFragment fragment = new MessageDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PARAM_DETAIL_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // message stays null without arguments, yet every bind method dereferences it.
            message = getArguments().getParcelable(ARG_PARAM_DETAIL_MESSAGE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_full_message_contact, container, false);

        context = rootView.getContext();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Llamada a todas las acciones que renderizan la vista
        bindAuthor();
        bindDate();
        bindAvatar();
        bindContent();
    }

    /**
     * Muestra el nombre del autor del mensaje
     */
    private void bindAuthor() {
        TextView authorName = rootView.findViewById(R.id.author_name_full_message_contact_textview);
        // A message without author shows the unknown-author text, as the list rows do.
        if (message.getAuthor() != null) {
            authorName.setText(message.getAuthor().getName());
        } else {
            authorName.setText(R.string.author_not_defined_in_message_of_contact);
        }
    }

    /**
     * Formatea la fecha del mensaje para mostrar en el formato configurado en el dispositivo.
     */
    private void bindDate() {
        Date messageDate = message.getRegisterDate();

        // Follows the device's date format setting; only the date is shown, not the time.
        java.text.DateFormat preferenceDateFormat = android.text.format.DateFormat.
                getDateFormat(context);

        // A message without a date shows the no-date string instead.
        String date = messageDate != null ? preferenceDateFormat.format(messageDate) :
                context.getResources().getString(R.string.no_date_contact_message);

        TextView dateLabel = rootView.findViewById(R.id.date_full_message_contact_textview);
        dateLabel.setText(date);
    }

    /**
     * Muestra el avatar del autor del mensaje
     */
    private void bindAvatar() {
        // authorAvatar must not be null. An empty string means no avatar and shows the generic
        // user icon; any other value is decoded by ImageUtils into a bitmap.
        String authorAvatar = message.getAuthorAvatar();
        ImageView imageAuthor = rootView.findViewById(R.id.image_author_full_message_contact);

        // Si trae la imagen la establecemos en el ImageView
        if (!authorAvatar.equals("")) {

            imageAuthor.setImageBitmap(ImageUtils.decodeBitmap(authorAvatar));
        }else{
            // Si no se ha encontrado el icono del autor se establecerá un icono generico
            imageAuthor.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                    R.drawable.ic_user_circle, null));
        }
    }

    /**
     * Muestra el contenido del mensaje en formato HTML
     */
    private void bindContent() {
        // Texto al que hay que aplicar las etiquetas HTML
        String htmlText = message.getMessageContent();
        // Pequeña limpieza en el formato html para que sea interpretado correctamente
        htmlText = htmlText.replaceAll("&lt;", "<").replaceAll("&gt;", ">");

        // Localización de dónde se verá el mensaje
        TextView contentLabel = rootView.findViewById(R.id.content_full_message_contact_textview);
        // Se aplica el formato HTML al contenido
        contentLabel.setText(HtmlUtils.fromHtml(htmlText));
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
