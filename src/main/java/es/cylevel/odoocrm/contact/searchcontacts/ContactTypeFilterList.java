/*
 * Builds a new list of the five contact type entries on each call, with labels read from string
 * resources in the context's current locale.
 */
package es.cylevel.odoocrm.contact.searchcontacts;

import android.content.Context;

import es.cylevel.odoocrm.R;

import java.util.Arrays;
import java.util.List;

/**
 * The entries of the contact type spinner, ALL first, labelled from the string resources.
 */
public class ContactTypeFilterList {

    /**
     * Arrays.asList gives a fixed-size list: set works, but add or remove throws
     * UnsupportedOperationException. Because equality depends on the type only, an entry saved
     * from an earlier call still matches one from this list.
     */
    public static List<ContactTypeFilter> createAll(Context context) {
        return Arrays.asList(
                new ContactTypeFilter(ContactTypeFilter.ContactType.ALL,
                        context.getString(R.string.contact_type_all)),
                new ContactTypeFilter(ContactTypeFilter.ContactType.COMPANY_CUSTOMER,
                        context.getString(R.string.contact_type_company_customer)),
                new ContactTypeFilter(ContactTypeFilter.ContactType.COMPANY_NOT_CUSTOMER,
                        context.getString(R.string.contact_type_company_not_customer)),
                new ContactTypeFilter(ContactTypeFilter.ContactType.INDIVIDUAL_CUSTOMER,
                        context.getString(R.string.contact_type_individual_customer)),
                new ContactTypeFilter(ContactTypeFilter.ContactType.INDIVIDUAL_NOT_CUSTOMER,
                        context.getString(R.string.contact_type_individual_not_customer)));
    }
}
