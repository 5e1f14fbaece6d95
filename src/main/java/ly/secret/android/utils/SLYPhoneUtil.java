/*
 * Builds the contact list sent to SecretService from the phone's address book. getOpaqueContacts
 * runs one query over the Data table for e-mail and phone rows and collects the values per contact
 * id into two ordered maps. Phone numbers that lack a '+' go through normalizeNumber first. The
 * two maps are then merged into one OpaqueContact per contact.
 */
package ly.secret.android.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import ly.secret.android.api.SecretService;

public class SLYPhoneUtil {

    /**
     * The number in E.164 form (+country code), read in the SIM's country, or in the locale's
     * country when there is no SIM. A number that cannot be read is returned unchanged.
     */
    public static String normalizeNumber(String number, Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // tm is null-checked, so a device without a telephony service falls back to the locale
        // country, just as a SIM-less one does.
        String region = tm != null ? tm.getSimCountryIso() : null;
        if (TextUtils.isEmpty(region)) {
            region = Locale.getDefault().getCountry();
        }
        // getSimCountryIso gives a lower-case code such as "us". Using Locale.US in toUpperCase
        // keeps that mapping the same under every default locale; a Turkish locale, for example,
        // would otherwise turn "i" into a dotted capital.
        String e164 = PhoneNumberUtils.formatNumberToE164(number, region.toUpperCase(Locale.US));
        // formatNumberToE164 gives null when the number cannot be parsed for that region, so input
        // such as a short code stays as stored.
        return e164 != null ? e164 : number;
    }

    /**
     * One OpaqueContact per address-book contact that has an e-mail address or a phone number
     * (phone numbers normalised as in normalizeNumber); names are not sent. Never null: empty
     * when there are no such contacts or the contacts cannot be read.
     */
    public static SecretService.OpaqueContact[] getOpaqueContacts(Context context) {
        Map<Long, ArrayList<String>> emails = new LinkedHashMap<Long, ArrayList<String>>();
        Map<Long, ArrayList<String>> phones = new LinkedHashMap<Long, ArrayList<String>>();
        ContentResolver cr = context.getContentResolver();
        // The projection order fixes the column indexes read below: 0 is the contact id, 1 the
        // MIME type, and 2 the address or number. The two types are bound as the IN clause's
        // arguments, and with no sort order the rows come in the provider's default order.
        Cursor c = cr.query(ContactsContract.Data.CONTENT_URI,
                new String[] { ContactsContract.Data.CONTACT_ID, ContactsContract.Data.MIMETYPE,
                        ContactsContract.Data.DATA1 },
                ContactsContract.Data.MIMETYPE + " IN (?, ?)",
                new String[] { ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE },
                null);
        // A null cursor just leads to the empty array at the end.
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    long contactId = c.getLong(0);
                    String value = c.getString(2);
                    // Blank values are dropped, so a contact whose only entries are blank yields
                    // no OpaqueContact.
                    if (TextUtils.isEmpty(value)) {
                        continue;
                    }
                    // The query asks for only two MIME types, so any row that is not an e-mail is
                    // a phone number.
                    boolean isEmail = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
                            .equals(c.getString(1));
                    Map<Long, ArrayList<String>> target = isEmail ? emails : phones;
                    // Numbers already starting with '+' are kept as written; the rest are
                    // normalised, so "(650) 555-0100" on a US SIM becomes "+16505550100".
                    if (!isEmail && !value.startsWith("+")) {
                        value = normalizeNumber(value, context);
                    }
                    // Values are appended in cursor order with no de-duplication, so an address
                    // stored twice appears twice.
                    ArrayList<String> list = target.get(contactId);
                    if (list == null) {
                        list = new ArrayList<String>();
                        target.put(contactId, list);
                    }
                    list.add(value);
                }
            } finally {
                // The cursor is closed even when normalizeNumber throws.
                c.close();
            }
        }

        // Insertion order decides the result order: contacts with e-mails come first, in the order
        // their first e-mail row appeared, then phone-only contacts.
        LinkedHashMap<Long, SecretService.OpaqueContact> contacts =
                new LinkedHashMap<Long, SecretService.OpaqueContact>();
        for (Map.Entry<Long, ArrayList<String>> e : emails.entrySet()) {
            SecretService.OpaqueContact contact = new SecretService.OpaqueContact();
            contact.setEmails(e.getValue().toArray(new String[0]));
            contacts.put(e.getKey(), contact);
        }
        for (Map.Entry<Long, ArrayList<String>> e : phones.entrySet()) {
            SecretService.OpaqueContact contact = contacts.get(e.getKey());
            // A contact with both kinds gets its numbers on the object made for its e-mails;
            // setEmails is never called for a phone-only contact.
            if (contact == null) {
                contact = new SecretService.OpaqueContact();
                contacts.put(e.getKey(), contact);
            }
            contact.setPhoneNumbers(e.getValue().toArray(new String[0]));
        }
        return contacts.values().toArray(new SecretService.OpaqueContact[0]);
    }
}
