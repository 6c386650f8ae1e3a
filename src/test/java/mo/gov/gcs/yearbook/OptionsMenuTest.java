/*
 * Checks the text popups and the language switch in MainBoard's options menu, and provides the
 * options and option helpers that other tests share. The About, Disclaimer and Privacy buttons
 * each open a popup whose scroll view holds a JustifiedTextView with the English template text.
 * While the popup is up, the head title names the option; back closes it. Picking Chinese goes
 * through Blocker, started for a result. Once that result returns and MainBoard resumes, i18n is 3
 * and the title, popup text and menu label are in Chinese.
 */
package mo.gov.gcs.yearbook;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import mo.gov.gcs.yearbook.activities.Blocker;
import mo.gov.gcs.yearbook.activities.MainBoard;
import mo.gov.gcs.yearbook.helpers.Octopus;
import mo.gov.gcs.yearbook.models.Template;
import mo.gov.gcs.yearbook.utils.JustifiedTextView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The options menu's texts: About, Disclaimer and Privacy popups closed by back, and the language. */
public class OptionsMenuTest extends AppTest {

    @Test
    public void textPopupsAndLanguage() throws Exception {
        language((byte) 1);
        ActivityController<MainBoard> controller = Robolectric.buildActivity(MainBoard.class).setup();
        MainBoard board = controller.get();
        int[] buttons = {R.id.btn_option_about, R.id.btn_option_disclaimer, R.id.btn_option_privacy};
        // The three arrays are read together by index: each gives a button, its template slug and
        // the expected head title.
        String[] slugs = {"About the Macao Yearbook", "Disclaimer", "privacy"};
        int[] titles = {R.string.option_about, R.string.option_disclaimer, R.string.option_privacy};
        for (int i = 0; i < buttons.length; i++) {
            PopupWindow popup = option(board, buttons[i]);
            View text = ((ScrollView) popup.getContentView().findViewById(R.id.sv_popup_container)).getChildAt(0);
            assertTrue(text instanceof JustifiedTextView);
            // The justified view is checked through its content description, while the Chinese
            // check below reads getText from the view cast to TextView.
            assertEquals(template(slugs[i]).getContentEn(), text.getContentDescription());
            assertEquals(app().getString(titles[i]), title(board));

            // Back is sent to the popup's root view as a down event and an up event, the pair that
            // makes one key press.
            View window = popup.getContentView().getRootView();
            window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertFalse(popup.isShowing());
            assertEquals(app().getString(R.string.category_edition), title(board));
        }

        // the language, through Blocker: the UI strings and the content switch
        option(board, R.id.btn_option_i18n).getContentView().findViewById(R.id.btn_i18n_zh).performClick();
        // The language button starts Blocker for a result, so its intent is taken from the
        // started-for-result record.
        Intent toBlocker = shadowOf(board).getNextStartedActivityForResult().intent;
        // The steps follow a real round trip: pause, build Blocker, deliver its result (code 0, no
        // data), then resume.
        controller.pause();
        Robolectric.buildActivity(Blocker.class, toBlocker).setup();
        shadowOf(board).receiveResult(toBlocker, 0, null);
        controller.resume();
        assertEquals(3, app().getI18n());
        assertEquals("年鑑", title(board));
        PopupWindow about = option(board, R.id.btn_option_about);
        TextView text = (TextView) ((ScrollView) about.getContentView().findViewById(R.id.sv_popup_container)).getChildAt(0);
        assertEquals(template("About the Macao Yearbook").getContentZh(), text.getText().toString());
        about.dismiss();
        assertEquals("語言", ((Button) options(board).getContentView().findViewById(R.id.btn_option_i18n)).getText().toString());
    }

    /** Opens the options menu (head bar right). */
    static PopupWindow options(MainBoard board) {
        // Clicking the head bar's right wrapper shows the menu, and the application's latest popup
        // is taken to be that menu.
        board.findViewById(R.id.wrapper_head_bar_right).performClick();
        return shadowOf(app()).getLatestPopupWindow();
    }

    /** Taps an option; returns the popup it shows, if any. */
    static PopupWindow option(MainBoard board, int button) {
        // The menu is opened anew on each call before the button is tapped, and the looper is
        // idled so any popup shown is already up. If the option shows no popup, the menu itself
        // comes back, as it was the latest.
        options(board).getContentView().findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(app()).getLatestPopupWindow();
    }

    /**
     * Returns the first stored template with this slug; callers pick the content for the language
     * they check.
     */
    private static Template template(String slug) throws Exception {
        return Octopus.client().findFirstWith(Template.class, "slug", slug);
    }

    /**
     * Reads the head bar title from the activity's whole window.
     */
    private static String title(MainBoard board) {
        return text(board.getWindow().getDecorView(), R.id.tv_head_bar_title);
    }
}
