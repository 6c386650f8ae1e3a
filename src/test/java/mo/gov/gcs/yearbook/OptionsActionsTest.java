/*
 * Works through the actions in MainBoard's options menu, using the popup helpers from
 * OptionsMenuTest. The version button shows the version name and starts a sync. Debug's update
 * sends a second request to the same sync URL, counted in the stub API's request log. Contact
 * starts a send-to mail intent. With a chapter copied into the cache, Debug's clear deletes the
 * file and unchecks that chapter's progress button.
 */
package mo.gov.gcs.yearbook;

import android.content.Intent;
import android.widget.Button;

import com.telnoro.progressbutton.ProgressButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import mo.gov.gcs.yearbook.activities.MainBoard;

import static mo.gov.gcs.yearbook.OptionsMenuTest.option;
import static mo.gov.gcs.yearbook.OptionsMenuTest.options;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The options menu's actions: Version and Debug's update sync, Contact mails, Debug's clear empties the cache. */
public class OptionsActionsTest extends AppTest {

    @Test
    public void versionSyncsContactMailsDebugClears() throws Exception {
        startApi();
        language((byte) 1);
        MainBoard board = mainBoard();

        Button version = options(board).getContentView().findViewById(R.id.btn_option_version);
        assertEquals("Version     v1.3.1000", version.getText().toString());
        version.performClick();
        waitFor("the sync", AppTest::synced);

        option(board, R.id.btn_option_debug).getContentView().findViewById(R.id.btn_debug_update).performClick();
        // Seeing the same request a second time shows Debug's update issued a sync of its own.
        waitFor("the second sync", () -> Collections.frequency(apiRequests(), "GET /api/SyncMaster.json?v=1.2") == 2);

        option(board, R.id.btn_option_contact);
        Intent mail = nextStarted(board);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("feedback@mailbox.example", mail.getData().getSchemeSpecificPart());

        // Debug's clear removes the downloaded chapters
        Files.copy(Path.of("stubs/server/uploads/pdf/2022_en_2.pdf"), cached("2022_en_2.pdf").toPath());
        // Leaving and re-entering the edition tab lets the copied file show as downloaded when the
        // edition is opened again.
        tab(board, R.id.btn_foot_bar_fact);
        tab(board, R.id.btn_foot_bar_edition);
        openNewestEdition(board);
        assertTrue(((ProgressButton) chapter(board, 1).findViewById(R.id.pb_book_cat_parent_progress)).isChecked());
        option(board, R.id.btn_option_debug).getContentView().findViewById(R.id.btn_debug_clear).performClick();
        // The clear's work is idled through before the file and the button are checked.
        ShadowLooper.idleMainLooper();
        assertFalse(cached("2022_en_2.pdf").exists());
        assertFalse(((ProgressButton) chapter(board, 1).findViewById(R.id.pb_book_cat_parent_progress)).isChecked());
    }
}
