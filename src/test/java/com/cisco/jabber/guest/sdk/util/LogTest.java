/*
 * Checks that Log.convertLogLevelString maps each exact level name to its position, from 1 for
 * Error to 6 for Trace. Any other string, including other case, empty or null, gives 2, the value
 * for Warning.
 */
package com.cisco.jabber.guest.sdk.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogTest {
    @Test
    public void levelNamesMapExactlyAndAnythingElseIsWarning() {
        String[] names = {"Error", "Warning", "Info", "Debug", "Verbose", "Trace"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], i + 1, Log.convertLogLevelString(names[i]));
        }
        for (String other : new String[] {"debug", "TRACE", "None", "", null}) {
            assertEquals(String.valueOf(other), 2, Log.convertLogLevelString(other));
        }
    }
}
