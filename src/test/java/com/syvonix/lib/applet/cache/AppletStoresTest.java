/*
 * Each test writes through one cache instance and reads through a newly constructed one, so the
 * checks see what reached the files, not an in-memory copy. Applet records are kept per id and
 * version type, and the usage history per applet and user. The certificate list must merge an
 * entry appended by another write.
 */
package com.syvonix.lib.applet.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.syvonix.lib.applet.db.entity.DomainCrt;
import com.syvonix.lib.applet.db.entity.FinApplet;
import com.syvonix.lib.applet.db.entity.UsedApplet;
import com.syvonix.lib.applet.modules.store.FinAppletType;
import com.syvonix.lib.applet.rest.model.FrameworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Applet records, the used-applet history and domain certificates, kept SM-encrypted in files under the app's files dir. */
@RunWith(RobolectricTestRunner.class)
public class AppletStoresTest {

    /**
     * Builds a minimal record; the type string set here decides which FinAppletType slot the
     * record fills, "release" for RELEASE and "trial" for TRIAL in these tests.
     */
    private static FinApplet applet(String id, String type, String name) {
        FinApplet applet = new FinApplet();
        applet.setId(id);
        applet.setAppletType(type);
        applet.setName(name);
        applet.setVersion("1.2.0");
        // The first FrameworkInfo argument is the version that the first test reads back as
        // "3.1.0".
        applet.setFrameworkInfo(new FrameworkInfo("3.1.0", 7, "", "", null, null, null));
        return applet;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void appletRecordIsStoredEncryptedAndReadBackByAnotherStore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FinAppletCache store = new FinAppletCache(app, true);
        // updateLastUsed both stores the record and stamps a last-used time, which the reader
        // later checks is above zero.
        store.updateLastUsed(applet("wx-weather", "release", "Weather"));

        File file = new File(app.getFilesDir(), "finapplet/store/applet/wx-weather");
        String stored = read(file);
        // The file starts with the marker prefix and the name "Weather" appears nowhere in it, so
        // the record is not stored as readable text.
        assertTrue(stored.startsWith("__&SM&__"));
        assertFalse(stored.contains("Weather"));

        FinApplet read = new FinAppletCache(app, true).findApplet("wx-weather", FinAppletType.RELEASE, true);
        assertNotNull(read);
        assertEquals("Weather", read.getName());
        assertEquals("3.1.0", read.getFrameworkInfo().getVersion());
        assertTrue(read.getTimeLastUsed() > 0);
        // The record also converts to the app-info form, whose title is the applet's name.
        assertEquals("Weather", read.toFinAppInfo().getAppTitle());
    }

    @Test
    public void eachVersionTypeHasItsOwnRecordAndDeleteRemovesAll() {
        Application app = RuntimeEnvironment.getApplication();
        FinAppletCache store = new FinAppletCache(app, true);
        store.save(applet("wx-mail", "release", "Mail"));
        // Same id with a second version type: the trial save must not overwrite the release
        // record.
        store.save(applet("wx-mail", "trial", "Mail trial"));

        assertEquals("Mail", new FinAppletCache(app, true).getApplet("wx-mail", FinAppletType.RELEASE).getName());
        assertEquals("Mail trial", new FinAppletCache(app, true).getApplet("wx-mail", FinAppletType.TRIAL).getName());
        assertNull(new FinAppletCache(app, true).getApplet("wx-mail", FinAppletType.DEVELOPMENT));

        // Deleting by id alone clears every version type, checked both on this instance and on a
        // new one.
        store.deleteById("wx-mail");
        assertNull(store.getApplet("wx-mail", FinAppletType.RELEASE));
        assertNull(new FinAppletCache(app, true).getApplet("wx-mail", FinAppletType.TRIAL));
    }

    @Test
    public void usedHistoryKeepsOneLinePerAppletAndUser() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UsedAppletCache used = new UsedAppletCache(app, false);
        FinApplet mail = applet("wx-notes", "release", "Notes");
        mail.setNumberUsed(1);
        used.recordUsage(mail, "alice");
        mail.setNumberUsed(2);
        // A second call for the same applet and user replaces that user's entry with the newer use
        // count of 2 instead of adding a line. A different user then gets its own entry after the
        // existing one.
        used.recordUsage(mail, "alice");
        used.recordUsage(mail, "bob");

        List<UsedApplet> history = new UsedAppletCache(app, false).loadDefault();
        assertEquals(2, history.size());
        assertEquals("alice", history.get(0).getUserId());
        assertEquals(2, history.get(0).getNumberUsed());
        assertEquals("bob", history.get(1).getUserId());
        // Every line of the history file carries the prefix, so entries are encrypted one per
        // line.
        for (String line : read(new File(app.getFilesDir(), "finapplet/store/usedapplet/data")).trim().split("\n")) {
            assertTrue(line.startsWith("__&SM&__"));
        }

        // removeWhere drops the entries matching the predicate and writes the rest, as a fresh
        // instance sees one entry left.
        used.removeWhere(u -> "bob".equals(u.getUserId()));
        assertEquals(1, new UsedAppletCache(app, false).loadDefault().size());
    }

    @Test
    public void anItemAppendedAfterTheListWasReadIsKeptByTheNextUpsert() {
        Application app = RuntimeEnvironment.getApplication();
        DomainCrtCache certs = new DomainCrtCache(app, "organ-append");
        certs.upsertEntity(new DomainCrt("organ-append", "a.example", "crt-a", false));
        // Loading here makes this instance read a list holding only a.example.
        assertEquals(1, certs.loadDefault().size());

        // saveOne appends b after that read. The next upsert must merge with the file rather than
        // write back its older list, or b would be lost; b must also stay between a and c.
        certs.saveOne(new DomainCrt("organ-append", "b.example", "crt-b", false));
        certs.upsertEntity(new DomainCrt("organ-append", "c.example", "crt-c", false));

        List<DomainCrt> stored = new DomainCrtCache(app, "organ-append").loadDefault();
        assertEquals(3, stored.size());
        assertEquals("b.example", stored.get(1).getDomain());
    }
}
