/*
 * Launches the app with no link and checks the welcome screen: an underlined About button, the
 * version text, and neither call controls nor a menu. Tapping About must start the about screen.
 */
package com.cisco.jabber.guest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeScreenTest {
    @Test
    public void launcherShowsWelcomeWithoutMenuAndAboutOpensAbout() {
        MainActivity main = Phone.launch(null);

        // The button's text is read as Spanned, so it must carry styling rather than plain text.
        Spanned about = (Spanned) ((Button) main.findViewById(R.id.AboutButton)).getText();
        UnderlineSpan[] underlines = about.getSpans(0, about.length(), UnderlineSpan.class);
        assertEquals(1, underlines.length);
        assertEquals(0, about.getSpanStart(underlines[0]));
        // Exactly one underline runs from 0 to 5, covering just the word About.
        assertEquals("About".length(), about.getSpanEnd(underlines[0]));
        assertEquals("Version 1.0.0", ((TextView) main.findViewById(R.id.version)).getText().toString());
        // No text containing Call may show before any link is given.
        assertFalse(Phone.screen(main).contains("Call"));
        assertFalse(Phone.screen(main).contains("menu:"));

        assertTrue(Phone.tap(main, "About"));
        // The started intent is inspected rather than followed, so the about screen itself is
        // never built.
        assertEquals(AboutActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        Phone.settle();
    }
}
