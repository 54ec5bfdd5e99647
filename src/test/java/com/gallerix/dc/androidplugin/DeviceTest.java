/*
 * Checks MainProxy's device calls on a Robolectric host: the Xigncode wrapper and its error
 * callback, airplane-mode state and change messages, disk sizes, storage roots, CPU temperature,
 * locale, time zone, toasts and MIUI detection. Several of these read static state that outlives a
 * test. For that reason @Before clears MainProxy's helper fields, and @After puts back the time
 * zone, the system root directory and the CPU temperature path that tests redirect. Unity messages
 * are read through UnityTestCase.unityMessages().
 */
package com.gallerix.dc.androidplugin;

import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;

import com.wellbia.xigncode.XigncodeClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockito.MockedStatic;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;

public class DeviceTest extends UnityTestCase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The three values that tests change are captured when the test instance is made, so restore()
     * can put them back after each test.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private final File systemRoot = Environment.getRootDirectory();
    private final String cpuPath = Utility.CPU_TEMPERATURE_PATH;

    @Before
    public void noHelpersYet() {
        // MainProxy keeps these helpers in static fields, so without this reset a helper made by
        // an earlier test would still be there in the next one.
        ReflectionHelpers.setStaticField(MainProxy.class, "_xigncode", null);
        ReflectionHelpers.setStaticField(MainProxy.class, "_airPlaneMode", null);
    }

    @After
    public void restore() {
        TimeZone.setDefault(zone);
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_ROOT", systemRoot);
        Utility.CPU_TEMPERATURE_PATH = cpuPath;
    }

    @Test
    public void xigncodeInitializesAndGivesCookies() {
        assertTrue(MainProxy.InitializeXigncode("app-key", "Guard", "OnHack"));

        String cookie2 = MainProxy.GetCookie2FromXigncode("server");
        MainProxy.SetUserInfoToXigncode("user-1");
        // Each cookie is 64 characters and differs from call to call, and cookie 2 differs from
        // cookie 3 for the same argument.
        assertEquals(64, cookie2.length());
        assertNotEquals(cookie2, MainProxy.GetCookie2FromXigncode("server"));
        assertNotEquals(MainProxy.GetCookie2FromXigncode("server"), MainProxy.GetCookie3FromXigncode("server"));
        // A successful start sends nothing to Unity.
        assertTrue(unityMessages().isEmpty());
    }

    @Test
    public void xigncodeFailureReachesTheCallbackObject() throws Exception {
        assertFalse(MainProxy.InitializeXigncode("", "Guard", "OnHack"));

        // The failure arrives as one message, Guard.OnHack(<json>). The substring strips the
        // object.method( prefix and the closing parenthesis, which leaves JSON holding Code and
        // Info.
        String message = unityMessages().get(0);
        assertTrue(message, message.startsWith("Guard.OnHack("));
        JSONObject json = new JSONObject(message.substring("Guard.OnHack(".length(), message.length() - 1));
        assertEquals(XigncodeClient.E_INVALID_KEY, json.getInt("Code"));
        assertEquals("Initialize failed", json.getString("Info"));
    }

    @Test
    public void xigncodeCallsBeforeInitializeAreHarmless() {
        // With no helper initialized, these calls must not throw, and the cookie calls return
        // empty strings rather than null.
        MainProxy.HandleOnPause();
        MainProxy.HandleOnResume();
        MainProxy.HandleOnDestroy();
        MainProxy.SetUserInfoToXigncode("user");
        assertEquals("", MainProxy.GetCookie2FromXigncode("k"));
        assertEquals("", MainProxy.GetCookie3FromXigncode("k"));
    }

    @Test
    public void xigncodeLifecycleReachesTheSdk() {
        XigncodeClient client = mock(XigncodeClient.class);
        // getInstance is stubbed only inside the try, so InitializeXigncode must run there to pick
        // up the mock. The mock still records its calls after the static stub closes, which is why
        // verify can come afterwards.
        try (MockedStatic<XigncodeClient> sdk = mockStatic(XigncodeClient.class)) {
            sdk.when(XigncodeClient::getInstance).thenReturn(client);
            MainProxy.InitializeXigncode("app-key", "Guard", "OnHack");
            MainProxy.HandleOnPause();
            MainProxy.HandleOnResume();
            MainProxy.HandleOnDestroy();
        }
        verify(client).onPause();
        verify(client).onResume();
        verify(client).cleanup();
    }

    @Test
    public void airplaneModeStateAndChanges() {
        // The state comes from Settings.Global.AIRPLANE_MODE_ON without any initialization, as
        // setting it to 1 below shows.
        assertFalse(MainProxy.GetAirPlaneMode());
        // An empty object name is refused with false.
        assertFalse(MainProxy.InitializeAirPlaneMode("", "OnAirPlane"));
        assertTrue(MainProxy.InitializeAirPlaneMode("Net", "OnAirPlane"));

        Settings.Global.putInt(activity.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        assertTrue(MainProxy.GetAirPlaneMode());

        // Each broadcast's "state" extra is passed on as true or false. The receiver runs only on
        // idle(), and the two messages then arrive in the order they were sent.
        activity.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
        activity.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", false));
        idle();
        assertEquals(Arrays.asList("Net.OnAirPlane(true)", "Net.OnAirPlane(false)"), unityMessages());
    }

    @Test
    public void diskSpaceOfAPath() {
        // The stats are 1000 blocks in all, 300 free and 250 available. Used space is total less
        // available, 1000 - 250 = 750 blocks, not total less free.
        ShadowStatFs.registerStats("/data", 1000, 300, 250);
        long block = ShadowStatFs.BLOCK_SIZE;
        assertEquals(1000 * block, MainProxy.GetTotalDiskSpaceByPath("/data"));
        assertEquals(250 * block, MainProxy.GetAvailableDiskSpaceByPath("/data"));
        assertEquals(750 * block, MainProxy.GetUsedDiskSpaceByPath("/data"));
    }

    @Test
    public void fileSystemRoots() {
        assertEquals(Environment.getDataDirectory().getAbsolutePath(), MainProxy.GetFileSystemRootPath(true));
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), MainProxy.GetFileSystemRootPath(false));
    }

    @Test
    public void cpuTemperatureOrFailure() throws IOException {
        // The first line is trimmed and returned with no scaling, so 41500 stays 41500. Text that
        // is not a number, or a missing file, gives CPU_TEMPERATURE_FAILED.
        File zone = write("temp", "41500\n");
        Utility.CPU_TEMPERATURE_PATH = zone.getPath();
        assertEquals(41500, MainProxy.GetCPUTemperature());

        write("temp", "n/a");
        assertEquals(Utility.CPU_TEMPERATURE_FAILED, MainProxy.GetCPUTemperature());

        Utility.CPU_TEMPERATURE_PATH = new File(folder.getRoot(), "none").getPath();
        assertEquals(Utility.CPU_TEMPERATURE_FAILED, MainProxy.GetCPUTemperature());
    }

    @Test
    @Config(qualifiers = "fr-rCA")
    public void localeFromTheActivity() {
        assertEquals("CA", MainProxy.GetCountryISOCode());
        assertEquals("fr", MainProxy.GetLanguageISOCode());
    }

    @Test
    @Config(qualifiers = "ko")
    public void localeWithoutCountryOrActivity() {
        assertEquals("", MainProxy.GetCountryISOCode());
        assertEquals("ko", MainProxy.GetLanguageISOCode());

        // With no activity there is no locale to read, and both calls return empty strings rather
        // than throwing.
        com.unity3d.player.UnityPlayer.currentActivity = null;
        assertEquals("", MainProxy.GetCountryISOCode());
        assertEquals("", MainProxy.GetLanguageISOCode());
    }

    @Test
    public void timeZone() {
        // -12600 is -3.5 h in seconds, so the offset is given in seconds and keeps the half hour.
        TimeZone.setDefault(TimeZone.getTimeZone("America/St_Johns"));
        assertEquals(-12600, MainProxy.GetTimeOffset());
        assertEquals("America/St_Johns", MainProxy.GetTimeZoneStringID());
    }

    @Test
    public void toast() {
        MainProxy.ShowToast("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void miuiFromBuildProp() throws IOException {
        // Environment.getRootDirectory() reads DIR_ANDROID_ROOT, so pointing it at the temporary
        // folder makes build.prop be read from there; restore() puts it back.
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_ROOT", folder.getRoot());
        ShadowBuild.setManufacturer("Xiaomi");
        write("build.prop", "ro.miui.ui.version.code=8\n");
        assertTrue(MainProxy.isMIUI());
        assertEquals(8, MainProxy.GetMIUICode());

        // A version name alone is enough for isMIUI, but an empty version code gives -1.
        write("build.prop", "ro.miui.ui.version.name=V10\nro.miui.ui.version.code=\n");
        assertTrue(MainProxy.isMIUI());
        assertEquals(-1, MainProxy.GetMIUICode());

        // A build.prop with neither MIUI key does not count as MIUI.
        write("build.prop", "ro.product.model=x\n");
        assertFalse(MainProxy.isMIUI());
    }

    @Test
    public void miuiOnlyForXiaomiWithABuildProp() throws IOException {
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_ROOT", folder.getRoot());
        write("build.prop", "ro.miui.ui.version.code=10\n");
        // The manufacturer check is case-sensitive. The lower-case spelling fails even with a
        // valid build.prop, and the right spelling fails once the file is gone.
        ShadowBuild.setManufacturer("xiaomi");
        assertFalse(MainProxy.isMIUI());
        assertEquals(-1, MainProxy.GetMIUICode());

        ShadowBuild.setManufacturer("Xiaomi");
        new File(folder.getRoot(), "build.prop").delete();
        assertFalse(MainProxy.isMIUI());
        assertEquals(-1, MainProxy.GetMIUICode());
    }

    /**
     * Writes or overwrites a file in the temporary folder, so a test can change build.prop or temp
     * between calls.
     */
    private File write(String name, String text) throws IOException {
        File file = new File(folder.getRoot(), name);
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
        return file;
    }
}
