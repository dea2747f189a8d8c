/*
 * Drives MainActivity under Robolectric and plays the WebView's part. Each test pushes a JSON body
 * through the page-finished callback and the HtmlViewer bridge, then clicks a category button and
 * reads the "List" extra of the DetailsActivity intent it starts. Setup forces the US locale and
 * runs AsyncTask work inline, so results are ready once the main looper idles. Helpers build
 * quotes, deliver bodies and cut rows down to their first line, so assertions compare which IDs
 * each button gets and in what order.
 */
package db2.utility.com.stockactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProgressDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * Read when the test instance is built, before launch changes the default, so restoreLocale
     * puts back whatever locale the runner had.
     */
    private final Locale locale = Locale.getDefault();
    private MainActivity activity;
    private WebView webView;

    @Before
    public void launch()
    {
        // With the US locale, the first line of each row is "ID:" plus stockNo and the time label
        // is English; the Taiwan test overrides this.
        Locale.setDefault(Locale.US);
        // Makes any AsyncTask background work run on the calling thread, so deliver needs only a
        // looper idle to see the results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.inlineWebview);
    }

    @After
    public void restoreLocale()
    {
        Locale.setDefault(locale);
    }

    /**
     * Builds one quote object; stockNo is type plus idx, so ("riskIndex", 1) gives "riskIndex1",
     * which a US-locale row shows as "ID:riskIndex1". The name field always holds the marker text
     * that one test removes.
     */
    private static String quote(String type, int idx)
    {
        return "{\"stockNo\":\"" + type + idx + "\",\"stockNameC\":\"加權指數\",\"Deal\":\"1\",\"Change\":\"2\","
                + "\"Percent\":\"3\",\"dt\":\"09:00\",\"classType\":\"" + type + "\",\"idx\":" + idx + "}";
    }

    /** Does the WebView's part: the page finishes, then its script hands the body to the bridge. */
    private void deliver(String body)
    {
        // Passing the last loaded URL to onPageFinished lets the activity inject its script; the
        // next assert checks that the script calls the HtmlViewer bridge.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:HtmlViewer.showHTML("));
        ((MainActivity.MyJavaScriptInterface) shadowOf(webView).getJavascriptInterface("HtmlViewer")).showHTML(body);
        // Runs anything the bridge posted to the main thread before the caller inspects lists or
        // the dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent open(int buttonId)
    {
        activity.findViewById(buttonId).performClick();
        // getNextStartedActivity removes the intent it returns, so each open needs its own click.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The first line of each row that the button hands on. */
    private List<String> ids(int buttonId)
    {
        List<String> ids = new ArrayList<String>();
        for (String row : open(buttonId).getStringArrayListExtra("List"))
        {
            ids.add(row.split("\n")[0]);
        }
        return ids;
    }

    private static boolean loadingShows()
    {
        // The latest dialog is the loading dialog made at launch, unless a later activity has made
        // another.
        return ShadowDialog.getLatestDialog().isShowing();
    }

    @Test
    public void launchShowsConsoleAndLoadsTheQuotePage() throws Exception
    {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        assertTrue(activity.findViewById(R.id.adView).getBackground() != null);
        int[] buttons = {R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5, R.id.button6, R.id.button7};
        for (int id : buttons)
        {
            assertFalse(((Button) activity.findViewById(id)).getText().toString().isEmpty());
        }
        assertEquals(View.GONE, webView.getVisibility());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(webView).getJavascriptInterface("HtmlViewer") instanceof MainActivity.MyJavaScriptInterface);
        // Reads the private static PARSE_URL by reflection, so the test compares against the
        // activity's own URL instead of repeating it.
        java.lang.reflect.Field url = MainActivity.class.getDeclaredField("PARSE_URL");
        url.setAccessible(true);
        assertEquals(url.get(null), shadowOf(webView).getLastLoadedUrl());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Loading...", ((ShadowProgressDialog) shadowOf(dialog)).getMessage());
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).isCancelable());

        // The latest dialog now belongs to this second activity, so the check shows that
        // destroying it dismisses its loading dialog.
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        assertFalse(loadingShows());
    }

    @Test
    public void bodySortsQuotesIntoTheSevenListsAndDismissesTheDialog()
    {
        // Not every entry is kept: of mainIndex 10, 11, 13, 20 and 21, only 10 reaches button1 and
        // 13 and 20 reach button2; of twFutureIndex 21 and 22, only 22 appears.
        String[] quotes = {quote("mainIndex", 10), quote("mainIndex", 11), quote("riskIndex", 1),
                quote("mainIndex", 13), quote("mainIndex", 20), quote("mainIndex", 21), quote("americaIndex", 1),
                quote("globalFutureIndex", 1), quote("twFutureIndex", 21), quote("twFutureIndex", 22),
                quote("asiaIndex", 1), quote("euroIndex", 1), quote("bondyields", 1),
                quote("balticShippingIndex", 1), quote("meterial", 1), quote("forex", 1),
                quote("digitalCurrency", 1)};
        deliver("[" + String.join(",", quotes) + "]");
        // The page may finish twice: the same body again must not double the lists.
        deliver("[" + String.join(",", quotes) + "]");

        assertFalse(loadingShows());
        // Row layout: ID line, then Deal, Change, Percent with "%" appended, then "Update Time: "
        // plus dt.
        assertEquals("ID:mainIndex10\n1\n2\n3%\nUpdate Time: 09:00", open(R.id.button1).getStringArrayListExtra("List").get(0));
        assertEquals(Arrays.asList("ID:mainIndex10", "ID:riskIndex1"), ids(R.id.button1));
        assertEquals(Arrays.asList("ID:mainIndex13", "ID:mainIndex20", "ID:americaIndex1"), ids(R.id.button2));
        assertEquals(Arrays.asList("ID:globalFutureIndex1", "ID:twFutureIndex22"), ids(R.id.button3));
        assertEquals(Arrays.asList("ID:asiaIndex1", "ID:euroIndex1"), ids(R.id.button4));
        assertEquals(Arrays.asList("ID:bondyields1", "ID:balticShippingIndex1"), ids(R.id.button5));
        assertEquals(Arrays.asList("ID:meterial1"), ids(R.id.button6));
        assertEquals(Arrays.asList("ID:forex1", "ID:digitalCurrency1"), ids(R.id.button7));
    }

    @Test
    public void chineseLocaleShowsTheNameAndAChineseTimeLabel()
    {
        Locale.setDefault(Locale.TAIWAN);
        deliver("[" + quote("americaIndex", 1) + "]");
        // Under the Taiwan locale the first line is stockNameC instead of the ID, and the label
        // takes no space after its colon.
        assertEquals("加權指數\n1\n2\n3%\n更新時間:09:00", open(R.id.button2).getStringArrayListExtra("List").get(0));
    }

    @Test
    public void bodyWithoutTheMarkerIsIgnoredAndTheDialogStays()
    {
        // Replacing the name removes the marker, so nothing is parsed, the loading dialog keeps
        // showing and button1's list stays empty.
        deliver("[" + quote("riskIndex", 1).replace("加權指數", "other") + "]");
        assertTrue(loadingShows());
        assertTrue(ids(R.id.button1).isEmpty());
    }

    @Test
    public void missingKeyEndsTheParseKeepingEarlierEntries()
    {
        // Renaming the second quote's Deal key ends parsing there. riskIndex3 is dropped even
        // though it is well formed, yet the dialog is still dismissed.
        deliver("[" + quote("riskIndex", 1) + "," + quote("riskIndex", 2).replace("\"Deal\"", "\"x\"") + ","
                + quote("riskIndex", 3) + "]");
        assertFalse(loadingShows());
        assertEquals(Arrays.asList("ID:riskIndex1"), ids(R.id.button1));
    }

    @Test
    public void detailsShowsEachQuoteARow()
    {
        // Opened before any body arrives, the extra is an empty list, so the adapter holds zero
        // rows.
        ListView empty = Robolectric.buildActivity(DetailsActivity.class, open(R.id.button5)).setup().get()
                .findViewById(R.id.listView);
        assertEquals(0, empty.getAdapter().getCount());

        deliver("[" + quote("bondyields", 1) + "," + quote("balticShippingIndex", 2) + "]");
        Intent intent = open(R.id.button5);
        ListView list = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get()
                .findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        // A null convertView makes the adapter inflate a fresh row, whose text must match the
        // second string passed in the extra.
        TextView row = (TextView) list.getAdapter().getView(1, null, list);
        assertEquals(intent.getStringArrayListExtra("List").get(1), row.getText().toString());
    }
}
