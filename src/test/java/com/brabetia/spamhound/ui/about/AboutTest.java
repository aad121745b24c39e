/*
 * Robolectric tests that drive the about screen through its three pager pages: an info page with a
 * rate menu item and a web link, a feedback form that checks its fields before it builds a mail
 * chooser, and a FAQ list whose rows expand and collapse. Each test opens the activity on one page
 * through open(), which builds and sets up the activity from the intent made by getIntentFor and
 * then drains the main looper. page() then reaches a page's view through the pager adapter.
 * Started activities are read back from the activity shadow, so each test checks the intent the
 * screen would have launched without launching it.
 */
package com.brabetia.spamhound.ui.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brabetia.spamhound.R;
import com.brabetia.spamhound.SendFeedbackButton;
import com.brabetia.spamhound.adapters.PagerAdapter;
import com.brabetia.spamhound.ui.activity.AboutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    /**
     * These constants serve both as the page requested in the intent and as the adapter position
     * passed to page(), so the tests rely on the pager order matching them.
     */
    private static final int INFO = AboutActivity.AboutPage.INFO_PAGE;
    private static final int FEEDBACK = AboutActivity.AboutPage.FEEDBACK_PAGE;
    private static final int FAQ = AboutActivity.AboutPage.FAQ_PAGE;

    /**
     * setup() runs the activity through create, start and resume; the idle afterwards runs
     * whatever that queued on the main looper, so views exist before a test looks them up.
     */
    private AboutActivity open(int page) {
        Intent intent = AboutActivity.getIntentFor(RuntimeEnvironment.getApplication(), page);
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Runs the tasks already due on the main looper without moving its clock forward, so delayed
     * work such as animations is left pending.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view of the page at the given position, as the pager shows it. */
    private static View page(AboutActivity activity, int position) {
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // The cast requires the pager's adapter to be the app's PagerAdapter; the view returned is
        // that of the fragment it hands back for the position, and it exists only once that
        // fragment has been laid out.
        return ((PagerAdapter) pager.getAdapter()).getItem(position).getView();
    }

    @Test
    public void rateItemOpensTheStoreListing() {
        AboutActivity activity = open(INFO);
        // clickMenuItem reports whether the activity handled the item, so this assertion also
        // fails if the rate item is missing or ignored.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.rate_menu));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The expected store URI is built from the running package name, so it follows whatever
        // application id the test build has.
        assertEquals(Uri.parse("market://details?id=" + activity.getPackageName()), started.getData());
    }

    @Test
    public void infoLinkOpensTheBrowser() {
        AboutActivity activity = open(INFO);
        page(activity, INFO).findViewById(R.id.tvBrabetia).performClick();
        // Lets any work posted by the click handler run before the started intent is read.
        idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse(activity.getString(R.string.brabetia_link)), started.getData());
        // Besides matching the string resource, the link must be a web address; as a prefix test,
        // this accepts both http and https.
        assertTrue(started.getData().getScheme().startsWith("http"));
    }

    @Test
    public void feedbackWithTextStartsTheMailIntent() {
        AboutActivity activity = open(FEEDBACK);
        View form = page(activity, FEEDBACK);
        ((EditText) form.findViewById(R.id.etName)).setText("Ann");
        ((EditText) form.findViewById(R.id.etFeedback)).setText("The spam folder works well");
        // No idle follows this click, so the chooser has to be started synchronously inside the
        // click handler.
        form.findViewById(R.id.bSend).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real mail intent in EXTRA_INTENT, and the remaining checks are
        // made on that inner intent.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("The spam folder works well", mail.getStringExtra(Intent.EXTRA_TEXT));
        // The subject is a fixed prefix followed by the entered name, so a name "X" gives "Spam
        // Hound feedback from X".
        assertEquals("Spam Hound feedback from Ann", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void feedbackWithoutTextIsRefusedAndTheButtonShakes() {
        AboutActivity activity = open(FEEDBACK);
        View form = page(activity, FEEDBACK);
        SendFeedbackButton send = form.findViewById(R.id.bSend);
        ((EditText) form.findViewById(R.id.etName)).setText("Ann");
        ((EditText) form.findViewById(R.id.etFeedback)).setText("   ");
        // The feedback holds only spaces, so the test expects validation to treat whitespace-only
        // text as blank.
        send.performClick();

        assertNull(shadowOf(activity).getNextStartedActivity());
        // The refusal is observed as an animation attached to the button's sendTv view.
        assertNotNull(send.sendTv.getAnimation());
        TextInputLayout feedbackLayout = form.findViewById(R.id.input_layout_Feedback);
        assertEquals(activity.getString(R.string.feedback_validate_error), feedbackLayout.getError());
        // Only the failing field shows an error; the filled name field keeps a null error.
        assertNull(((TextInputLayout) form.findViewById(R.id.input_layout_name)).getError());

        // A blank name is refused the same way, even with feedback text.
        ((EditText) form.findViewById(R.id.etName)).setText("");
        ((EditText) form.findViewById(R.id.etFeedback)).setText("Hello");
        // The second refusal is checked only by the absence of a started activity, not by the
        // animation or error text.
        send.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void faqListsTheQuestionsAndATapOpensTheAnswer() {
        AboutActivity activity = open(FAQ);
        RecyclerView list = page(activity, FAQ).findViewById(R.id.recyclerView);
        String[] questions = activity.getResources().getStringArray(R.array.listArrayFaqTitle);
        String[] answers = activity.getResources().getStringArray(R.array.listArrayFaqDescription);
        // The expected row count is the length of the shorter array, so 10 titles and 9
        // descriptions would give 9 rows.
        assertEquals(Math.min(questions.length, answers.length), list.getAdapter().getItemCount());

        // findViewByPosition returns null for rows that are not laid out, so the first row must
        // already be on screen after open() idled.
        View row = list.getLayoutManager().findViewByPosition(0);
        TextView question = row.findViewById(R.id.item_faq_title);
        TextView answer = row.findViewById(R.id.item_faq_description);
        assertEquals(questions[0], question.getText().toString());
        // Rows start collapsed: the question is visible and its answer is not.
        assertFalse(answer.isShown());

        row.performClick();
        // Scrolling stays blocked while the answer opens.
        assertFalse(list.getLayoutManager().canScrollVertically());
        // Advancing the looper clock by 500 ms lets the expand animation run to its end; the test
        // assumes it finishes within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(answer.isShown());
        assertEquals(answers[0], answer.getText().toString());
        // Once the answer is fully open, the layout manager allows vertical scrolling again.
        assertTrue(list.getLayoutManager().canScrollVertically());

        // A second tap on the same row collapses it.
        row.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(answer.isShown());
    }
}
