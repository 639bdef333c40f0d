/*
 * Checks the pure browsing logic against fixed entries: Catalog's cleaning, numbering and counts,
 * its filter and its per-place tallies, Geography's reading of a place from a group or a title,
 * and the section layout MediaShelves.sections builds. The first two tests share one Catalog.
 * Every filter call passes the same favourites and recent lists, so each assertion varies only the
 * kind, group, query, collection, sort and place.
 */
package tv.galvora.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Catalog numbering and filters, Geography and MediaShelves.sections: the rules browsing rests on. */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
    /**
     * The fourth argument is the kind the counts are indexed by: 1 for these channels, 2 for the
     * films, 4 for radio. BBC's fifth argument is its playlist number. The two films differ in the
     * case of their names and in their last two values, so the sort codes below can tell them
     * apart.
     */
    private static final Playlist.Entry BBC = new Playlist.Entry("BBC One", "UK News", "http://h/1", 1, 2, 0, 0),
            SKY = new Playlist.Entry("Sky", "UK News", "http://h/2", 1),
            CNN = new Playlist.Entry("CNN", "US| News", "http://h/3", 1),
            FILM_B = new Playlist.Entry("Film b", "Movies", "http://h/m1", 2, 0, 2000L, 10L),
            FILM_A = new Playlist.Entry("film A", "Movies", "http://h/m2", 2, 0, 1000L, 20L),
            JAZZ = new Playlist.Entry("Jazz", "Radio", "http://h/r.mp3", 4);
    /**
     * The first entry has no kind and serves as a label, and "Sky again" repeats SKY's link, so
     * neither should reach entries.
     */
    private static final Catalog CATALOG = new Catalog(Arrays.asList(
            new Playlist.Entry("### News ###", "UK News", "http://h/label"), BBC, SKY,
            new Playlist.Entry("Sky again", "UK News", "http://h/2", 1), CNN, FILM_B, FILM_A, JAZZ));

    /**
     * SKY is the only favourite, and the recent list is JAZZ, an id no entry has, then BBC. So
     * collection 1 can only yield SKY, and collection 2 shows that the unknown id is dropped while
     * the recent order is kept.
     */
    private static List<Playlist.Entry> filter(String group, String query, int collection, int kind, int sort,
                                               String region, String country) {
        return CATALOG.filter(group, query, collection, Set.of(SKY.id), Arrays.asList(JAZZ.id, "gone", BBC.id),
                kind, sort, region, country);
    }

    @Test public void catalogNumbersChannelsAndDropsLabelsAndDuplicates() {
        assertEquals(Arrays.asList(BBC, SKY, CNN, FILM_B, FILM_A, JAZZ), CATALOG.entries);
        // counts[0] is every kept entry and counts[k] those of kind k: three channels, two films,
        // none of kind 3, one radio. For the numbers, BBC holds 2, so SKY and CNN take 1 and 3,
        // JAZZ takes the next free number 4, and FILM_A gets 0.
        assertEquals(Arrays.asList(6, 3, 2, 0, 1), Arrays.asList(CATALOG.counts[0], CATALOG.counts[1],
                CATALOG.counts[2], CATALOG.counts[3], CATALOG.counts[4]));
        // The playlist's own number is kept; the others take the free numbers in order.
        assertEquals(Arrays.asList(2, 1, 3, 0, 4), Arrays.asList(CATALOG.number(BBC), CATALOG.number(SKY),
                CATALOG.number(CNN), CATALOG.number(FILM_A), CATALOG.number(JAZZ)));
        // Each group appears once, in the order it is first met.
        assertEquals(Arrays.asList("UK News", "US| News", "Movies", "Radio"), CATALOG.groups);
    }

    @Test public void filterByKindGroupQueryCollectionPlaceAndSort() {
        // Kind 1 with every other filter empty lists the channels in playlist order.
        assertEquals(Arrays.asList(BBC, SKY, CNN), filter("", "", 0, 1, 0, "", ""));
        // The query is trimmed and matched without regard to case against more than the name:
        // "KINGDOM" reaches the two UK News channels through their derived country.
        assertEquals(Arrays.asList(BBC, SKY), filter("", "  KINGDOM ", 0, 0, 0, "", ""));
        assertEquals(Arrays.asList(CNN), filter("US| News", "", 0, 0, 0, "", ""));
        // An unknown group yields an empty list, not everything.
        assertEquals(Collections.emptyList(), filter("Nowhere", "", 0, 0, 0, "", ""));
        assertEquals(Arrays.asList(SKY), filter("", "", 1, 0, 0, "", ""));
        // Recently watched keeps its own order whatever the sort.
        assertEquals(Arrays.asList(JAZZ, BBC), filter("", "", 2, 0, 1, "", ""));
        // Group and collection combine: of the recent JAZZ and BBC, only BBC is in UK News.
        assertEquals(Arrays.asList(BBC), filter("UK News", "", 2, 0, 0, "", ""));
        // The region filter applies across kinds when the kind is 0.
        assertEquals(Arrays.asList(BBC, SKY), filter("", "", 0, 0, 0, "Europe", ""));
        assertEquals(Arrays.asList(CNN), filter("", "", 0, 1, 0, "", "United States"));
        // Sort 0 keeps playlist order; codes 1 and 4 put FILM_A first, while 2 and 3 keep FILM_B
        // first.
        assertEquals(Arrays.asList(FILM_B, FILM_A), filter("Movies", "", 0, 2, 0, "", ""));
        assertEquals(Arrays.asList(FILM_A, FILM_B), filter("Movies", "", 0, 2, 1, "", ""));
        assertEquals(Arrays.asList(FILM_B, FILM_A), filter("Movies", "", 0, 2, 2, "", ""));
        assertEquals(Arrays.asList(FILM_B, FILM_A), filter("Movies", "", 0, 2, 3, "", ""));
        assertEquals(Arrays.asList(FILM_A, FILM_B), filter("Movies", "", 0, 2, 4, "", ""));

        // regions and countries tally the entries of the given kind per place, so these counts
        // cover the three channels only.
        assertEquals(Map.of("Europe", 2, "North America", 1), CATALOG.regions(1));
        assertEquals(Map.of("United Kingdom", 2), CATALOG.countries(1, "Europe"));
        // groups takes a kind, a region and a country, and an empty string leaves that filter off.
        assertEquals(Map.of("US| News", 1), CATALOG.groups(1, "", "United States"));
        assertEquals(Map.of("Movies", 2), CATALOG.groups(2, "", ""));
    }

    /**
     * Flattens a place to "region/country" so each case fits in one string comparison.
     */
    private static String place(String group, String name) {
        Geography.Place place = Geography.identify(group, name);
        return place.region + "/" + place.country;
    }

    /**
     * The group decides first; only when it names no place, as "Sports" does here, is the title
     * read for a code in a prefix, brackets or parentheses.
     */
    @Test public void geographyFromGroupThenTitle() {
        assertEquals("Europe/United Kingdom", place("UK Sports", ""));
        assertEquals("North America/United States", place("US| News", ""));
        assertEquals("Europe/France", place("##FRA: Films", ""));
        assertEquals("Europe/Germany", place("Deutschland HD", ""));
        assertEquals("Oceania/Papua New Guinea", place("Papua New Guinea TV", ""));
        // Names of wider areas map to a region whose country is Regional.
        assertEquals("Middle East/Regional", place("Arabic", ""));
        assertEquals("Latin America/Regional", place("Latino Cine", ""));
        assertEquals("Africa/Regional", place("Africa Channels", ""));
        assertEquals("Europe/Germany", place("Sports", "Germany | Sport 1"));
        assertEquals("North America/Canada", place("Sports", "CA: Channel"));
        assertEquals("North America/United States", place("Sports", "[US] Channel"));
        assertEquals("Europe/United Kingdom", place("Sports", "(UK) - Channel"));
        // A title with no recognised marker falls to the catch-all International &
        // other/Unspecified.
        assertEquals("International & other/Unspecified", place("Sports", "Moviestar"));
    }

    /**
     * With six entries the hero takes the first five, repeats included. Then comes one row per
     * kind and group pair, in first-seen order, and each row's start is the list index of its
     * first entry.
     */
    @Test public void sectionsAreHeroThenOneRowPerKindAndGroup() {
        Playlist.Entry a = new Playlist.Entry("A", "News", "http://h/a", 1), b = new Playlist.Entry("B", "Sport", "http://h/b", 1),
                c = new Playlist.Entry("C", "News", "http://h/c", 1), d = new Playlist.Entry("D", "News", "http://h/d", 2);
        // a and b repeat, so rows keep duplicates: the first News row holds a, c, a.
        List<Playlist.Entry> list = new ArrayList<>(Arrays.asList(a, b, c, d, a, b));
        List<MediaShelves.Section> sections = MediaShelves.sections(list);
        assertEquals(4, sections.size());
        assertTrue(sections.get(0).hero);
        assertEquals(list.subList(0, 5), sections.get(0).entries);
        String[] titles = {"News", "Sport", "News"};
        int[] starts = {0, 1, 3};
        // d is also in News but has kind 2, so it forms its own News row starting at index 3.
        List<List<Playlist.Entry>> rows = Arrays.asList(Arrays.asList(a, c, a), Arrays.asList(b, b), Arrays.asList(d));
        for (int i = 0; i < 3; i++) {
            MediaShelves.Section row = sections.get(i + 1);
            assertEquals(titles[i], row.title);
            assertEquals(starts[i], row.start);
            assertEquals(rows.get(i), row.entries);
        }
        // An empty list gives no sections at all, not even an empty hero.
        assertTrue(MediaShelves.sections(Collections.emptyList()).isEmpty());
    }
}
