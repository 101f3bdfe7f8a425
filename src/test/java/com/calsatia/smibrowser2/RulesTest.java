/*
 * Robolectric tests of the layers under the app's jobs, run with RecordingWebView as the WebView
 * shadow. The cCONFIG tests check how setting lines are parsed, where the text is read from, and
 * how scanned commands are staged until a WRITE merges them into the stored file. The cLICENSE
 * tests check refused keys, the nag count and device ID padding. Further tests cover cTRANSLATION
 * fallbacks and cFLD length, watcher and tint rules. Two tests drive a whole App through typed
 * keys. The tests share the application context, whose smiConfig file they read back through
 * JobsTest.file.
 */
package com.calsatia.smibrowser2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules under the jobs: settings, licence refusals, prompts, fields and the typing watcher. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class RulesTest
{
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * The assertions expect a WRITE to join the lines it rewrites with the platform separator,
     * while Write_Config stores its text unchanged.
     */
    static final String NL = System.lineSeparator();

    /**
     * Builds settings from text without touching the stored file. Init_Variables runs first, so
     * any key the text lacks keeps its default, such as ShowFkeys of 1.
     */
    cCONFIG config(String text)
    {
        cCONFIG config = new cCONFIG(context);
        config.Init_Variables();
        config.Load_Variables(text);
        return config;
    }

    /**
     * Goes through the stored file: the text is written to smiConfig and Load reads it back, so
     * staged commands start from that file's lines.
     */
    cCONFIG stored(String text)
    {
        cCONFIG config = new cCONFIG(context);
        config.Write_Config(text);
        config.Load();
        return config;
    }

    @Test
    public void settingsLinesKeepTheSecondFieldTrimmedAndSkipUnknownKeys()
    {
        // Only the second comma field is kept ("a", not "a,b"), with spaces and "\r" trimmed. Keys
        // match by case, so "host" is skipped. "BEEP" without a comma and "FOO" are ignored, and
        // the last BEEP wins, giving 3.
        cCONFIG config = config("TITLE,a,b\nHOST, http://127.0.0.1/ \r\nhost,http://lower/\nBEEP\nFOO,bar\nBEEP,2\nBEEP,3");
        assertEquals("a", config.Title());
        assertEquals("http://127.0.0.1/", config.Host());
        assertEquals(3, config.Beep());
        assertEquals(1, config.ShowFkeys());
    }

    @Test
    public void settingsComeFromTheStoredFileElseTheBundledOnes() throws Exception
    {
        // With no stored file, Read_Config falls back to the bundled smiBrowser.txt asset.
        new File(context.getFilesDir(), "smiConfig").delete();
        cCONFIG config = new cCONFIG(context);
        assertEquals(JobsTest.asset("smiBrowser.txt"), config.Read_Config());

        // Read_Config returns each stored line followed by the platform separator.
        assertEquals("HOST,http://127.0.0.1/" + NL, stored("HOST,http://127.0.0.1/").Read_Config());
        assertFalse(config.RemoteConfig());
    }

    @Test
    public void scannedCommandNeedsOpeningCommaAndClosingMarksInOrder()
    {
        cCONFIG config = stored("");
        // A valid command needs '<', then a comma, then '>', in that order. Each case breaks one
        // rule: no '<'; no comma between the marks; '>' before the comma; no comma at all; no '>';
        // and empty text.
        assertEquals("INVALID", config.update_config("HOST,x>"));
        assertEquals("INVALID", config.update_config("1,2<3>"));
        assertEquals("INVALID", config.update_config("<HOST>,x"));
        assertEquals("INVALID", config.update_config("<HOST x>"));
        assertEquals("INVALID", config.update_config("<HOST,x"));
        assertEquals("INVALID", config.update_config(""));
    }

    @Test
    public void scannedSettingsAreStagedUntilWrite() throws Exception
    {
        cCONFIG config = stored("HOST,a\r\nBEEP,1\r\nNOCOMMA\r\n");
        assertEquals("VALID", config.update_config("<TITLE,a,b>"));
        // Text outside the marks is ignored.
        assertEquals("VALID", config.update_config("xx<HOST,b>yy"));
        // Staging leaves the file untouched.
        assertEquals("HOST,a\r\nBEEP,1\r\nNOCOMMA\r\n", JobsTest.file("smiConfig"));

        assertEquals("WRITE", config.update_config("<WRITE,>"));
        // The merge goes like this: HOST is replaced where it stood, BEEP is kept, the comma-less
        // line is dropped and the new TITLE is appended.
        assertEquals("HOST,b" + NL + "BEEP,1" + NL + "TITLE,a,b" + NL, JobsTest.file("smiConfig"));

        config.Write_Config("HOST,c");
        // With nothing newly staged, the file keeps exactly what Write_Config stored, with no
        // separator added.
        assertEquals("WRITE", config.update_config("<WRITE,>"));
        assertEquals("HOST,c", JobsTest.file("smiConfig"));
    }

    @Test
    public void cancelDropsResetStagesTheBundledAndCloneReplacesTheStaged() throws Exception
    {
        cCONFIG config = stored("HOST,a");
        config.update_config("<HOST,b>");
        // CANCEL discards the staged HOST,b, so the next WRITE leaves HOST,a.
        assertEquals("CANCEL", config.update_config("<CANCEL,>"));
        config.update_config("<WRITE,>");
        assertEquals("HOST,a", JobsTest.file("smiConfig"));

        // RESET stages the bundled settings in place of the stored ones.
        assertEquals("VALID", config.update_config("<RESET,>"));
        config.update_config("<WRITE,>");
        assertEquals(JobsTest.asset("smiBrowser.txt"), JobsTest.file("smiConfig"));

        config.update_config("<HOST,b>");
        // CLONE replaces the whole staged text with its payload, dropping HOST,b, and WRITE stores
        // it verbatim with its "\n".
        assertEquals("VALID", config.update_config("<CLONE,HOST,c\nBEEP,2>"));
        config.update_config("<WRITE,>");
        assertEquals("HOST,c\nBEEP,2", JobsTest.file("smiConfig"));
    }

    @Test
    public void scanPrefixTakesOneCharacterOrACodeAndTheFunctionKeyAfterItsColon()
    {
        // A character before ':' is the prefix, and the number after it is the function key.
        assertEquals("~", config("SCAN_PREFIX,~:5").ScanPrefix());
        assertEquals(5, config("SCAN_PREFIX,~:5").ScanAppendFkey());
        // A number of more than one digit is taken as a character code, here '~', with no function
        // key.
        assertEquals("~", config("SCAN_PREFIX,126").ScanPrefix());
        assertEquals(0, config("SCAN_PREFIX,126").ScanAppendFkey());
        // Otherwise only the first character is kept. A single digit stays a character, and an
        // empty value gives an empty prefix.
        assertEquals("#", config("SCAN_PREFIX,#x").ScanPrefix());
        assertEquals("0", config("SCAN_PREFIX,0").ScanPrefix());
        assertEquals("", config("SCAN_PREFIX,").ScanPrefix());
        // A function key that doesn't parse gives 0.
        assertEquals(0, config("SCAN_PREFIX,~:x").ScanAppendFkey());
    }

    @Test
    public void numbersAreZeroUnlessTheyParseAndKeepAliveIsInMilliseconds()
    {
        cCONFIG config = config("KEEP_ALIVE,2\nSHOW_FKEYS,x");
        assertEquals(12, config.Convert2Integer("12"));
        assertEquals(0, config.Convert2Integer(null));
        // The value overflows an int, so Convert2Integer returns 0, as it does for null.
        assertEquals(0, config.Convert2Integer("99999999999"));
        // Two becomes 120000, so the setting is multiplied by 60000.
        assertEquals(120000, config.KeepAlive());
        // An unparsable value gives 0 rather than the default of 1.
        assertEquals(0, config.ShowFkeys());
    }

    @Test
    public void licenceKeysOfTheWrongLengthOrAnotherDeviceAreRefused()
    {
        cLICENSE license = new cLICENSE(context);
        // The device ID here has 15 characters, one short of 16.
        assertFalse(license.Check_Key("ABCDEF123456000A", "0123456789ABCDE"));
        assertFalse(license.Check_Key("ABC", "0123456789ABCDEF"));
        // A refused key is not saved, so nothing can be read back and the licence stays invalid.
        assertFalse(license.Save_License("ABCDEF123456000A", "0123456789ABCDEF"));
        assertEquals("", license.Read_License());
        assertFalse(license.isLicense_Valid());
    }

    @Test
    public void hostKeysOfTheWrongLengthOrAnotherHostAreRefused()
    {
        cLICENSE license = new cLICENSE(context);
        // The first call passes an empty key, and the second a 16-character key that doesn't match
        // this host.
        assertFalse(license.Check_Host_Key("http://127.0.0.1/", ""));
        assertFalse(license.Check_Host_Key("http://127.0.0.1/", "0123456789ABCDEF"));
    }

    @Test
    public void trialNagsEveryTenthTimeAndLicensedNever()
    {
        cLICENSE license = new cLICENSE(context);
        license.SetNagFlag(true);
        // While the flag is set, calls 1 to 9 return false, the 10th returns true and the count
        // starts again, so the 11th is false.
        for (int i = 1; i < 10; i++) assertFalse(license.Nag());
        assertTrue(license.Nag());
        assertFalse(license.Nag());

        license.SetNagFlag(false);
        // With the flag cleared, Nag never returns true.
        for (int i = 0; i < 20; i++) assertFalse(license.Nag());
    }

    @Test
    public void expiryOfABadKeyAndDeviceIdPadding()
    {
        cLICENSE license = new cLICENSE(context);
        // A key too short to hold a date gives "...".
        assertEquals("...", license.Get_ExpiryDate("short"));
        license.Set_UID("ab12");
        // Set_UID upper-cases the ID and pads it with '0' to 16 characters; longer IDs are cut to
        // 16.
        assertEquals("AB12000000000000", license.DeviceID());
        license.Set_UID("0123456789abcdefXYZ");
        assertEquals("0123456789ABCDEF", license.DeviceID());
    }

    @Test
    public void promptsFallBackToEnglishAndUnknownNamesToNothing()
    {
        // An unknown language falls back to the English prompt.
        assertEquals("Trial Version", new cTRANSLATION("XX").Prompt("LICENSE_BAD"));
        assertEquals("Probeversion", new cTRANSLATION("DE").Prompt("LICENSE_BAD"));
        assertEquals("ENREG.", new cTRANSLATION("FR").Prompt("SAVE"));
        // An unknown prompt name gives an empty string.
        assertEquals("", new cTRANSLATION("US").Prompt("NOTHING"));
    }

    @Test
    public void fieldTextIsCutToItsLengthUnlessTheLengthIsNegative()
    {
        cFLD field = new cFLD(context);
        // setFldText and UnFilteredSetText both cut text to the maximum length, and -1 turns the
        // cut off.
        field.setMaxLength(3);
        field.setFldText("abcdef");
        assertEquals("abc", field.getText().toString());
        field.UnFilteredSetText("uvwxyz");
        assertEquals("uvw", field.getText().toString());
        field.setMaxLength(-1);
        field.setFldText("abcdef");
        assertEquals("abcdef", field.getText().toString());
        field.UnFilteredSetText("uvwxyz");
        assertEquals("uvwxyz", field.getText().toString());
    }

    @Test
    public void watcherSeesSetFldTextAsBlockedAndOnlyOneWatcherAttaches()
    {
        cFLD field = new cFLD(context);
        List<String> seen = new ArrayList<>();
        field.StartWatcher(watcher(field, "first", seen));
        // Only the first watcher attaches, so "second" never appears in seen.
        field.StartWatcher(watcher(field, "second", seen));

        // During setFldText the watcher sees the field as blocked; a plain setText is seen as
        // typed, and after StopWatcher nothing is recorded.
        field.setFldText("x");
        field.setText("y");
        field.StopWatcher();
        field.setText("z");
        assertEquals(List.of("first blocked", "first typed"), seen);
    }

    /**
     * Records, at afterTextChanged, whether the field was blocked at that moment.
     */
    static TextWatcher watcher(cFLD field, String name, List<String> seen)
    {
        return new TextWatcher()
        {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { seen.add(name + (field.isWatcherBlocked() ? " blocked" : " typed")); }
        };
    }

    @Test
    public void typingThePrefixOpensTheScanBufferAndTheFieldKeepsItsText() throws Exception
    {
        App app = App.start(App.LOCAL);
        // The prefix '~' brings Scan_Buffer on top and is not added to the field, which keeps
        // "12".
        app.type("12~");
        assertEquals("Scan_Buffer", app.top());
        assertEquals("12", app.text("License", "Input"));
    }

    @Test
    public void typedTextStopsAtTheFieldLengthAndButtonsKeepTheirText() throws Exception
    {
        App app = App.start(App.LOCAL);
        app.type("12345678901234567890");
        // Twenty typed characters are cut to the field's 16.
        assertEquals("1234567890123456", app.text("License", "Input"));

        // Two BACK presses bring the Exit panel on top, and typing there leaves the No button's
        // text as "NO".
        app.key(KeyEvent.KEYCODE_BACK);
        app.key(KeyEvent.KEYCODE_BACK);
        assertEquals("Exit", app.top());
        app.type("x");
        assertEquals("NO", app.text("Exit", "No"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void eachButtonKeepsItsOwnTint()
    {
        cFLD red = new cFLD(context);
        cFLD blue = new cFLD(context);
        // The second button, tinted blue, would show up as a wrong colour in red's copy if the two
        // shared tint state.
        red.setType("BUTTON");
        blue.setType("BUTTON");
        red.setBackColor(Color.RED);
        blue.setBackColor(Color.BLUE);

        // the platform copies a drawable from its state, and the copy must keep this button's colour
        Drawable copy = red.getBackground().getConstantState().newDrawable();
        Bitmap drawn = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        copy.setBounds(0, 0, 8, 8);
        copy.draw(new Canvas(drawn));
        // The pixel at the centre must still be red.
        assertEquals(Color.RED, drawn.getPixel(4, 4));
    }
}
