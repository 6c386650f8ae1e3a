/*
 * Runs Privacy three times in Portuguese (i18n 2). The first run shows the disclaimer's Portuguese
 * text and, on decline, finishes without starting anything. The second run starts MainBoard once
 * the checkbox row and accept are tapped. The third start skips the screen: it starts MainBoard at
 * once and finishes, as the acceptance is remembered.
 */
package mo.gov.gcs.yearbook;

import org.junit.Test;
import org.robolectric.Robolectric;

import mo.gov.gcs.yearbook.activities.MainBoard;
import mo.gov.gcs.yearbook.activities.Privacy;
import mo.gov.gcs.yearbook.helpers.Octopus;
import mo.gov.gcs.yearbook.models.Template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Privacy: declining closes it; once accepted, later starts go straight to MainBoard. */
public class PrivacyTest extends AppTest {

    @Test
    public void declineClosesAndAcceptanceIsRemembered() throws Exception {
        language((byte) 2);
        Privacy first = Robolectric.buildActivity(Privacy.class).setup().get();
        assertEquals(Octopus.client().findFirstWith(Template.class, "slug", "Disclaimer").getContentPt(),
                text(first.getWindow().getDecorView(), R.id.tv_privacy_content_disclaimer));
        first.findViewById(R.id.btn_privacy_negative).performClick();
        assertTrue(first.isFinishing());
        // A null next intent shows that declining starts no other activity.
        assertNull(nextStarted(first));

        Privacy second = Robolectric.buildActivity(Privacy.class).setup().get();
        second.findViewById(R.id.ll_privacy_checkbox_wrapper).performClick();
        second.findViewById(R.id.btn_privacy_positive).performClick();
        assertEquals(MainBoard.class.getName(), nextStarted(second).getComponent().getClassName());

        // No taps are made here; the redirect comes from setup alone.
        Privacy later = Robolectric.buildActivity(Privacy.class).setup().get();
        assertEquals(MainBoard.class.getName(), nextStarted(later).getComponent().getClassName());
        assertTrue(later.isFinishing());
    }
}
