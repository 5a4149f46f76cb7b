/*
 * Checks the shared data module: values written through its setters must come back from a
 * brand-new instance, and its JSON helpers must map JSON to and from plain objects. Clearing the
 * static instance field and calling getInstance again plays the part of an app restart, so only
 * what the module stored through the context can survive it.
 */
package com.solrotix.data;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EspnDataModuleTest {

    /**
     * Has only private fields and no accessors, so the JSON helpers must read and write the fields
     * directly; owner is never set and stays null.
     */
    static class Team {
        private String name;
        private List<Integer> ids;
        private String owner;
    }

    @Test
    public void credentialsAndProfileSurviveARestart() {
        Context context = RuntimeEnvironment.getApplication();
        EspnDataModule data = EspnDataModule.getInstance();
        // The SWID is given in lower case and without its closing brace; the restarted instance is
        // expected to return it upper-cased and closed, as {AB-1}.
        data.setSwid(context, "{ab-1");
        data.setAuthToken(context, "token");
        // A blue cookie of "{}" is expected to read back as an empty string.
        data.setBlueCookie(context, "{}");
        data.setRedCookie(context, "red");
        data.setEspnAuth(context, "auth");
        data.setUsername(context, "skater");
        data.setUserGender(context, "f");
        data.setUserAge(context, 31);

        // With the static instance cleared, getInstance must build a new object, so every value
        // below has to come from storage reached through the context, not from memory.
        EspnDataModule.sDataModule = null;
        EspnDataModule restarted = EspnDataModule.getInstance();
        assertNotSame(data, restarted);
        assertEquals("{AB-1}", restarted.getSwid(context));
        assertEquals("token", restarted.getAuthToken(context));
        assertEquals("", restarted.getBlueCookie(context));
        assertEquals("red", restarted.getRedCookie(context));
        assertEquals("auth", restarted.getEspnAuth(context));
        assertEquals("skater", restarted.getUsername(context));
        // The gender given as "f" is expected back upper-cased.
        assertEquals("F", restarted.getUserGender(context));
        assertEquals(31, restarted.getUserAge(context));
        // With the credentials above set, the user is expected to count as logged in.
        assertTrue(restarted.isUserLoggedIn(context));
    }

    @Test
    public void parsesJsonIntoPrivateFieldsAndWritesWithoutNulls() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Team team = (Team) EspnDataModule.getInstance().jsonStringToObject(context,
                "{\"name\":\"Wings\",\"ids\":[3,5],\"unknown\":true}", Team.class);
        assertEquals("Wings", team.name);
        assertEquals(List.of(3, 5), team.ids);
        // Writing back leaves out the null owner field instead of writing "owner":null, and keeps
        // name before ids as declared.
        assertEquals("{\"name\":\"Wings\",\"ids\":[3,5]}",
                EspnDataModule.getInstance().objectToJsonString(context, team));
    }
}
