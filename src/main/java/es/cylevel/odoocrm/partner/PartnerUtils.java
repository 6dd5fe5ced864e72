package es.cylevel.odoocrm.partner;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.content.res.AppCompatResources;
import android.widget.ImageView;

import es.cylevel.odoocrm.R;
import es.cylevel.odoocrm.models.Partner;

/**
 * Clase con métodos estáticos para operaciones generales con contactos
 */
public class PartnerUtils {

    /**
     * Mediante un intent llama al activity del telefono para realizar una llamada
     * usando el número que hay pasado por parámetro
     */
    public static void dialPhone(String phone, Context context) {
        // phone must not be null. All whitespace is removed, so " 600 12 34 " becomes "6001234".
        // ACTION_DIAL only opens the dialer with the number filled in; it does not place the call.
        phone = phone.trim();
        phone = phone.replaceAll("\\s+", "");
        Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null));
        context.startActivity(callIntent);
    }

    /**
     * Aplica un icono a la ImageView dependiendo del tipo de contacto (empresa o persona).
     * Si es cliente el icono será verde, de lo contrario gris.
     *
     * @param cardImageViewIconCompanyType ImageView donde situar el icono
     * @param partner                      El contacto al que se aplicará el icono
     */
    public static void applyPartnerIcon(Context context, ImageView cardImageViewIconCompanyType, Partner partner) {

        ColorStateList greenTint = AppCompatResources.getColorStateList(context, R.color.green_odoo);
        ColorStateList greyTint = AppCompatResources.getColorStateList(context, R.color.md_grey_500);

        // getCompanyType must not be null. Any type other than "company" or "person" leaves the
        // current drawable unchanged, but the tint below is still applied.
        if (partner.getCompanyType().equals("company")) {
            cardImageViewIconCompanyType.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_partner_company_customer));
        } else if (partner.getCompanyType().equals("person")) {
            cardImageViewIconCompanyType.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_partner_contact_logo));
        }

        if (partner.isCustomer()) {
            cardImageViewIconCompanyType.setImageTintList(greenTint);
        } else {
            cardImageViewIconCompanyType.setImageTintList(greyTint);
        }
    }
}
