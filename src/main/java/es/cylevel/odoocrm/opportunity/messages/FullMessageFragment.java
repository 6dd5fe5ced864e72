/*
 * Shows one mail message in full. newInstance packs the message into the fragment's arguments as a
 * Parcelable, and onCreate reads it back. Once the activity exists, four binders fill the inflated
 * layout in turn: author name, locale-formatted date, avatar and HTML body. Each binder falls back
 * to a string or drawable resource when its field is absent. They all read rootView, context and
 * message, so onCreate and onCreateView must have run first.
 */
package es.cylevel.odoocrm.opportunity.messages;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Spanned;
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

public class FullMessageFragment extends Fragment {

    /**
     * Taken from the inflated view in onCreateView and used by the date formatter and the string
     * lookup, so it stays null until the view exists.
     */
    private Context context;
    private MailMessage message;
    private View rootView;

    public FullMessageFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of this fragment using
     * the provided parameters.
     * @return A new instance of fragment FullMessageFragment.
     */
    public static FullMessageFragment newInstance(MailMessage message) {
        FullMessageFragment fragment = new FullMessageFragment();
        Bundle args = new Bundle();
        // onCreate reads the message back under this same key; changing the key on only one side
        // leaves message null.
        args.putParcelable("messageOpportunity", message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, message stays null, and every binder called from onActivityCreated
        // calls methods on it, so this fragment must be built through newInstance.
        if (getArguments() != null) {
            message = getArguments().getParcelable("messageOpportunity");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        rootView = inflater.inflate(R.layout.fragment_full_message_opportunity, container, false);
        context = rootView.getContext();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so rootView and context are already set when the binders look
        // up their views and resources.
        bindAuthorName();
        bindRegisterDate();
        loadAuthorAvatar();
        bindContent();
    }

    /**
     * Muestra el nombre del autor del mensaje.
     */
    private void bindAuthorName() {
        TextView authorName = rootView.findViewById(R.id.author_name_full_message_opportunity);
        Partner author = message.getAuthor();
        if (author != null)
            authorName.setText(author.getName());
        else
            authorName.setText(R.string.author_not_defined_in_message_of_opportunity);
    }

    /**
     * Muestra la fecha de registro del mensaje.
     */
    private void bindRegisterDate() {
        java.util.Date registerDate = message.getRegisterDate();
        // Uses the device's short date pattern for the current locale, so the same date can print
        // differently on different devices.
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
        String date;
        if(registerDate != null)
            date = dateFormat.format(registerDate);
        else
            date = context.getResources().getString(R.string.no_date_opportunity_message);
        TextView registerDateTv = rootView.findViewById(R.id.date_full_message_opportunity);
        registerDateTv.setText(date);
    }

    /**
     * Muestra el avatar del autor del mensaje.
     */
    private void loadAuthorAvatar() {
        String avatar = message.getAuthorAvatar();
        ImageView avatarImage = rootView.findViewById(R.id.image_author_full_message_opportunity);
        // An empty string selects the default user icon; any other value is decoded to a bitmap
        // and cut into a circle. avatar must be non-null, since equals is called on it.
        if(!avatar.equals(""))
            avatarImage.setImageBitmap(ImageUtils.getCircleBitmap(ImageUtils.decodeBitmap(avatar)));
        else
            avatarImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_user_circle, null));
    }

    /**
     * Muestra el contenido del mensaje.
     */
    private void bindContent() {
        final String content = message.getMessageContent();
        // The body may arrive with its tags escaped. Unescaping them first lets fromHtml render
        // them, e.g. "&lt;b&gt;hi&lt;/b&gt;" shows a bold "hi". content must be non-null.
        String contentFixed = content.replaceAll("&lt;","<").replaceAll("&gt;",">");
        Spanned htmlContent = HtmlUtils.fromHtml(contentFixed);
        TextView contentTv = rootView.findViewById(R.id.content_full_message_opportunity);
        contentTv.setText(htmlContent);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
