/*
 * Checks two start-up behaviours of MainBoard that come from the app_meta_android setting: a
 * yearly reminder alert and the footer height. The first start shows the reminder's English title
 * and a 50-pixel footer. That activity is then destroyed, and a second one is built with new
 * reminder text and footer-show true. It shows no new dialog, has a 60-pixel footer, and returns
 * to the Policy tab picked before.
 */
package mo.gov.gcs.yearbook;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

import mo.gov.gcs.yearbook.activities.MainBoard;
import mo.gov.gcs.yearbook.helpers.Octopus;
import mo.gov.gcs.yearbook.models.Setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** MainBoard's start: this year's reminder shows once; footer-show raises the footer; the page it had comes back. */
public class MainBoardStartTest extends AppTest {

    @Test
    public void reminderShowsOnceAndFooterFollowsTheSetting() throws Exception {
        language((byte) 1);
        // The key is built from the running year, so the test matches whatever year it runs in.
        String reminder = Calendar.getInstance().get(Calendar.YEAR) + "-reminder";
        meta(new JSONObject().put(reminder, new JSONObject().put("en", "A new yearbook").put("pt", "Um novo livro").put("zh", "新年鑑")), false);
        ActivityController<MainBoard> first = Robolectric.buildActivity(MainBoard.class).setup();
        MainBoard board = first.get();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A new yearbook", shadowOf(alert).getTitle().toString());
        assertEquals(50, board.findViewById(R.id.foot_bar_container).getLayoutParams().height);
        // The alert is confirmed and the looper idled so that work posted by the click runs before
        // the tab switch.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        tab(board, R.id.btn_foot_bar_policy);
        first.pause().stop().destroy();

        meta(new JSONObject().put(reminder, new JSONObject().put("en", "Again").put("pt", "Outra vez").put("zh", "再次")), true);
        board = mainBoard();
        // Getting back the same dialog object shows the second start raised no new reminder, even
        // though its text changed.
        assertSame(alert, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(60, board.findViewById(R.id.foot_bar_container).getLayoutParams().height);
        // made anew after the system reclaimed it, MainBoard opens on the page it had
        assertEquals(MainBoard.Category.ID_POLICY, board.getPresentPage().getId());
    }

    /**
     * Rewrites the app_meta_android setting in place. It parses the value's JSON, replaces only
     * the alerts and footer-show keys, keeps every other key and saves the row back. It fails if
     * the setting is absent or its value is not a JSON object.
     */
    private static void meta(JSONObject alerts, boolean footer) throws Exception {
        Setting meta = Octopus.client().findFirstWith(Setting.class, "slug", "app_meta_android");
        meta.setValue(new JSONObject(meta.getValue()).put("alerts", alerts).put("footer-show", footer).toString());
        Octopus.client().saveOrUpdate(meta);
    }
}
