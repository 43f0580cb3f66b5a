/*
 * Runs FontCallable against a content provider created in-process and registered in Robolectric's
 * package manager, then checks the result code, the typeface and the entry left in
 * FontLoader.cache. The provider returns a font row only for the query "name=Sans" and serves a
 * Roboto file. It is registered under the app's own package, whose signature is built from a
 * three-byte cert. Query, certificate and authority can each be made to match or miss, and each
 * miss gives a different result code.
 */
package app.font;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.core.provider.FontRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FontLoaderTest {
    /** A font provider serving one font file, with the columns that FontsContract asks for. */
    public static class TestFontProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // A single result row: _id 1, file_id 1, TTC index 0, no variation settings, weight
            // 400, not italic, result_code 0.
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "file_id", "font_ttc_index", "font_variation_settings", "font_weight", "font_italic", "result_code"});
            // args[0] carries the FontRequest's query text; any other query leaves the cursor
            // empty, which is what the Serif request below runs into.
            if ("name=Sans".equals(args[0])) cursor.addRow(new Object[] {1, 1, 0, null, 400, 0, 0});
            return cursor;
        }
        // Serves Roboto from Robolectric's own fonts on the class path.
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The resource is copied into a temp file because ParcelFileDescriptor.open takes a
            // File, not a stream.
            try (InputStream in = getClass().getClassLoader().getResourceAsStream("fonts/Roboto-Regular.ttf")) {
                File font = File.createTempFile("font", ".ttf");
                Files.copy(in, font.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return ParcelFileDescriptor.open(font, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException e) {
                // Copy failures are rethrown as FileNotFoundException, the only checked exception
                // openFile declares.
                throw new FileNotFoundException(e.toString());
            }
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void loadsTypefaceFromProviderAndReportsFailures() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        byte[] cert = {1, 2, 3};
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.yhkj.ixy.fonts";
        info.packageName = context.getPackageName();
        info.name = TestFontProvider.class.getName();
        // create(info) builds the provider under this authority, and addOrUpdateProvider lets
        // package-manager lookups resolve the authority to it.
        Robolectric.buildContentProvider(TestFontProvider.class).create(info);
        shadowOf(context.getPackageManager()).addOrUpdateProvider(info);
        // Certificate lists in each FontRequest are compared with this signature on the app
        // package.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures = new Signature[] {new Signature(cert)};
        // One certificate set holding the same three bytes as the package signature, so this list
        // matches.
        List<List<byte[]>> certs = Collections.singletonList(Collections.singletonList(cert));

        // Query, authority and certificate all match, so the result is 0 and the typeface is also
        // stored in the cache under the key "Sans".
        FontResult loaded = (FontResult) new FontCallable("Sans", context, new FontRequest(info.authority, info.packageName, "name=Sans", certs), 0, 0).call();
        assertEquals(0, loaded.result);
        assertNotNull(loaded.typeface);
        assertEquals(loaded.typeface, FontLoader.cache.get("Sans"));

        // The provider is found but its cursor is empty, which is reported as 1 with no typeface.
        FontResult none = (FontResult) new FontCallable("Serif", context, new FontRequest(info.authority, info.packageName, "name=Serif", certs), 0, 1).call();
        assertEquals(1, none.result);
        assertNull(none.typeface);
        List<List<byte[]>> otherCerts = Collections.singletonList(Collections.singletonList(new byte[] {9}));
        // The Sans query would succeed, but a certificate that differs from the package signature
        // turns it into -2.
        assertEquals(-2, ((FontResult) new FontCallable("Mono", context, new FontRequest(info.authority, info.packageName, "name=Sans", otherCerts), 0, 1).call()).result);
        // An authority with no registered provider gives -1.
        assertEquals(-1, ((FontResult) new FontCallable("Mono", context, new FontRequest("no.such.fonts", info.packageName, "name=Sans", certs), 0, 1).call()).result);
    }
}
