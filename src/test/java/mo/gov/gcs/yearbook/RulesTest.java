/*
 * Tests plain helpers with no activity or app setup: DateString's parsing and comparison,
 * AppContext's version-name comparison, and PullXML's two parses of a stored edition plist. The
 * plist comes from the stub server's data file. simpleParse gives the shelf entry (term and
 * cover), and deepParse gives the chapter tree, with its nested parts.
 */
package mo.gov.gcs.yearbook;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;

import mo.gov.gcs.yearbook.models.Book;
import mo.gov.gcs.yearbook.models.BookMini;
import mo.gov.gcs.yearbook.utils.DateString;
import mo.gov.gcs.yearbook.utils.PullXML;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules the app rests on, tested apart from its screens: sync dates, version names, the editions' plists. */
public class RulesTest {

    @Test
    public void syncSkipsACategoryOnlyWhenItsLocalDateIsNotOlder() throws Exception {
        // compare is true when the first date equals or is later than the second. A null first
        // date counts as older, so the category is not skipped.
        assertTrue(DateString.compare(DateString.stringToDate("2023-06-06 10:00:00"), DateString.stringToDate("2023-06-06 10:00:00")));
        assertTrue(DateString.compare(DateString.stringToDate("2023-06-07 00:00:00"), DateString.stringToDate("2023-06-06 10:00:00")));
        assertFalse(DateString.compare(DateString.stringToDate("2023-06-06 09:59:59"), DateString.stringToDate("2023-06-06 10:00:00")));
        assertFalse(DateString.compare(null, DateString.stringToDate("2023-06-06 10:00:00")));
        // Parsing needs both a date and a time; a date alone throws ParseException.
        try {
            DateString.stringToDate("2023-06-06");
            fail("a date without its time");
        } catch (ParseException expected) {
        }
    }

    @Test
    public void versionNamesCompareByTheirThreeParts() {
        // The result is true only when the second name is newer, such as a higher last part or a
        // higher first part; equal or older names give false.
        assertTrue(AppContext.compareVersionNames("1.3.1000", "1.3.1001"));
        assertTrue(AppContext.compareVersionNames("1.3.1000", "2.0.0"));
        assertFalse(AppContext.compareVersionNames("1.3.1000", "1.3.1000"));
        assertFalse(AppContext.compareVersionNames("1.3.1000", "1.0.0"));
        // A name with only two parts maps to 0.
        assertEquals(0, AppContext.versionNameToValue("1.3"));
    }

    @Test
    public void plistGivesTheShelfAndTheChapterTree() throws Exception {
        // get(3) takes the fourth line; each line is a JSON object whose xml field holds one
        // plist.
        String line = Files.readAllLines(Path.of("stubs/server/data/BookXml.jsonl")).get(3);
        String xml = com.google.gson.JsonParser.parseString(line).getAsJsonObject().get("xml").getAsString();

        BookMini mini = PullXML.simpleParse(xml);
        assertEquals(2022, mini.getTerm());
        assertEquals("2022_en.png", mini.getCover());

        Book.Chapter chapters = PullXML.deepParse(xml);
        assertEquals(3, chapters.size());
        assertEquals("https://yearbook.example/uploads/pdf/2022_en_1.pdf", chapters.valueAt(0).get("pdf"));
        Book.Chapter part = (Book.Chapter) chapters.valueAt(2).get("chapters");
        assertEquals(2, part.size());
        assertEquals("The Legislature", part.valueAt(1).get("title"));
        // the download tags: parent -1 and index for a top-level chapter, the part's index for its own
        assertEquals(-1, chapters.parentId(chapters.valueAt(1)));
        assertEquals(1, chapters.indexOf(chapters.valueAt(1)));
        assertEquals(2, chapters.parentId(part.valueAt(1)));
        assertEquals(1, chapters.indexOf(part.valueAt(1)));
    }
}
