/*
 * Runs the start-up update check through AppInit under Robolectric. The start helper writes the
 * versions into the app_meta_android setting and lets the main looper run past the splash, and
 * each case then reads the latest AlertDialog and the activity AppInit starts next. The cases
 * share the database and the app state, so they run in order: the version remembered by the first
 * case is what keeps the second from asking again.
 */
package mo.gov.gcs.yearbook;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import mo.gov.gcs.yearbook.activities.Privacy;
import mo.gov.gcs.yearbook.helpers.Octopus;
import mo.gov.gcs.yearbook.models.Setting;
import mo.gov.gcs.yearbook.models.Template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The update check of a start: a newer version asks once; one the installed version is below must be taken. */
public class UpdateCheckTest extends AppTest {

    @Test
    public void newerVersionAsksOnceAndARequiredOneHasNoNo() throws Exception {
        AppInit init = start("2.0.0", "1.0.0");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog text comes from the update-message template, in English.
        assertEquals(Octopus.client().findFirstWith(Template.class, "slug", "update-message").getContentEn(),
                shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Declining an optional update still goes on to Privacy and finishes AppInit.
        assertEquals(Privacy.class.getName(), nextStarted(init).getComponent().getClassName());
        assertTrue(init.isFinishing());

        // the version is remembered: the next start asks no more
        init = start("2.0.0", "1.0.0");
        // No new dialog was built, so the latest one is still the first case's.
        assertSame(ask, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Privacy.class.getName(), nextStarted(init).getComponent().getClassName());

        // With 2.0.0 as the minimum the update is required, so this case relies on the installed
        // version being below 2.0.0.
        init = start("2.1.0", "2.0.0");
        AlertDialog must = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(ask, must);
        assertEquals(View.GONE, must.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        must.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The link is read from the application's shadow rather than from init.
        Intent link = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://yearbook.example/app", link.getDataString());
        assertTrue(init.isFinishing());

        // settings without the versions: the start goes on to Privacy
        init = launch();
        Setting meta = Octopus.client().findFirstWith(Setting.class, "slug", "app_meta_android");
        meta.setValue("{}");
        Octopus.client().saveOrUpdate(meta);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(Privacy.class.getName(), nextStarted(init).getComponent().getClassName());
    }

    /** Starts the app from AppInit, with these versions in the settings, until the splash ends. */
    private static AppInit start(String version, String minimum) throws Exception {
        // The setting is changed after launch but before the looper runs the 3 seconds, so the
        // check that follows the splash reads these versions.
        AppInit init = launch();
        Setting meta = Octopus.client().findFirstWith(Setting.class, "slug", "app_meta_android");
        meta.setValue(new JSONObject(meta.getValue()).put("appVersion", version).put("minAppVerion", minimum).toString());
        Octopus.client().saveOrUpdate(meta);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        return init;
    }
}
