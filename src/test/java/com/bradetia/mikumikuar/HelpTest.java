/*
 * Drives the help screen and the links page through Robolectric and checks every one of the seven
 * help pages. startFrom takes the newest intent a screen started, checks which activity it targets
 * and builds that activity from the intent. assertPage checks the shown page against the parallel
 * TEXTS and IMAGES tables: the title, the body, the picture, and whether the previous and next
 * buttons are enabled. Each test mounts storage and launches the app through AppHost before it
 * touches any screen.
 */
package com.bradetia.mikumikuar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradetia.mikumikuar.activity.HelpActivity;
import com.bradetia.mikumikuar.activity.MainActivity;
import com.bradetia.mikumikuar.activity.MoreResourceActiviry;
import com.bradetia.mikumikuar.resourcecenter.activity.ResourceCenterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The help pages and the links page that opens them. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {
  /**
   * Indexed by page 0 to 6. Each string must hold a newline: the title is the text before the
   * first one and the body is the rest.
   */
  private static final int[] TEXTS = {R.string.helpString0, R.string.helpString1, R.string.helpString2,
      R.string.helpString3, R.string.helpString4, R.string.helpString5, R.string.ruleString};
  /**
   * Parallel to TEXTS. A 0 means the page must hide its picture, which is the case for pages 4 and
   * 6.
   */
  private static final int[] IMAGES = {R.drawable.help_image_0, R.drawable.help_image_1,
      R.drawable.help_image_2, R.drawable.help_image_3, 0, R.drawable.ic_launcher, 0};

  /**
   * The activity is built from the same intent that was started, so any extras it carries (such as
   * the start page the links screen asks for) reach the new screen.
   */
  private static <T extends Activity> T startFrom(Activity from, Class<T> type) {
    Intent started = shadowOf(from).getNextStartedActivity(); // the newest
    assertEquals(type.getName(), started.getComponent().getClassName());
    return Robolectric.buildActivity(type, started).setup().get();
  }

  /** The page shows its title, body, picture and the buttons that lead on from it. */
  private static void assertPage(HelpActivity help, int page) {
    String text = help.getString(TEXTS[page]);
    // Only the about page appends the version name and a second string to its text before the
    // split.
    if (page == 5) {
      text += Options.getVersionName() + help.getString(R.string.helpString5_2);
    }
    // For "Title\nBody", split is 5, giving "Title" and "Body". A string without a newline gives
    // -1 and makes substring throw.
    int split = text.indexOf('\n');
    assertEquals(text.substring(0, split), ((TextView) help.findViewById(R.id.txtHelpTitle)).getText().toString());
    assertEquals(text.substring(split + 1), ((TextView) help.findViewById(R.id.txtHelp)).getText().toString());
    ImageView image = (ImageView) help.findViewById(R.id.imgHelp);
    // Checking visibility first means a page whose table entry is 0 never needs a drawable.
    assertEquals(IMAGES[page] != 0, image.getVisibility() == View.VISIBLE);
    if (IMAGES[page] != 0) {
      assertEquals(IMAGES[page], shadowOf(image.getDrawable()).getCreatedFromResId());
    }
    // Previous is disabled only on page 0 and next only on page 6.
    assertEquals(page > 0, help.findViewById(R.id.btnPrevPage).isEnabled());
    assertEquals(page < 6, help.findViewById(R.id.btnNextPage).isEnabled());
  }

  @Test
  public void helpTurnsThroughSevenPagesWithVersionOnTheAboutPage() {
    AppHost.mountStorage();
    MainActivity main = AppHost.launch();
    main.findViewById(R.id.btnHelp).performClick();
    HelpActivity help = startFrom(main, HelpActivity.class);
    // An empty version name would let page 5 pass with nothing appended.
    assertFalse(Options.getVersionName().isEmpty());
    for (int page = 0; page < 6; page++) {
      assertPage(help, page);
      help.findViewById(R.id.btnNextPage).performClick();
    }
    assertPage(help, 6);
    help.findViewById(R.id.btnNextPage).performClick();
    assertPage(help, 6);
    for (int page = 5; page >= 0; page--) {
      help.findViewById(R.id.btnPrevPage).performClick();
      assertPage(help, page);
    }
    help.findViewById(R.id.btnPrevPage).performClick();
    assertPage(help, 0);
  }

  @Test
  public void linksPageHoldsLinksAndOpensHelpAtPageTwo() {
    AppHost.mountStorage();
    AppHost.launch();
    ResourceCenterActivity centre = Robolectric.buildActivity(ResourceCenterActivity.class).setup().get();
    centre.findViewById(R.id.txtMoreResource).performClick();
    MoreResourceActiviry links = startFrom(centre, MoreResourceActiviry.class);
    for (int id : new int[] {R.id.txtTiebaMikuMikuAR, R.id.txtTiebaMikuMikuDance, R.id.txtMoe5,
        R.id.txtBowlroll, R.id.txtDeviantArt}) {
      TextView link = (TextView) links.findViewById(id);
      assertTrue(link.getMovementMethod() instanceof LinkMovementMethod);
      CharSequence text = link.getText();
      URLSpan[] spans = ((Spanned) text).getSpans(0, text.length(), URLSpan.class);
      assertTrue(spans.length == 1 && spans[0].getURL().startsWith("http://"));
    }
    links.findViewById(R.id.txtHowToUse).performClick();
    // Page 2 comes from the intent the links screen built, which startFrom passes on unchanged.
    assertPage(startFrom(links, HelpActivity.class), 2);
  }
}
