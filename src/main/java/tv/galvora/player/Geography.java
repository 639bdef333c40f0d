/*
 * Maps a channel's group name, and failing that its title, to a region and country. Lookup tables
 * of country codes and normalised names are filled once in the static initializer. identify checks
 * a size-bounded cache keyed by group before classifying. fromGroup tries, in order, the longest
 * whole-word country name, then a leading two- or three-letter code, then regional keywords. Only
 * a group that gives the shared UNKNOWN place falls back to parsing a prefix from the title.
 */
package tv.galvora.player;

import java.text.Normalizer;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Geography {
    static final String OTHER = "International & other";
    /**
     * identify compares against this instance by identity, so regional results, which are new
     * Place objects, count as a match.
     */
    private static final Place UNKNOWN = new Place(OTHER, "Unspecified");
    private static final Map<String, Place> CODES = new HashMap<>();
    private static final Map<String, Place> NAMES = new LinkedHashMap<>();
    /**
     * For example, "USA Sports" yields "USA", which resolves only because add also stores alpha-3
     * codes in CODES.
     */
    private static final Pattern PREFIX = Pattern.compile("^([A-Z]{2,3})(?:$|[ :|/•_-])");
    /**
     * An optional bracket, 2 to 30 letters or spaces, then a closing bracket or a separator.
     */
    private static final Pattern TITLE_PREFIX = Pattern.compile(
            "^\\s*[\\[({]*([\\p{L} ]{2,30})(?:[\\]})]|\\s*[:|•-])", Pattern.UNICODE_CASE);
    /** Access-ordered cache of group name to place, bounded at 512 entries. */
    private static final Map<String, Place> GROUPS = new LinkedHashMap<String, Place>(
            256, 0.75f, true) {
        // With access order, get also reorders entries, which is why reads are synchronized as
        // well as writes.
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Place> eldest) {
            return size() > 512;
        }
    };

    static {
        add("North America", "CA US BM GL PM");
        add("Latin America", "MX AR BO BR CL CO CR CU DO EC SV GT HT HN JM NI PA PY PE "
                + "PR UY VE BZ BS BB AG AW AI BQ CW DM GD GP GY GF KN KY LC MQ MS SR SX TC "
                + "TT VC VG VI FK");
        add("Europe", "AL AD AT BY BE BA BG HR CY CZ DK EE FO FI FR DE GI GR GG VA HU IS IE"
                + " IM IT JE XK LV LI LT LU MT MD MC ME NL MK NO PL PT RO RU SM RS SK SI ES SJ SE"
                + " CH UA GB AX");
        add("Middle East", "AE BH IR IQ IL JO KW LB OM PS QA SA SY TR YE");
        add("Asia", "AF AM AZ BD BT BN KH CN GE HK IN ID JP KZ KP KR KG LA MO MY MV MN "
                + "MM NP PK PH SG LK TW TJ TH TL TM UZ VN");
        add("Africa", "DZ AO BJ BW BF BI CV CM CF TD KM CG CD CI DJ EG GQ ER SZ ET GA GM GH "
                + "GN GW KE LS LR LY MG MW ML MR MU MA MZ NA NE NG RE RW ST SN SC SL SO ZA "
                + "SS SD TZ TG TN UG EH ZM ZW YT SH");
        add("Oceania", "AU NZ FJ PG WS TO VU SB FM KI MH NR PW TV NC PF GU AS CK NU NF MP "
                + "TK WF PN");
        // Aliases must follow the add calls because they read places from CODES. Several spellings
        // share one Place instance.
        alias("USA", "US"); alias("UNITED STATES OF AMERICA", "US"); alias("AMERICAN", "US");
        alias("UK", "GB"); alias("UNITED KINGDOM", "GB"); alias("BRITISH", "GB");
        alias("ENGLAND", "GB"); alias("SCOTLAND", "GB"); alias("WALES", "GB");
        alias("CANADIAN", "CA"); alias("INDIAN", "IN"); alias("CHINESE", "CN");
        alias("SOUTH KOREA", "KR"); alias("NORTH KOREA", "KP"); alias("RUSSIA", "RU");
        alias("TURKEY", "TR"); alias("TURKIYE", "TR"); alias("CZECH REPUBLIC", "CZ");
        alias("UAE", "AE"); alias("VIETNAM", "VN"); alias("TAIWAN", "TW");
        alias("BRASIL", "BR"); alias("DEUTSCHLAND", "DE"); alias("ESPANA", "ES");
        alias("\u4e2d\u56fd", "CN");
        alias("\u4e2d\u570b", "CN");
        alias("\u65e5\u672c", "JP");
    }

    /** Registers each code under its region by alpha-2 code, alpha-3 code and English name. */
    private static void add(String region, String codes) {
        for (String code : codes.split(" ")) {
            String name = new Locale("", code).getDisplayCountry(Locale.ENGLISH);
            if (code.equals("GB")) name = "United Kingdom";
            if (code.equals("KR")) name = "South Korea";
            Place place = new Place(region, name);
            CODES.put(code, place);
            NAMES.put(normalize(name), place);
            // A code with no alpha-3 equivalent throws here, which leaves it reachable only by its
            // alpha-2 code and name.
            try { CODES.put(new Locale("", code).getISO3Country(), place); }
            catch (MissingResourceException ignored) { }
        }
    }

    private static void alias(String name, String code) {
        NAMES.put(normalize(name), CODES.get(code));
    }

    /**
     * For example, "Côte d’Ivoire" loses its accent mark, becomes "COTE D’IVOIRE", and the
     * apostrophe run turns into a space, giving "COTE D IVOIRE".
     */
    private static String normalize(String value) {
        return Normalizer.normalize(value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toUpperCase(Locale.ROOT)
                .replaceAll("[^\\p{L}\\p{N}]+", " ")
                .trim();
    }

    /**
     * Results are cached by group alone, so two channels in one group always share the same group
     * result. The title is consulted only when that result is UNKNOWN.
     */
    static Place identify(String group, String name) {
        Place place;
        // Only cache access is synchronized; classification runs outside the lock.
        synchronized (GROUPS) {
            place = GROUPS.get(group);
        }
        if (place == null) {
            place = fromGroup(group);
            // Concurrent misses for one group may each classify it, and the later put stores an
            // equivalent result.
            synchronized (GROUPS) {
                GROUPS.put(group, place);
            }
        }
        if (place != UNKNOWN) {
            return place;
        }
        // Titles such as "CA: Channel", "[US] Channel" or "Germany | Channel" carry the
        // country in a prefix when the group name does not.
        Matcher matcher = TITLE_PREFIX.matcher(name);
        // For "[US] Channel" the capture is "US", found in CODES. For "Germany | Channel" it is
        // "Germany ", which normalises to "GERMANY" and is found in NAMES.
        if (matcher.find()) {
            String candidate = normalize(matcher.group(1));
            Place direct = CODES.get(candidate);
            if (direct == null) direct = NAMES.get(candidate);
            if (direct != null) return direct;
        }
        return UNKNOWN;
    }

    private static Place fromGroup(String group) {
        // Padding with spaces lets contains match whole words only, and the longest match wins.
        // For example, "Papua New Guinea TV" contains both "GUINEA" and "PAPUA NEW GUINEA", so
        // Papua New Guinea is chosen.
        String normalized = " " + normalize(group) + " ";
        Place best = null;
        int length = 0;
        for (Map.Entry<String, Place> candidate : NAMES.entrySet()) {
            String needle = candidate.getKey();
            if (needle.length() > length && normalized.contains(" " + needle + " ")) {
                best = candidate.getValue();
                length = needle.length();
            }
        }
        if (best != null) return best;
        // Leading non-letters are stripped first, so "## FR: Films" becomes "FR: FILMS" and yields
        // FR.
        Matcher matcher = PREFIX.matcher(group.trim().toUpperCase(Locale.ROOT)
                .replaceFirst("^[^\\p{L}]+", ""));
        if (matcher.find() && CODES.containsKey(matcher.group(1))) {
            return CODES.get(matcher.group(1));
        }
        // These keyword fallbacks return a region-level place whose country is "Regional".
        if (normalized.contains(" ARABIC ") || normalized.contains(" ARAB ")
                || normalized.contains(" MIDDLE EAST ")) {
            return new Place("Middle East", "Regional");
        }
        if (normalized.contains(" LATINO ") || normalized.contains(" LATIN AMERICA ")
                || normalized.contains(" LATAM ")) {
            return new Place("Latin America", "Regional");
        }
        // Regions are tested in this order, and the first one found in the group wins.
        for (String region : new String[] {"North America", "Europe", "Africa", "Asia", "Oceania"}) {
            if (normalized.contains(" " + normalize(region) + " ")) {
                return new Place(region, "Regional");
            }
        }
        return UNKNOWN;
    }

    static final class Place {
        final String region, country;
        Place(String region, String country) { this.region = region; this.country = country; }
    }
}
