/*
 * Drives the applet file API end to end through a real ApisManager and checks the errMsg and data
 * fields of each answer. Sync calls get their JSON straight back from invokeSync. Async calls go
 * through a proxy engine that records each service callback as its id and result joined by a
 * space, and the async helper waits on that shared list. Where the API needs a package or temp
 * file to exist already, the test writes it to disk itself, then checks paths, sizes, listings and
 * failure messages.
 */
package com.syvonix.lib.applet.api.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.api.ApisManager;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.main.loader.AppletEvents;
import com.syvonix.lib.applet.model.Event;
import com.syvonix.lib.applet.service.IJSEngine;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The file system an applet reaches by finfile:// paths, through the service's API manager:
 * write, append, read, stat, readdir, mkdir, rename, copy, unlink, rmdir, descriptors; a missing
 * file and a write outside the user folder fail.
 */
@RunWith(RobolectricTestRunner.class)
public class FileApiTest {

    private Host host;
    private ApisManager manager;
    /**
     * Each async answer is stored here as "<callbackId> <result>", and async() reads it back by
     * index, so entries are expected in arrival order.
     */
    private final List<String> answers = new ArrayList<>();
    private IJSEngine engine;

    @Before
    public void setUp() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host = ApiTestSupport.host(activity, "file-app");
        // The events proxy returns null from every method, so the manager's event calls do nothing
        // here.
        AppletEvents events = (AppletEvents) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{AppletEvents.class}, (proxy, method, args) -> null);
        engine = (IJSEngine) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IJSEngine.class}, (proxy, method, args) -> {
                    // Only invokeServiceCallback is recorded: args[0] is the callback id and
                    // args[1] the answer JSON.
                    if (method.getName().equals("invokeServiceCallback")) {
                        answers.add(args[0] + " " + args[1]);
                    }
                    // getBridgeTag answers "test"; every other method returns null.
                    return method.getName().equals("getBridgeTag") ? "test" : null;
                });
        manager = new ApisManager(host, events, host.getFinStoreConfig());
        manager.initialize();
    }

    /**
     * The event carries no callback id because the answer is returned by invokeSync rather than
     * sent back through an engine.
     */
    private JSONObject sync(String event, String params) throws Exception {
        return new JSONObject(manager.invokeSync(new Event(event, params, null)));
    }

    /**
     * The callback id is "c" plus the current answer count, so each call gets its own id and its
     * answer is expected at index before. The loop polls up to 200 times, 10 ms apart (about two
     * seconds), and idles the main looper each round so answers posted there are delivered. If
     * nothing arrives, get(before) throws and the test fails.
     */
    private String async(String event, String params) throws Exception {
        int before = answers.size();
        manager.invokeAsync(new Event(event, params, "c" + before), engine);
        for (int i = 0; i < 200 && answers.size() == before; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answers.get(before);
    }

    @Test
    public void filesWrittenReadAndMovedInTheUserFolder() throws Exception {
        // Nothing made the notes folder beforehand, so the write itself must create it.
        assertEquals("writeFileSync:ok", sync("writeFileSync",
                "{\"filePath\":\"finfile://usr/notes/a.txt\",\"data\":\"hello\"}").getString("errMsg"));
        assertEquals("appendFileSync:ok", sync("appendFileSync",
                "{\"filePath\":\"finfile://usr/notes/a.txt\",\"data\":\" world\"}").getString("errMsg"));
        assertEquals("hello world", sync("readFileSync",
                "{\"filePath\":\"finfile://usr/notes/a.txt\",\"encoding\":\"utf8\"}").getString("data"));
        // The async read answers as "c<n> <json>", so the base64 text is only looked for inside
        // that whole string.
        String read = async("readFile", "{\"filePath\":\"finfile://usr/notes/a.txt\",\"encoding\":\"base64\"}");
        assertTrue(read, read.contains("aGVsbG8gd29ybGQ="));
        // The size is 11 bytes: five from the first write plus six from the appended text with its
        // leading space.
        assertEquals(11, sync("statSync", "{\"path\":\"finfile://usr/notes/a.txt\"}").getJSONObject("data").getInt("size"));

        assertEquals("copyFileSync:ok", sync("copyFileSync",
                "{\"srcPath\":\"finfile://usr/notes/a.txt\",\"destPath\":\"finfile://usr/notes/b.txt\"}").getString("errMsg"));
        assertEquals("renameSync:ok", sync("renameSync",
                "{\"oldPath\":\"finfile://usr/notes/b.txt\",\"newPath\":\"finfile://usr/notes/c.txt\"}").getString("errMsg"));
        // The order readdir returns is not fixed, so the names are sorted before they are
        // compared.
        assertEquals("[\"a.txt\",\"c.txt\"]", sorted(sync("readdirSync", "{\"dirPath\":\"finfile://usr/notes\"}")));

        // A folder with files in it goes only when asked to go recursively.
        assertTrue(sync("rmdirSync", "{\"dirPath\":\"finfile://usr/notes\"}").getString("errMsg").contains("directory not empty"));
        // Removing c.txt alone still leaves a.txt, so the recursive flag below is what empties the
        // folder.
        assertEquals("unlinkSync:ok", sync("unlinkSync", "{\"filePath\":\"finfile://usr/notes/c.txt\"}").getString("errMsg"));
        assertEquals("rmdirSync:ok", sync("rmdirSync", "{\"dirPath\":\"finfile://usr/notes\",\"recursive\":true}").getString("errMsg"));
        // After the recursive rmdir the folder itself is gone, not only its files.
        assertTrue(sync("accessSync", "{\"path\":\"finfile://usr/notes\"}").getString("errMsg").contains("no such file"));
        // With recursive, mkdir makes both x and y in one call, though neither existed before.
        assertEquals("mkdirSync:ok", sync("mkdirSync", "{\"dirPath\":\"finfile://usr/x/y\",\"recursive\":true}").getString("errMsg"));
        assertEquals("accessSync:ok", sync("accessSync", "{\"path\":\"finfile://usr/x/y\"}").getString("errMsg"));
    }

    /**
     * Turns the data array of a readdir answer into a sorted JSON array string, so a listing can
     * be compared with a literal whatever order the folder gives.
     */
    private static String sorted(JSONObject result) throws Exception {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < result.getJSONArray("data").length(); i++) {
            names.add(result.getJSONArray("data").getString(i));
        }
        names.sort(String::compareTo);
        return new org.json.JSONArray(names).toString();
    }

    @Test
    public void missingFilesAndPlacesOutsideTheUserFolderFail() throws Exception {
        // The sync form reports the failure in its returned errMsg; the async form reports it in
        // the answer sent to the engine.
        assertTrue(sync("readFileSync", "{\"filePath\":\"finfile://usr/none.txt\"}").getString("errMsg")
                .startsWith("readFileSync:fail no such file or directory"));
        String missing = async("readFile", "{\"filePath\":\"finfile://usr/none.txt\"}");
        assertTrue(missing, missing.contains("readFile:fail no such file or directory"));
        assertTrue(sync("writeFileSync", "{\"filePath\":\"finfile://store/a.txt\",\"data\":\"x\"}").getString("errMsg")
                .startsWith("writeFileSync:fail permission denied"));
        assertTrue(sync("writeFileSync", "{\"filePath\":\"pages/a.js\",\"data\":\"x\"}").getString("errMsg")
                .startsWith("writeFileSync:fail permission denied"));
        assertTrue(sync("renameSync", "{\"oldPath\":\"finfile://usr/none\",\"newPath\":\"finfile://usr/b\"}")
                .getString("errMsg").contains("no such file or directory"));
        // An encoding the API does not know fails the write.
        assertTrue(sync("writeFileSync", "{\"filePath\":\"finfile://usr/a.txt\",\"data\":\"x\",\"encoding\":\"koi8\"}")
                .getString("errMsg").contains("invalid coding"));
    }

    @Test
    public void descriptorsWriteAndReadAFile() throws Exception {
        // openSync returns the descriptor as a string in data, and that string is spliced into the
        // JSON of each later call.
        String fd = sync("openSync", "{\"filePath\":\"finfile://usr/d.bin\",\"flag\":\"w+\"}").getString("data");
        assertEquals("writeSync:ok", sync("writeSync", "{\"fd\":\"" + fd + "\",\"data\":\"abc\",\"encoding\":\"utf8\"}").getString("errMsg"));
        // fstat reports three bytes, the length of abc written as utf8.
        assertEquals(3, sync("fstatSync", "{\"fd\":\"" + fd + "\"}").getJSONObject("data").getInt("size"));
        assertEquals("closeSync:ok", sync("closeSync", "{\"fd\":\"" + fd + "\"}").getString("errMsg"));
        // Once the descriptor is closed, the same value is refused.
        assertTrue(sync("writeSync", "{\"fd\":\"" + fd + "\",\"data\":\"abc\"}").getString("errMsg").contains("bad file descriptor"));
        // An exclusive flag refuses a file that is there; a read flag one that is not.
        assertTrue(sync("openSync", "{\"filePath\":\"finfile://usr/d.bin\",\"flag\":\"wx\"}").getString("errMsg").contains("file already exists"));
        assertTrue(sync("openSync", "{\"filePath\":\"finfile://usr/e.bin\",\"flag\":\"r\"}").getString("errMsg").contains("no such file"));
    }

    @Test
    public void badDataAndADirectoryOpenedForWritingFailTheCall() throws Exception {
        // The file is opened first so the write has a valid descriptor and can fail only on its
        // data, since zz is not hexadecimal.
        String fd = sync("openSync", "{\"filePath\":\"finfile://usr/h.bin\",\"flag\":\"w+\"}").getString("data");
        assertTrue(sync("writeSync", "{\"fd\":\"" + fd + "\",\"data\":\"zz\",\"encoding\":\"hex\"}").getString("errMsg").startsWith("writeSync:fail"));
        // The directory is made first so the open below hits a directory rather than a missing
        // path.
        assertEquals("mkdirSync:ok", sync("mkdirSync", "{\"dirPath\":\"finfile://usr/dir\"}").getString("errMsg"));
        assertTrue(sync("openSync", "{\"filePath\":\"finfile://usr/dir\",\"flag\":\"w\"}").getString("errMsg").startsWith("openSync:fail"));
    }

    @Test
    public void packageFilesAreStatedAndHashed() throws Exception {
        // The file is written straight into the applet's package source folder; the earlier test
        // shows the API itself refuses writes there.
        File source = new File(host.getAppConfig().getMiniAppSourcePath(host.getActivity()), "pages");
        source.mkdirs();
        Files.write(new File(source, "a.js").toPath(), "var a;".getBytes(StandardCharsets.UTF_8));
        // Package paths start at the package root, so /pages addresses the folder written above.
        JSONObject stat = sync("statSync", "{\"path\":\"/pages\",\"recursive\":true}");
        // With recursive, data is an array of entries whose paths are relative to the stat root,
        // with the root itself first as "/".
        assertEquals("/", stat.getJSONArray("data").getJSONObject(0).getString("path"));
        // Slashes may appear escaped as \/ in the JSON text, so they are unescaped before the
        // entry is searched for.
        assertTrue(stat.toString(), stat.getJSONArray("data").toString().replace("\\/", "/").contains("\"/a.js\""));
        assertFalse(sync("statSync", "{\"path\":\"/pages/a.js\"}").getJSONObject("data").getBoolean("isDirectory"));

        // fileToBase64 takes the package path without a leading slash.
        String base64 = async("fileToBase64", "{\"filePath\":\"pages/a.js\"}");
        assertTrue(base64, base64.contains("dmFyIGE7"));
        // For a missing file getFileInfo answers with its own message, file not exists, not the no
        // such file text used by the fs calls.
        String digest = async("getFileInfo", "{\"filePath\":\"finfile://usr/none\"}");
        assertTrue(digest, digest.contains("getFileInfo:fail file not exists"));
        sync("writeFileSync", "{\"filePath\":\"finfile://usr/h.txt\",\"data\":\"abc\"}");
        digest = async("getFileInfo", "{\"filePath\":\"finfile://usr/h.txt\"}");
        // The answer must contain a fixed hex digest for the three bytes written just before.
        assertTrue(digest, digest.contains("900150983cd24fb0d6963f7d28e17f72"));
    }

    @Test
    public void chosenFileIsCopiedToTheTempFolder() throws Exception {
        // The id c0 matters: the answer is parsed later by stripping its first three characters,
        // "c0 ".
        manager.invokeAsync(new Event("chooseFile", "{\"count\":1,\"type\":\"file\"}", "c0"), engine);
        // The picker intent is taken from what the activity started for a result; the call waits
        // for that result instead of answering at once.
        Intent picker = shadowOf(host.getActivity()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());

        File picked = new File(host.getActivity().getCacheDir(), "report.txt");
        Files.write(picked.toPath(), "picked".getBytes(StandardCharsets.UTF_8));
        // The picker's result is fed straight into the manager with request code 1, RESULT_OK and
        // a file Uri in the cache folder.
        manager.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The copy of the picked file is awaited by polling the answer list, the same way async()
        // does, while the list is still empty.
        for (int i = 0; i < 200 && answers.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // substring(3) drops "c0 " and leaves the answer JSON.
        JSONObject temp = new JSONObject(answers.get(0).substring(3)).getJSONArray("tempFiles").getJSONObject(0);
        assertEquals("report.txt", temp.getString("name"));
        // The temp path in the answer is a path the fs API can read back, and it holds the picked
        // content.
        assertEquals("picked", sync("readFileSync", "{\"filePath\":\"" + temp.getString("path") + "\"}").getString("data"));

        // A picker left without a choice is a failure of the call.
        manager.invokeAsync(new Event("chooseFile", "{\"count\":1}", "c1"), engine);
        // A canceled result carries no Intent.
        manager.onActivityResult(1, Activity.RESULT_CANCELED, null);
        // This is checked without waiting, so the cancel answer, with id c1, must arrive during
        // onActivityResult itself.
        assertTrue(answers.get(1), answers.get(1).startsWith("c1 ") && answers.get(1).contains("chooseFile:fail cancel"));
    }

    @Test
    public void aTempFileIsSavedListedAndRemoved() throws Exception {
        File temp = new File(host.getAppConfig().getLocalFileAbsolutePath(host.getActivity(), "finfile://tmp_note.txt"));
        temp.getParentFile().mkdirs();
        Files.write(temp.toPath(), "kept".getBytes(StandardCharsets.UTF_8));
        String saved = async("saveFile", "{\"tempFilePath\":\"finfile://tmp_note.txt\"}");
        // The id prefix is cut off at the first space, whatever the id's length.
        String path = new JSONObject(saved.substring(saved.indexOf(' ') + 1)).getString("savedFilePath");
        assertEquals("kept", sync("readFileSync", "{\"filePath\":\"" + path + "\",\"encoding\":\"utf8\"}").getString("data"));
        String list = async("getSavedFileList", "{}");
        // Slashes are unescaped before the saved path is searched for in the listing.
        assertTrue(list, list.replace("\\/", "/").contains(path));

        String removed = async("removeSavedFile", "{\"filePath\":\"" + path + "\"}");
        assertTrue(removed, removed.contains("removeSavedFile:ok"));
        // After removal the saved path is no longer listed.
        assertFalse(async("getSavedFileList", "{}").replace("\\/", "/").contains(path));
        // Only a temp file is saved.
        assertTrue(async("saveFile", "{\"tempFilePath\":\"finfile://usr/a.txt\"}").contains("it is not a tempFilePath"));
    }
}
