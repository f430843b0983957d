/*
 * Calls copyFile on the assets-copy channel from a simulated Dart side and checks the resulting
 * files in a temporary folder that is new for each test. The reply value is true on a copy or a
 * kept file and false when an argument or the asset is missing.
 */
package com.velvovia.assetscopy;

import com.solratia.velvovia.DartSide;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import static com.solratia.velvovia.DartSide.map;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AssetsCopyPluginTest {
    private static final String CHANNEL = "com.velvovia.assetscopy";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final DartSide dart = DartSide.start();

    @Test
    public void copiesTheAssetByteForByte() throws Exception {
        // The a/b folders do not exist yet, so the copy must create them.
        File out = new File(tmp.getRoot(), "a/b/sample.txt");
        DartSide.Reply reply = dart.call(CHANNEL, "copyFile", map("input", "sample.txt", "output", out.getPath()));
        assertEquals(true, reply.value);
        // The copy must match the asset's source file byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/flutter_assets/sample.txt")),
            Files.readAllBytes(out.toPath()));
    }

    @Test
    public void keepsAFilledOutputAndRefusesMissingArgumentsOrAssets() throws Exception {
        File out = tmp.newFile("kept.txt");
        Files.write(out.toPath(), "mine".getBytes(StandardCharsets.UTF_8));
        // The output already holds content: the reply is still true, but the content must stay
        // "mine".
        assertEquals(true, dart.call(CHANNEL, "copyFile", map("input", "sample.txt", "output", out.getPath())).value);
        assertEquals("mine", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));

        // No output argument gives false.
        assertEquals(false, dart.call(CHANNEL, "copyFile", map("input", "sample.txt")).value);
        String missing = new File(tmp.getRoot(), "none.txt").getPath();
        // An asset that does not exist gives false.
        assertEquals(false, dart.call(CHANNEL, "copyFile", map("input", "none.txt", "output", missing)).value);
    }
}
