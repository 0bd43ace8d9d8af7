/*
 * JUnit tests that check how the game loads its string tables, picks a locale, finds asset and
 * expansion files, decodes splash and PNG images, and stores per-slot records. Each test calls
 * static game code and asserts on the results. The tests depend on the fixed test data that the
 * GameTest base provides. Two tests change process-wide state, the default locale and the package
 * name.
 */
package com.g5e.pilotbr3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.g5e.GameTest;

import org.junit.After;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

public class StringsAndFilesTest extends GameTest {
    /**
     * JUnit builds a new instance for each test method, so this holds the default locale from
     * before that test, and restoreLocale puts it back after mapsTheDeviceLocale changes it.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void loadsTheStringTables() {
        String[] strings = j.UtilsLoadStrings(0);
        assertEquals(230 + 79, strings.length);
        assertTrue(Utils.SupportString);
        assertEquals("en", SoundManager.currentLocale);
        assertEquals("two\nlines", strings[5]);
        assertEquals("Android Adaptation for Android", strings[Strings.STR_CREDITS]);
        assertEquals("Restore", strings[Strings.STR_ALREADY_PAYD]);
        assertEquals("x0", strings[230]);
    }

    @Test
    public void aLanguageWithoutTablesFallsBackToEnglish() {
        // Index 1 has its own first block ("fr0") but reuses the second block ("x0"), and
        // SupportString stays true.
        String[] french = j.UtilsLoadStrings(1);
        assertEquals("fr0", french[0]);
        assertEquals("x0", french[230]);
        assertTrue(Utils.SupportString);

        // Index 3 sets the locale to "ru" but has no tables, so the English text comes back and
        // SupportString turns false.
        String[] russian = j.UtilsLoadStrings(3);
        assertEquals("en0", russian[0]);
        assertFalse(Utils.SupportString);
        assertEquals("ru", SoundManager.currentLocale);
    }

    @Test
    public void theAmazonBuildRewritesItsOwnLines() throws Exception {
        // Changing only the package name makes some entries come back bracketed, such as 226 and
        // 295, while others, such as 299, stay as loaded.
        setPackageName("com.g5e.pilotbrs3.amzn");
        String[] strings = j.UtilsLoadStrings(0);
        assertEquals("[Restore]", strings[226]);
        assertEquals("x74", strings[299]);
        assertEquals("[x65]", strings[295]);
    }

    @Test
    public void mapsTheDeviceLocale() throws Exception {
        // Brazilian Portuguese keeps its region, other Portuguese drops it, "jp" becomes "ja", and
        // the three-letter "deu" becomes "de".
        Locale.setDefault(new Locale("pt", "BR"));
        assertEquals("pt-BR", j.UtilsGetDefaultLocale());
        Locale.setDefault(new Locale("pt", "PT"));
        assertEquals("pt", j.UtilsGetDefaultLocale());
        Locale.setDefault(new Locale("jp"));
        assertEquals("ja", j.UtilsGetDefaultLocale());
        Locale.setDefault(new Locale("deu", "DE"));
        assertEquals("de", j.UtilsGetDefaultLocale());
        // Under this package name the answer is "en" even though the device locale is still
        // German.
        setPackageName("com.g5e.pilotbrs3.android.nook");
        assertEquals("en", j.UtilsGetDefaultLocale());
    }

    @Test
    public void servesTheDataFiles() {
        assertArrayEquals("test data: music/theme.ogg\n".getBytes(), j.UtilsLoadAsset("music/theme.ogg"));
        // A missing asset gives null instead of an exception.
        assertNull(j.UtilsLoadAsset("music/none.ogg"));
        assertTrue(j.UtilsIsFileExist("sounds/say_ru/bye.ogg"));
        assertFalse(j.UtilsIsFileExist("sounds/say_fr/bye.ogg"));
        assertTrue(ExpansionHelper.getExpansionFiles().contains("sounds/say_en/hello.ogg"));
        assertNull(ExpansionHelper.getAssetFileDescriptor("sounds/none.ogg"));
        // Both directory paths end with "/", so a file name can be appended directly.
        assertTrue(j.UtilsGetDataDirectory().endsWith("/"));
        assertTrue(Utils.getCacheDirectory().endsWith("/"));
    }

    @Test
    public void decodesTheSplashAndImages() {
        Bitmap splash = Utils.createSplashBitmap(ResPack.getDrawableSplashG5());
        assertEquals(64, splash.getWidth());
        // One int per pixel: 64 × 48 = 3072 values.
        int[] pixels = Utils.loadSplash(0);
        assertEquals(64 * 48, pixels.length);

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An in-memory 3×2 PNG checks that createBitmap decodes encoded bytes and keeps the image
        // size.
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Bitmap image = Utils.createBitmap(png.toByteArray());
        assertEquals(3, image.getWidth());
        assertEquals(2, image.getHeight());
    }

    @Test
    public void keepsTheLastRecordOfASlot() {
        // Writing slot 3 twice keeps only the later value, 20; slot 99 was never written and reads
        // 0.
        j.SQLHelperAddOrUpdateRecord(3, 10);
        j.SQLHelperAddOrUpdateRecord(3, 20);
        j.SQLHelperAddOrUpdateRecord(4, 5);
        assertEquals(20, j.SQLHelperReadRecord(3));
        assertEquals(5, j.SQLHelperReadRecord(4));
        assertEquals(0, j.SQLHelperReadRecord(99));
    }
}
