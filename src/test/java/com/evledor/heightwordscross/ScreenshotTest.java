/*
 * Runs the app's automatic screenshot routine with native rendering and checks that every language
 * and screen produced a real PNG file in the external files dir.
 */
package com.evledor.heightwordscross;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** The store screenshots. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotTest extends LevelTestBase {
    @After
    public void restoreLocale() {
        // The routine switches languages, so later tests get the default locale back.
        Locale.setDefault(Locale.US);
    }

    /** For each of the seven languages, PNGs of the levels screen and of four partly solved levels. */
    @Test
    public void screenshotsForEveryLanguage() throws IOException {
        start();
        AutomaticScreenShot.trigger(activity);
        // Seven languages at 7000 ms each, plus 3000 ms of margin.
        idleFor(7 * 7000 + 3000);
        File dir = activity.getExternalFilesDir(null);
        // The standard eight-byte PNG signature, compared with each file's first bytes.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
        for (String language : new String[]{"de-DE", "en-US", "es-ES", "fr-FR", "it", "nl-NL", "pt-BR"}) {
            for (String shot : new String[]{"levels_", "inlevel_27_", "inlevel_7_", "inlevel_6_", "inlevel_19_"}) {
                File file = new File(dir, shot + language + ".png");
                assertTrue(file.getName(), file.length() > 0);
                byte[] head = new byte[8];
                try (FileInputStream in = new FileInputStream(file)) {
                    assertEquals(8, in.read(head));
                }
                assertArrayEquals(file.getName(), png, head);
            }
        }
        // 7 languages times 5 shots gives 35 files and nothing else.
        assertEquals(35, dir.list().length);
    }
}
