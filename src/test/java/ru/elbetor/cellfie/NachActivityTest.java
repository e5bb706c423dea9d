/*
 * Checks that the launcher screen starts the start screen and finishes itself, and that the start
 * screen built from that intent stays open.
 */
package ru.elbetor.cellfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

// The launcher hands on to the start screen and leaves the back stack.
@RunWith(RobolectricTestRunner.class)
public class NachActivityTest {

    @Test
    public void launcherStartsPoehaliAndFinishes() {
        Activity nach = Robolectric.buildActivity(NachActivity.class).setup().get();
        Intent started = shadowOf(nach).getNextStartedActivity();
        assertEquals(PoehaliActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(nach.isFinishing());
        // The forwarded intent is replayed into a real start screen without a permission grant,
        // and it still must not finish.
        assertFalse(Robolectric.buildActivity(PoehaliActivity.class, started).setup().get().isFinishing());
    }
}
