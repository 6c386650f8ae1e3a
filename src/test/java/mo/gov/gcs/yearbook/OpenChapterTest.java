/*
 * Puts the second chapter's PDF into the cache before MainBoard starts. The newest edition then
 * shows that chapter's progress button checked and the first chapter's unchecked. Tapping the
 * cached chapter starts a view intent for a FileProvider content URI with read permission granted.
 */
package mo.gov.gcs.yearbook;

import android.content.Intent;
import android.view.View;

import com.telnoro.progressbutton.ProgressButton;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import mo.gov.gcs.yearbook.activities.MainBoard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A chapter downloaded before shows pinned and opens in a PDF viewer through the FileProvider. */
public class OpenChapterTest extends AppTest {

    @Test
    public void downloadedChapterOpensInAViewer() throws Exception {
        startApi();
        language((byte) 1);
        sync();
        // The file is copied before the board is built, so the edition opens with this chapter
        // already in the cache.
        Files.copy(Path.of("stubs/server/uploads/pdf/2022_en_2.pdf"), cached("2022_en_2.pdf").toPath());
        MainBoard board = mainBoard();
        openNewestEdition(board);

        assertFalse(((ProgressButton) chapter(board, 0).findViewById(R.id.pb_book_cat_parent_progress)).isChecked());
        View chronicle = chapter(board, 1);
        assertTrue(((ProgressButton) chronicle.findViewById(R.id.pb_book_cat_parent_progress)).isChecked());

        chronicle.findViewById(R.id.ll_book_cat_parent_progress_container).performClick();
        Intent view = nextStarted(board);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://mo.gov.gcs.yearbook.FileProvider/yearbook/2022_en_2.pdf", view.getDataString());
        // Masking with the flag checks that read permission is granted whatever other flags the
        // intent carries.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
}
