package stub.reader;

import android.content.ComponentName;
import android.nfc.cardemulation.CardEmulation;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCardEmulation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the phone's NFC service AID routing table (the OS is not part of the project):
 * CardEmulation's dynamic AID registration, which Robolectric does not shadow. A reader's SELECT
 * reaches a HostApduService only for an AID registered here (see NfcReader).
 * Use with {@code @Config(shadows = NfcRouting.class)}.
 */
@Implements(CardEmulation.class)
public class NfcRouting extends ShadowCardEmulation {
    private static final Map<String, List<String>> table = new HashMap<>();

    private static String key(ComponentName service, String category) {
        return service.flattenToString() + "/" + category;
    }

    @Implementation
    protected List<String> getAidsForService(ComponentName service, String category) {
        List<String> aids = table.get(key(service, category));
        return aids == null ? null : new ArrayList<>(aids);
    }

    @Implementation
    protected boolean registerAidsForService(ComponentName service, String category, List<String> aids) {
        table.put(key(service, category), new ArrayList<>(aids));
        return true;
    }

    @Implementation
    protected boolean removeAidsForService(ComponentName service, String category) {
        return table.remove(key(service, category)) != null;
    }

    /** The service that the OS would route a SELECT of this AID to, or null. */
    public static String routeOf(String aid) {
        for (Map.Entry<String, List<String>> entry : table.entrySet()) {
            for (String registered : entry.getValue()) {
                if (registered.equalsIgnoreCase(aid)) {
                    return entry.getKey().substring(0, entry.getKey().lastIndexOf('/'));
                }
            }
        }
        return null;
    }

    @Resetter
    public static void reset() {
        ShadowCardEmulation.reset();
        table.clear();
    }
}
