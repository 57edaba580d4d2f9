/*
 * Orders one account's contact labels by the presence that the MelodyService instance reports for
 * each, then alphabetically ignoring case. Labels whose presence type is available fall into chat,
 * plain available, away, xa or dnd buckets by mode, every other type goes to offline, and the
 * buckets are joined in that order.
 */
package info.teldano.android;

import info.teldano.android.nawrs.MelodyService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jivesoftware.smack.packet.Presence;

public class ContactSorter {

    /**
     * Raw Comparator that casts both sides to String, so it only suits lists of non-null strings;
     * lower-casing uses the default locale. Case variants such as "Bob" and "bob" compare equal
     * and, Collections.sort being stable, keep their input order.
     */
    public static class CaseInsensitiveComparator implements Comparator {

        public int compareIgnoreCase(String string, String otherString) {
            return string.toLowerCase().compareTo(otherString.toLowerCase());
        }

        @Override
        public int compare(Object one, Object two) {
            return compareIgnoreCase((String) one, (String) two);
        }
    }

    /**
     * Each label is looked up for both mode and type; a mode other than chat, away, xa or dnd,
     * including none, counts as plain available. Example: "bob" away, "Al" available and "carl"
     * unavailable give [Al, bob, carl]. A new list is returned and the input is not reordered.
     */
    public static List<String> sortByPresence(String account, List<String> labels) {
        MelodyService mService = MelodyService.getInstance();
        List<String> available = new ArrayList<String>();
        List<String> away = new ArrayList<String>();
        List<String> chat = new ArrayList<String>();
        List<String> xa = new ArrayList<String>();
        List<String> dnd = new ArrayList<String>();
        List<String> offline = new ArrayList<String>();

        for (String label: labels) {
            Presence.Mode presenceMode = mService.getPresenceMode(account, label);
            if (mService.getPresenceType(account, label) == Presence.Type.available) {
                if (presenceMode == Presence.Mode.chat) {
                    chat.add(label);
                }
                else
                if (presenceMode == Presence.Mode.away) {
                    away.add(label);
                }
                else
                if (presenceMode == Presence.Mode.xa) {
                    xa.add(label);
                }
                else
                if (presenceMode == Presence.Mode.dnd) {
                    dnd.add(label);
                }
                else {
                    available.add(label);
                }
            }
            else {
                offline.add(label);
            }
        }

        Collections.sort(chat, new CaseInsensitiveComparator());
        Collections.sort(available, new CaseInsensitiveComparator());
        Collections.sort(away, new CaseInsensitiveComparator());
        Collections.sort(xa, new CaseInsensitiveComparator());
        Collections.sort(dnd, new CaseInsensitiveComparator());
        Collections.sort(offline, new CaseInsensitiveComparator());
        
        List<String> result = new ArrayList<String>();
        result.addAll(chat);
        // Each insert index equals the result's current size, so these calls simply append the
        // buckets in order.
        result.addAll(chat.size(), available);
        result.addAll(chat.size() + available.size(), away);
        result.addAll(chat.size() + available.size() + away.size(), xa);
        result.addAll(chat.size() + available.size() + away.size() + xa.size(), dnd);
        result.addAll(chat.size() + available.size() + away.size() + xa.size() + dnd.size(), offline);
        return result;
    }

}
