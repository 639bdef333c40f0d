package tv.galvora.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** Precomputed browse indexes and counts for navigation and search. */
final class Catalog {
    final List<Playlist.Entry> entries;
    final List<String> groups;
    final int[] counts = new int[5];
    final String notice;
    private final Map<String, Playlist.Entry> byId = new HashMap<>();
    private final Map<String, Integer> channelNumbers = new HashMap<>();
    private final Map<String, List<Playlist.Entry>> byGroup = new LinkedHashMap<>();
    private final Map<String, Scope> scopes = new HashMap<>();
    private final Map<Integer, Map<String, Integer>> regionCounts = new HashMap<>();

    private static final class Scope {
        final Map<String, Integer> countries = new TreeMap<>();
        final Map<String, Integer> groups = new TreeMap<>();
    }

    Catalog(List<Playlist.Entry> source) {
        notice = source instanceof Xtream.Result ? ((Xtream.Result) source).notice : "";
        List<Playlist.Entry> valid = new ArrayList<>();
        Set<Integer> used = new HashSet<>();
        for (Playlist.Entry entry : source)
            if (!Playlist.sectionLabel(entry) && (entry.kind == 1 || entry.kind == 4)
                    && entry.channelNumber > 0)
                used.add(entry.channelNumber);
        int next = 1;
        for (Playlist.Entry entry : source) {
            if (Playlist.sectionLabel(entry) || byId.containsKey(entry.id)) continue;
            byId.put(entry.id, entry);
            valid.add(entry);
            if (entry.kind == 1 || entry.kind == 4) {
                while (used.contains(next)) next++;
                int number = (entry.channelNumber > 0) ? entry.channelNumber : next++;
                channelNumbers.put(entry.id, number);
                used.add(number);
            }
            counts[0]++;
            counts[entry.kind]++;
            for (int facet : new int[]{0, entry.kind}) {
                Map<String, Integer> regions = regionCounts.get(facet);
                if (regions == null) regionCounts.put(facet, regions = new TreeMap<>());
                increment(regions, entry.region);
                for (String region : new String[]{"", entry.region})
                    for (String country : new String[]{"", entry.country}) {
                        String scopeKey = scope(facet, region, country);
                        Scope scope = scopes.get(scopeKey);
                        if (scope == null) scopes.put(scopeKey, scope = new Scope());
                        increment(scope.countries, entry.country);
                        increment(scope.groups, entry.group);
                    }
            }
            List<Playlist.Entry> list = byGroup.get(entry.group);
            if (list == null) byGroup.put(entry.group, list = new ArrayList<>());
            list.add(entry);
        }
        entries = Collections.unmodifiableList(valid);
        groups = Collections.unmodifiableList(new ArrayList<>(byGroup.keySet()));
    }

    /** Channel number from the playlist or the next free one assigned at load; 0 if none. */
    int number(Playlist.Entry entry) {
        Integer value = channelNumbers.get(entry.id);
        return value == null ? 0 : value;
    }

    private static String scope(int kind, String region, String country) {
        return kind + "\u0000" + region + "\u0000" + country;
    }

    Map<String, Integer> regions(int kind) {
        Map<String, Integer> values = regionCounts.get(kind);
        return values == null ? Collections.emptyMap() :
                Collections.unmodifiableMap(values);
    }

    Map<String, Integer> countries(int kind, String region) {
        Scope scope = scopes.get(scope(kind, region, ""));
        return scope == null ? Collections.emptyMap() :
                Collections.unmodifiableMap(scope.countries);
    }

    Map<String, Integer> groups(int kind, String region, String country) {
        Scope scope = scopes.get(scope(kind, region, country));
        return scope == null ? Collections.emptyMap() :
                Collections.unmodifiableMap(scope.groups);
    }

    private static void increment(Map<String, Integer> values, String key) {
        Integer count = values.get(key);
        values.put(key, count == null ? 1 : count + 1);
    }

    /** Looks up an entry by its id. */
    Playlist.Entry find(String id) {
        return byId.get(id);
    }

    List<Playlist.Entry> filter(String group, String query, int collection, Set<String> favorites,
                                List<String> recents) {
        return filter(group, query, collection, favorites, recents, 0, 0);
    }

    List<Playlist.Entry> filter(String group, String query, int collection, Set<String> favorites,
                                List<String> recents, int kind, int sort) {
        return filter(group, query, collection, favorites, recents, kind, sort, "", "");
    }

    List<Playlist.Entry> filter(String group, String query, int collection, Set<String> favorites,
                                List<String> recents, int kind, int sort, String region,
                                String country) {
        query = query.trim().toLowerCase(Locale.ROOT);
        List<Playlist.Entry> source = group.isEmpty() ? entries : byGroup.get(group);
        if (source == null) source = Collections.emptyList();
        // collection 1 keeps favorites only, collection 2 lists recents in their own order
        if (collection == 2) {
            source = new ArrayList<>();
            for (String id : recents) {
                Playlist.Entry entry = byId.get(id);
                if (entry != null && (group.isEmpty() || group.equals(entry.group)))
                    source.add(entry);
            }
        }
        List<Playlist.Entry> matches = new ArrayList<>();
        for (Playlist.Entry entry : source) {
            if (kind != 0 && entry.kind != kind) continue;
            if (!region.isEmpty() && !region.equals(entry.region)) continue;
            if (!country.isEmpty() && !country.equals(entry.country)) continue;
            if (collection == 1 && !favorites.contains(entry.id)) continue;
            if (!query.isEmpty() && !entry.search.contains(query)) continue;
            matches.add(entry);
        }
        // sort 2 is name descending, 3 newest release, 4 recently added, others name ascending
        if (collection != 2 && sort != 0) {
            int direction = sort == 2 ? -1 : 1;
            Collections.sort(matches, (left, right) -> {
                int result;
                if (sort == 3)
                    result = Long.compare(right.releaseDate, left.releaseDate);
                else if (sort == 4)
                    result = Long.compare(right.addedAt, left.addedAt);
                else result = left.name.compareToIgnoreCase(right.name) * direction;
                return result != 0 ? result : left.name.compareToIgnoreCase(right.name);
            });
        }
        return matches;
    }
}
