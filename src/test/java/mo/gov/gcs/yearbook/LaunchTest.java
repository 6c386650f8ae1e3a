/*
 * Walks a first start from the launcher activity through Privacy to MainBoard. After launch the
 * app language is English, with i18n 1 and locale "en". Privacy shows the disclaimer and privacy
 * texts stored as templates. It refuses to go on, with a toast, until its checkbox row is tapped,
 * and then starts MainBoard. MainBoard opens on the edition tab, with that footer button checked
 * and the head title set to the edition category.
 */
package mo.gov.gcs.yearbook;

import android.content.Intent;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import mo.gov.gcs.yearbook.activities.MainBoard;
import mo.gov.gcs.yearbook.activities.Privacy;
import mo.gov.gcs.yearbook.helpers.Octopus;
import mo.gov.gcs.yearbook.models.Template;
import mo.gov.gcs.yearbook.utils.Preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The launch, from AppInit as a phone starts it, to MainBoard on a first start. */
public class LaunchTest extends AppTest {

    @Test
    public void firstStartGoesThroughPrivacyToTheEditionTab() throws Exception {
        AppInit init = launch();
        assertEquals(1, app().getI18n());
        assertEquals("en", Preference.loadLocale(app()).getLanguage());

        // the splash animation ends, the bundled settings hold no newer version: on to Privacy
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Intent toPrivacy = nextStarted(init);
        assertEquals(Privacy.class.getName(), toPrivacy.getComponent().getClassName());
        assertTrue(init.isFinishing());

        // Robolectric does not start the activity an intent names, so Privacy is built by hand
        // from that intent; setup runs it through create, start and resume.
        Privacy privacy = Robolectric.buildActivity(Privacy.class, toPrivacy).setup().get();
        assertEquals(template("Disclaimer"), text(privacy.getWindow().getDecorView(), R.id.tv_privacy_content_disclaimer));
        assertEquals(template("privacy"), text(privacy.getWindow().getDecorView(), R.id.tv_privacy_content_privacy));
        assertEquals(template("privacy-policy-title"), text(privacy.getWindow().getDecorView(), R.id.tv_privacy_content_privacy_title));

        // A tap before the box is ticked only raises the not-checked toast and leaves Privacy
        // open.
        privacy.findViewById(R.id.btn_privacy_positive).performClick();
        assertEquals(app().getString(R.string.privacy_confirm_not_checked), ShadowToast.getTextOfLatestToast());
        assertFalse(privacy.isFinishing());

        // The wrapper row is tapped rather than the checkbox itself, and that tap is enough for
        // the next accept to go through.
        privacy.findViewById(R.id.ll_privacy_checkbox_wrapper).performClick();
        privacy.findViewById(R.id.btn_privacy_positive).performClick();
        Intent toMainBoard = nextStarted(privacy);
        assertEquals(MainBoard.class.getName(), toMainBoard.getComponent().getClassName());
        assertTrue(privacy.isFinishing());

        MainBoard board = Robolectric.buildActivity(MainBoard.class, toMainBoard).setup().get();
        assertEquals(MainBoard.Category.ID_EDITION, board.getPresentPage().getId());
        assertTrue(((RadioButton) board.findViewById(R.id.btn_foot_bar_edition)).isChecked());
        assertEquals(app().getString(R.string.category_edition), text(board.getWindow().getDecorView(), R.id.tv_head_bar_title));
    }

    /**
     * Looks up the first stored template whose slug matches and returns its English content, the
     * language set at launch.
     */
    static String template(String slug) throws Exception {
        return Octopus.client().findFirstWith(Template.class, "slug", slug).getContentEn();
    }
}
