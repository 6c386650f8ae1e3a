package mo.gov.gcs.yearbook;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import mo.gov.gcs.yearbook.activities.MainBoard;
import mo.gov.gcs.yearbook.helpers.Octopus;
import mo.gov.gcs.yearbook.models.Policy;

import static org.junit.Assert.assertEquals;

/** The Policy tab: the wheel picks a policy address in the year range, newest first; font buttons; share. */
public class PolicyTest extends AppTest {

    @Test
    public void wheelPicksThePolicyAddress() throws Exception {
        startApi();
        language((byte) 1);
        sync();
        // a policy address from before book_year_min_en stays off the wheel
        Policy old = Octopus.client().findFirstWith(Policy.class, "id", 1);
        old.setId(9);
        // Term 2020 lies before the year range, so this row must not reach the wheel.
        old.setTerm(2020);
        old.setTitleEn("Policy Address for the Fiscal Year 2020");
        Octopus.client().saveOrUpdate(old);

        MainBoard board = mainBoard();
        tab(board, R.id.btn_foot_bar_policy);
        View page = board.getWindow().getDecorView();
        // The wheel starts on the newest year.
        assertEquals("Policy Address for the Fiscal Year 2023", text(page, R.id.tv_policy_title));
        assertEquals("The Government will keep the economy stable in 2023.", text(page, R.id.tv_policy_content));

        // The wheel runs newest first, so one step goes to 2022.
        spin(board, R.id.aw_policy_picker, 1);
        assertEquals("Policy Address for the Fiscal Year 2022", text(page, R.id.tv_policy_title));

        // the font grows by at most five steps
        TextView content = board.findViewById(R.id.tv_policy_content);
        float size = content.getTextSize();
        // Six taps, but the size stops after five steps of 2, so it ends 10 larger. One tap on
        // small takes off 2.
        for (int i = 0; i < 6; i++) {
            board.findViewById(R.id.rl_policy_font_large).performClick();
        }
        assertEquals(size + 10, content.getTextSize(), 0.01);
        board.findViewById(R.id.rl_policy_font_small).performClick();
        assertEquals(size + 8, content.getTextSize(), 0.01);

        board.findViewById(R.id.rl_policy_share).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_item_email).performClick();
        // The email item starts a chooser, and the mail intent is inside it as EXTRA_INTENT.
        Intent mail = nextStarted(board).getParcelableExtra(Intent.EXTRA_INTENT);
        // The text reads "Policy Address <term>: <title>", a blank line, then the share link with
        // the term.
        assertEquals("Policy Address 2022: Policy Address for the Fiscal Year 2022\n\nhttps://yearbook.example/en/share/policy?term=2022",
                mail.getStringExtra(Intent.EXTRA_TEXT));

        // Five steps go past the oldest year in range and stop on 2021. Term 2020 is never
        // reached.
        spin(board, R.id.aw_policy_picker, 5);
        assertEquals("Policy Address for the Fiscal Year 2021", text(page, R.id.tv_policy_title));

        // 2022's moves out of the range: a reset reloads the tab on the newest year
        Policy moved = Octopus.client().findFirstWith(Policy.class, "id", 2);
        // Term 2019 puts the 2022 row outside the range.
        moved.setTerm(2019);
        Octopus.client().saveOrUpdate(moved);
        // A reset reloads the tab with the changed data.
        board.reset();
        assertEquals("Policy Address for the Fiscal Year 2023", text(page, R.id.tv_policy_title));
        // the wheel keeps the year without a policy address, which shows the placeholder
        spin(board, R.id.aw_policy_picker, 1);
        assertEquals(View.VISIBLE, board.findViewById(R.id.rl_policy_placeholder).getVisibility());
        spin(board, R.id.aw_policy_picker, 1);
        assertEquals("Policy Address for the Fiscal Year 2021", text(page, R.id.tv_policy_title));
        assertEquals(View.GONE, board.findViewById(R.id.rl_policy_placeholder).getVisibility());
    }
}
