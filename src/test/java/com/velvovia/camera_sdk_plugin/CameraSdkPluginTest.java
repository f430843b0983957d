/*
 * Exercises the camera plugin through a simulated Dart side. Each test creates the camera platform
 * view over flutter/platform_views, then sends channel calls whose arguments travel as one list.
 * Results are read from replies, from log lines tagged NewVideoRecord, from image files, and from
 * the view tree. Native graphics mode makes Bitmap encode and decode real pixels, so the sizes and
 * colours of produced images can be asserted.
 */
package com.velvovia.camera_sdk_plugin;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.solratia.velvovia.DartSide;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.solratia.velvovia.DartSide.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraSdkPluginTest {
    private static final String CHANNEL = "camera_sdk_plugin";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final DartSide dart = DartSide.start();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The create reply must be 0; idling the main looper then runs everything queued on the main
     * thread before the test goes on.
     */
    private void createView(double topMarginRatio) {
        assertEquals(0, dart.call("flutter/platform_views", "create",
            map("id", 0, "viewType", "com.velvovia.cameraView", "params", map("topMarginRatio", topMarginRatio))).value);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The arguments are packed, in order, into one ArrayList, which is the plugin's only argument.
     */
    private Object call(String method, Object... arguments) {
        return dart.success(CHANNEL, method, new ArrayList<>(Arrays.asList(arguments)));
    }

    /**
     * Messages logged under the NewVideoRecord tag, in the order they were written.
     */
    private static List<String> sdkLog() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NewVideoRecord")) {
            lines.add(item.msg);
        }
        return lines;
    }

    /**
     * Writes a solid blue width × height bitmap as a JPEG at quality 90.
     */
    private File jpeg(String name, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File file = tmp.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    @Test
    public void drivesTheCameraThroughTheView() {
        createView(0.1);
        assertEquals("1", call("loadModels", 0, new ArrayList<>(Arrays.asList("/models/face.vnn"))));
        assertEquals("1", call("setCameraPreferenceSize", 720, 1280));
        assertEquals("1", call("startPreview"));
        // Facing false logs "facing FacingBack"; the switch then logs a release of the back camera
        // and a new open of the front one.
        assertEquals("1", call("setCameraFacing", false));
        assertEquals("1", call("switchCamera", true));
        for (int mode : new int[] {0, 1, 2, 3, 4, 9}) {
            assertEquals("1", call("setFlashMode", mode));
        }
        assertEquals("1", call("setZoom", 2.5));
        assertEquals("1", call("stopPreview"));
        List<String> log = sdkLog();
        assertTrue(log.toString(), log.containsAll(Arrays.asList("camera open FacingFront", "facing FacingBack",
            "camera release FacingBack", "camera open FacingFront", "flash FlashOff", "flash FlashOn", "flash FlashTorch",
            "flash FlashAuto", "flash FlashRedEye", "zoom 2.5", "camera release FacingFront")));
        // The last flash line before the zoom must be FlashOff, so mode 9, sent last, ends as
        // FlashOff.
        assertEquals("flash FlashOff", log.get(log.lastIndexOf("zoom 2.5") - 1));

        dart.call("flutter/platform_views", "dispose", map("id", 0));
        // Disposing the view must log "released".
        assertTrue(sdkLog().contains("released"));
    }

    @Test
    public void recordsWithACoverAndFailsAStopWithoutStart() {
        createView(0);
        // A stop with no recording replies false with no video or cover path.
        assertEquals(Arrays.asList(false, null, null), call("stopRecord"));

        String video = new File(app.getCacheDir(), "clip.mp4").getPath();
        assertEquals("1", call("startRecord", video));
        // The reply is [true, video path, cover path]; the cover image is written to the cache
        // folder and is 1280 pixels high.
        List<?> stopped = (List<?>) call("stopRecord");
        assertEquals(true, stopped.get(0));
        assertEquals(video, stopped.get(1));
        File cover = new File((String) stopped.get(2));
        assertEquals(app.getCacheDir(), cover.getParentFile());
        assertEquals(1280, BitmapFactory.decodeFile(cover.getPath()).getHeight());
    }

    @Test
    public void snapshotsAndPicturesAreImagesOfTheAskedSize() throws Exception {
        createView(0);
        // snapShot is called twice, once for the bytes and once for their length; the image
        // decodes to 960 by 1280.
        Bitmap snapshot = BitmapFactory.decodeByteArray((byte[]) call("snapShot"), 0, ((byte[]) call("snapShot")).length);
        assertEquals(960, snapshot.getWidth());
        assertEquals(1280, snapshot.getHeight());

        String path = new File(tmp.getRoot(), "photo.jpg").getPath();
        // takePicture replies with the path it was given and writes a 960-wide image there.
        assertEquals(path, call("takePicture", path));
        assertEquals(960, BitmapFactory.decodeFile(path).getWidth());
    }

    @Test
    public void effectsGetIdsOnlyForExistingFiles() throws Exception {
        createView(0);
        File effect = tmp.newFile("effect.ofeffect");
        String id = (String) call("addEffect", effect.getPath(), map("intensity", 0.5));
        assertNotNull(id);
        // A path with no file behind it gives null instead of an id.
        assertNull(call("addEffect", new File(tmp.getRoot(), "missing").getPath(), map()));
        assertEquals("1", call("updateEffectParams", id, map("intensity", 0.8)));
        assertEquals("1", call("removeEffect", id));
        // The id is returned as a String, yet a non-numeric id makes removeEffect fail with an
        // error reply.
        assertEquals("error", dart.call(CHANNEL, "removeEffect", new ArrayList<>(Arrays.asList("not-a-number"))).code);
    }

    @Test
    public void aspectRatioPlacesTheSurfaceInTheView() {
        createView(0.25);
        // The content view's first child is the view's RelativeLayout wrapper, and that wrapper's
        // first child is the camera surface.
        ViewGroup wrap = (ViewGroup) ((ViewGroup) dart.activity.findViewById(android.R.id.content)).getChildAt(0);
        View surface = ((RelativeLayout) wrap).getChildAt(0);
        assertTrue(wrap.getWidth() > 0);

        assertEquals("1", call("setAspectRatio", 0));
        shadowOf(Looper.getMainLooper()).idle();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) surface.getLayoutParams();
        // Ratio 0 sets the height to width / 3 × 4 with integer division first, so a 1080-wide
        // wrapper gives 360 × 4 = 1440, and sets the top margin to the wrapper height × 0.25,
        // truncated.
        assertEquals(wrap.getWidth() / 3 * 4, params.height);
        assertEquals((int) (wrap.getHeight() * 0.25), params.topMargin);

        assertEquals("1", call("setAspectRatio", 1));
        shadowOf(Looper.getMainLooper()).idle();
        params = (RelativeLayout.LayoutParams) surface.getLayoutParams();
        // Ratio 1 makes the surface match its parent, with no top margin.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.height);
        assertEquals(0, params.topMargin);
    }

    @Test
    public void vibratesAndReleasesTheCamera() {
        createView(0);
        assertEquals("1", call("executeVibrationFeedback"));
        // Vibration feedback must last 50 ms.
        assertEquals(50, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals("1", call("releaseCamera"));
        // After releaseCamera, addEffect must reply null.
        assertNull(call("addEffect", "/any", map()));
    }

    @Test
    public void encodesRgbAsJpeg() {
        // 4 × 2 pixels at 3 bytes each gives 24 bytes of packed RGB, every pixel (200, 30, 60).
        byte[] rgb = new byte[4 * 2 * 3];
        for (int i = 0; i < rgb.length; i += 3) {
            rgb[i] = (byte) 200;
            rgb[i + 1] = (byte) 30;
            rgb[i + 2] = (byte) 60;
        }
        byte[] jpg = (byte[]) call("rgbImageToJpg", rgb, 4, 2);
        Bitmap decoded = BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
        assertEquals(4, decoded.getWidth());
        assertEquals(2, decoded.getHeight());
        int pixel = decoded.getPixel(1, 1);
        // JPEG is lossy, so red and green are compared within 12 rather than exactly.
        assertTrue(Math.abs(Color.red(pixel) - 200) < 12 && Math.abs(Color.green(pixel) - 30) < 12);
    }

    @Test
    public void resizesBySizeOrByMaxSideAndCopiesTheDescription() throws Exception {
        File source = jpeg("source.jpg", 400, 200);
        ExifInterface exif = new ExifInterface(source.getPath());
        exif.setAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION, "{\"rotation\":90}");
        exif.saveAttributes();

        String bySize = new File(tmp.getRoot(), "small.jpg").getPath();
        // Explicit size 100 by 50 from the 400 by 200 source, with the EXIF description copied
        // across.
        assertEquals(true, call("resizeImage", source.getPath(), 100, 50, bySize, true, false, 0));
        Bitmap small = BitmapFactory.decodeFile(bySize);
        assertEquals(100, small.getWidth());
        assertEquals(50, small.getHeight());
        assertEquals("{\"rotation\":90}", new ExifInterface(bySize).getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION));

        String byMaxSide = new File(tmp.getRoot(), "capped.png").getPath();
        // Size 0 by 0 with a cap of 100: the 400 by 200 source scales until its longer side is
        // 100, which gives 100 by 50.
        assertEquals(true, call("resizeImage", source.getPath(), 0, 0, byMaxSide, false, false, 100));
        Bitmap capped = BitmapFactory.decodeFile(byMaxSide);
        assertEquals(100, capped.getWidth());
        assertEquals(50, capped.getHeight());
        // In this call the description must not reach the output.
        assertNotEquals("{\"rotation\":90}", new ExifInterface(byMaxSide).getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION));
        // A source that does not exist gives false.
        assertEquals(false, call("resizeImage", new File(tmp.getRoot(), "none.jpg").getPath(), 10, 10, bySize, false, false, 0));
    }
}
