package com.syvonix.lib.applet.api.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.api.ServiceApisManager;
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.model.Event;
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager;
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean;
import com.syvonix.lib.applet.modules.mediaviewer.ImageEditeActivity;
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerActivity;
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerData;
import com.syvonix.lib.applet.service.IJSEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * Images through the service's APIs: a picture of the applet's package compressed to a smaller
 * temp file, a picture chosen in the device's picker copied to the applet's temp folder; a path
 * outside the package and a cancelled picker refused.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageApiTest {

    private FragmentActivity activity;
    private Host host;
    private ServiceApisManager manager;
    private IJSEngine engine;
    private final List<String> answers = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host = ApiTestSupport.host(activity, "image-app");
        engine = ApiTestSupport.engine(answers);
        manager = new ServiceApisManager(host, ApiTestSupport.noEvents(), host.getFinStoreConfig());
        manager.initialize();
    }

    /**
     * This polls for up to 200 rounds of a 10 ms sleep plus a main-looper idle, about 2 s, until
     * answers holds count entries. count is 1-based.
     */
    private JSONObject awaitAnswer(int count) throws Exception {
        for (int i = 0; i < 200 && answers.size() < count; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return ApiTestSupport.answer(answers.get(count - 1));
    }

    /**
     * Writes a solid-colour PNG of the given size, creating parent folders first, and returns the
     * same file.
     */
    private static File picture(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private File tempDir() {
        return AppletTempDirProvider.createByAppConfig(activity, host.getAppConfig()).getDirForWrite();
    }

    @Test
    public void aPackagePictureIsCompressedToATempFile() throws Exception {
        // A 40x20 picture is placed where src "images/a.png" resolves, under the package source
        // path.
        picture(new File(host.getAppConfig().getMiniAppSourcePath(activity), "images/a.png"), 40, 20);
        // compressedWidth 20 halves the 40 px width. Keeping the ratio gives a height of 20 * 20 /
        // 40 = 10, as asserted below.
        manager.invokeAsync(new Event("compressImage", "{\"src\":\"images/a.png\",\"compressedWidth\":20}", "1"), engine);

        String url = awaitAnswer(1).getString("tempFilePath");
        // The result is a finfile URL with a tmp_ name that keeps the source's .png extension.
        assertTrue(url, url.startsWith("finfile://tmp_") && url.endsWith(".png"));
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds fills outWidth and outHeight without decoding pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new File(tempDir(), url.substring("finfile://".length())).getPath(), options);
        assertEquals(20, options.outWidth);
        assertEquals(10, options.outHeight);

        // "../a.png" points outside the package folder and is answered as a missing file.
        manager.invokeAsync(new Event("compressImage", "{\"src\":\"../a.png\"}", "2"), engine);
        assertEquals("compressImage:fail:file doesn't exist", awaitAnswer(2).getString("errMsg"));
    }

    @Test
    public void aPictureChosenInThePickerIsCopiedForTheApplet() throws Exception {
        // An 8x8 picture in the cache stands for the file the picker returns.
        File chosen = picture(new File(activity.getCacheDir(), "picked/photo.png"), 8, 8);
        manager.invokeAsync(new Event("chooseImage", "{\"sourceType\":[\"album\"],\"sizeType\":[\"original\"],\"count\":1}", "1"), engine);
        // chooseImage starts a picker for result; its request code is what routes the result back
        // below.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());

        // This hands back RESULT_OK with a file Uri as the picker's data.
        manager.onActivityResult(picker.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        JSONObject result = awaitAnswer(1);
        String path = result.getJSONArray("tempFilePaths").getString(0);
        assertTrue(result.toString(), path.startsWith("finfile://tmp_") && path.endsWith(".png"));
        // The copy has the source's byte length, which shows the "original" size type keeps the
        // picture as is.
        assertEquals(chosen.length(), new File(tempDir(), path.substring("finfile://".length())).length());

        manager.invokeAsync(new Event("chooseImage", "{\"sourceType\":[\"album\"]}", "2"), engine);
        picker = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled picker with null data is expected to answer fail.
        manager.onActivityResult(picker.requestCode, Activity.RESULT_CANCELED, null);
        assertTrue(answers.get(1), awaitAnswer(2).getString("errMsg").startsWith("chooseImage:fail"));
    }

    @Test
    public void aPackagePictureIsPreviewedAndAMissingOneRefused() throws Exception {
        File image = picture(new File(host.getAppConfig().getMiniAppSourcePath(activity), "images/p.png"), 10, 10);
        manager.invokeAsync(new Event("previewImage", "{\"urls\":[\"images/p.png\"],\"current\":\"images/p.png\"}", "1"), engine);
        awaitAnswer(1);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer intent's mediaData list carries each picture's absolute path in the package.
        ArrayList<MediaViewerData> media = viewer.getParcelableArrayListExtra("mediaData");
        assertEquals(image.getAbsolutePath(), media.get(0).getUrl());

        // none.png was never written, so no media remain and the call fails with the message
        // asserted.
        manager.invokeAsync(new Event("previewImage", "{\"urls\":[\"images/none.png\"]}", "2"), engine);
        assertEquals("previewImage:fail No medias, sources may not exist.", awaitAnswer(2).getString("errMsg"));
    }

    @Test
    public void aPreviewOpensAtTheCurrentPictureWhenAnEarlierOneIsMissing() throws Exception {
        File image = picture(new File(host.getAppConfig().getMiniAppSourcePath(activity), "images/q.png"), 10, 10);
        // The first url is missing and dropped, which leaves q.png as the only media.
        manager.invokeAsync(new Event("previewImage",
                "{\"urls\":[\"images/none.png\",\"images/q.png\"],\"current\":\"images/q.png\"}", "1"), engine);
        awaitAnswer(1);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        ArrayList<MediaViewerData> media = viewer.getParcelableArrayListExtra("mediaData");
        assertEquals(image.getAbsolutePath(), media.get(0).getUrl());
        // current names q.png, which sits at index 0 of what remains, not at index 1 of the given
        // urls.
        assertEquals(0, viewer.getIntExtra("index", -1));

        // The same holds for previewMedia: current 1 points at q.png, and with the missing first
        // source dropped it opens at 0.
        manager.invokeAsync(new Event("previewMedia",
                "{\"sources\":[{\"url\":\"images/none.png\"},{\"url\":\"images/q.png\"}],\"current\":1}", "2"), engine);
        awaitAnswer(2);
        assertEquals(0, shadowOf(activity).getNextStartedActivity().getIntExtra("index", -1));
    }

    @Test
    public void aPictureIsSavedToTheAlbumOnlyWithItsScope() throws Exception {
        picture(new File(host.getAppConfig().getLocalFileAbsolutePath(activity, "finfile://usr/s.png")), 10, 10);
        // The scope manager uses "image-app", the host's applet id, so the scopes set here are the
        // ones the call checks.
        AppletScopeManager scopes = new AppletScopeManager(activity, "image-app");
        scopes.updateAppletScope(new AppletScopeBean("scope.writePhotosAlbum", AppletScopeBean.Status.ALLOW));
        manager.invokeAsync(new Event("saveImageToPhotosAlbum", "{\"filePath\":\"finfile://usr/s.png\"}", "1"), engine);
        assertEquals("saveImageToPhotosAlbum:ok", awaitAnswer(1).getString("errMsg"));

        // The same call after the scope is set to DISALLOW answers fail.
        scopes.updateAppletScope(new AppletScopeBean("scope.writePhotosAlbum", AppletScopeBean.Status.DISALLOW));
        manager.invokeAsync(new Event("saveImageToPhotosAlbum", "{\"filePath\":\"finfile://usr/s.png\"}", "2"), engine);
        String refused = awaitAnswer(2).getString("errMsg");
        assertTrue(refused, refused.startsWith("saveImageToPhotosAlbum:fail"));
    }

    @Test
    public void aPackagePictureGoesToTheCropScreenAndABadScaleIsRefused() throws Exception {
        // A 16x9 picture matching the 16:9 crop scale.
        picture(new File(host.getAppConfig().getMiniAppSourcePath(activity), "images/c.png"), 16, 9);
        manager.invokeAsync(new Event("cropImage", "{\"src\":\"images/c.png\",\"cropScale\":\"16:9\"}", "1"), engine);
        // cropImage opens ImageEditeActivity for result.
        ShadowActivity.IntentForResult editor = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ImageEditeActivity.class.getName(), editor.intent.getComponent().getClassName());
        // The editor's tempFilePath extra is expected back unchanged as the reply.
        manager.onActivityResult(editor.requestCode, Activity.RESULT_OK, new Intent().putExtra("tempFilePath", "finfile://tmp_c.png"));
        assertEquals("finfile://tmp_c.png", awaitAnswer(1).getString("tempFilePath"));

        // The 2:1 scale is answered "invalid cropScale".
        manager.invokeAsync(new Event("cropImage", "{\"src\":\"images/c.png\",\"cropScale\":\"2:1\"}", "2"), engine);
        assertEquals("cropImage:fail invalid cropScale", awaitAnswer(2).getString("errMsg"));
    }
}
