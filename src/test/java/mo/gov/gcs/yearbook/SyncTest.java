package mo.gov.gcs.yearbook;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import mo.gov.gcs.yearbook.helpers.Fetcher;
import mo.gov.gcs.yearbook.helpers.Octopus;
import mo.gov.gcs.yearbook.models.BookXml;
import mo.gov.gcs.yearbook.models.Event;
import mo.gov.gcs.yearbook.models.MemberHtml;
import mo.gov.gcs.yearbook.models.Policy;
import mo.gov.gcs.yearbook.models.Setting;
import mo.gov.gcs.yearbook.models.Stat;
import mo.gov.gcs.yearbook.models.StatCat;
import mo.gov.gcs.yearbook.models.SyncMaster;
import mo.gov.gcs.yearbook.models.Template;
import mo.gov.gcs.yearbook.utils.DateString;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The sync from the API stand-in as the app starts: AppContext.silenceFetch, Reachability, Fetcher, Gson, xUtils. */
public class SyncTest extends AppTest {

    /**
     * Each simple name is also the category, so stubs/server/data/<name>.jsonl must exist for
     * every model listed here.
     */
    private static final Class<?>[] MODELS = {BookXml.class, Event.class, MemberHtml.class, Policy.class,
            Setting.class, Stat.class, StatCat.class, Template.class};

    @Test
    public void syncFillsTheDatabaseThenFetchesOnlyWhatIsNewer() throws Exception {
        startApi();
        AppInit init = launch();
        waitFor("the sync at the start", AppTest::synced);
        for (Class<?> model : MODELS) {
            String category = model.getSimpleName();
            // readAllLines keeps blank lines and the server drops them, so one blank line in a
            // data file breaks this count.
            List<String> records = Files.readAllLines(Path.of("stubs/server/data", category + ".jsonl"));
            assertEquals(category, records.size(), Octopus.client().findAll(model).size());
        }
        // This must equal the newest updated_at in BookXml.jsonl.
        assertEquals(DateString.stringToDate("2023-06-06 10:00:00"),
                Octopus.client().findFirstWith(SyncMaster.class, "category", "BookXml").getDate());
        assertEquals("2022-02-14", Octopus.client().findFirstWith(Event.class, "id", 3).getEventAt());

        // nothing is newer on the API: the sync as Privacy starts MainBoard asks for no category, and a local change stays
        Event event = Octopus.client().findFirstWith(Event.class, "id", 3);
        event.setEventAt("2022-02-15");
        Octopus.client().saveOrUpdate(event);
        int requests = apiRequests().size();
        acceptPrivacy(init);
        // logs counts over the whole test, so 2 means the start sync plus this one.
        waitFor("the sync as MainBoard starts", () -> logs("fetch complete") == 2);
        // Only the master list is asked for, because no category is newer than what the start sync
        // stored.
        assertEquals(List.of("GET /api/SyncMaster.json?v=1.2"), apiRequests().subList(requests, apiRequests().size()));
        assertEquals("2022-02-15", Octopus.client().findFirstWith(Event.class, "id", 3).getEventAt());

        // the host is unreachable (Version or Debug's update syncs): the database stays as it was, though its Events look outdated
        stopApi();
        SyncMaster events = Octopus.client().findFirstWith(SyncMaster.class, "category", "Event");
        // The date is set back so every Event counts as outdated, and the checks below then show
        // that nothing was fetched.
        events.setDate(DateString.stringToDate("2001-01-01 00:00:00"));
        Octopus.client().saveOrUpdate(events);
        app().silenceFetch();
        // One line means the check ran once and stopped before any fetch.
        waitFor("the reachability check", () -> logs("unreachable: ") == 1);
        assertEquals("2022-02-15", Octopus.client().findFirstWith(Event.class, "id", 3).getEventAt());
        assertEquals(4, Octopus.client().findAll(Event.class).size());
        assertEquals(DateString.stringToDate("2001-01-01 00:00:00"),
                Octopus.client().findFirstWith(SyncMaster.class, "category", "Event").getDate());

        // an answer without a body leaves the fetcher free for the next sync
        assertTrue(Fetcher.client().submit(Fetcher.MERGE));
        await("the fetcher to be free", () -> Fetcher.client().submit(Fetcher.FETCH));

        // a later start keeps what the syncs brought: the bundled database is copied at the first start only
        launch();
        assertEquals(4, Octopus.client().findAll(Event.class).size());
        assertEquals("2022-02-15", Octopus.client().findFirstWith(Event.class, "id", 3).getEventAt());
    }

    /**
     * Counts the messages under tag mTag that start with prefix, across every log of the test so
     * far.
     */
    private static long logs(String prefix) {
        return ShadowLog.getLogsForTag("mTag").stream().filter(log -> log.msg.startsWith(prefix)).count();
    }
}
