/*
 * Tests setting a track as ringtone, notification sound or alarm sound from a row's long-press
 * menu. The screen is tall enough that choose() can find a view holder for every row without
 * scrolling. setUp launches the screen, waits for five rows and records SetRingtoneService's SET
 * and ERROR local broadcasts in sent. choose() picks a menu entry by its text, held() reads back
 * the file behind a type's default sound, and answer() and confirm() play the user's part in the
 * permission request and the dialogs. Tests check both the stored bytes and the broadcasts.
 */
package com.music.jassmanaksongs;

import static android.media.RingtoneManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.music.jassmanaksongs.stubs.Station;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Setting a track as ringtone, notification or alarm sound, from the row's context menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class SetRingtoneTest
{
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String SET = "com.music.jassmanaksongs.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = "com.music.jassmanaksongs.SetRingtoneService.ERROR";

    private Host host;
    private Audio469159 screen;
    /**
     * Actions of the broadcasts received, in order of arrival.
     */
    private final List<String> sent = new ArrayList<>();

    @Before
    public void setUp() throws Exception
    {
        host = new Host();
        IntentFilter filter = new IntentFilter(SET);
        filter.addAction(ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                sent.add(intent.getAction());
            }
        }, filter);
        screen = host.launch(new Intent(host.app, Audio469159.class)).get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // choose() addresses rows by position, so the list must hold its five tracks first.
        host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
    }

    @Test
    public void setsEachTypeAndTheRemoteFile() throws Exception
    {
        shadowOf(host.app).grantPermissions(STORAGE);
        // Row 1's entries are expected to copy the bundled tone_b.wav, so each default sound must
        // read back as exactly these bytes.
        byte[] tone = bytes(host.app.getAssets().open("tone_b.wav"));
        // Pairs of menu string and RingtoneManager type, each tried on row 1 in turn.
        int[][] entries = {{R.string.audio_context_menu_ringtone, TYPE_RINGTONE},
            {R.string.audio_context_menu_notification_sound, TYPE_NOTIFICATION}, {R.string.audio_context_menu_alarm_sound, TYPE_ALARM}};
        for (int[] entry : entries)
        {
            assertTrue(choose(1, entry[0]));
            assertArrayEquals(tone, held(entry[1]));
        }
        // Row 3 is a remote file served by the station; the alarm sound must equal the bytes
        // fetched from the same URL.
        Station station = station();
        try
        {
            assertTrue(choose(3, R.string.audio_context_menu_alarm_sound));
            assertArrayEquals(bytes(new URL("http://localhost:8469/audio/remote_song.wav").openStream()), held(TYPE_ALARM));
        }
        finally
        {
            station.stop();
        }
        // Four successes, three types for row 1 and the alarm for row 3, and no ERROR.
        assertEquals(Arrays.asList(SET, SET, SET, SET), sent);
    }

    @Test
    public void asksForWriteSettingsAccessFirst() throws Exception
    {
        shadowOf(host.app).grantPermissions(STORAGE);
        // With write-settings access refused, declining the dialog must start no activity, and
        // confirming must open the system write-settings screen.
        writeSettings(AppOpsManager.MODE_ERRORED);
        choose(0, R.string.audio_context_menu_alarm_sound);
        confirm(false);
        ShadowActivity shadow = shadowOf(screen);
        assertNull(shadow.getNextStartedActivityForResult());
        choose(0, R.string.audio_context_menu_alarm_sound);
        confirm(true);
        Intent settings = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Access is allowed before the settings screen returns, so the pending alarm for row 0
        // (tone_a.wav) is set once the result arrives, and only once.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadow.receiveResult(settings, 0, null);
        host.settle();
        assertArrayEquals(bytes(host.app.getAssets().open("tone_a.wav")), held(TYPE_ALARM));
        assertEquals(Arrays.asList(SET), sent);
    }

    @Test
    public void asksForStoragePermission() throws Exception
    {
        // Storage is not granted at first; a denied answer must send nothing, and the next
        // attempt, answered with a grant, sends exactly one SET.
        for (int result : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED})
        {
            choose(0, R.string.audio_context_menu_notification_sound);
            answer(result);
            assertEquals(result == PackageManager.PERMISSION_GRANTED ? Arrays.asList(SET) : Arrays.asList(), sent);
        }
        assertArrayEquals(bytes(host.app.getAssets().open("tone_a.wav")), held(TYPE_NOTIFICATION));
    }

    @Test
    public void explainsTheStoragePermissionWhenAndroidAsksTo() throws Exception
    {
        // When the rationale should be shown, an explanation dialog comes first; declining it must
        // not request the permission at all.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        choose(0, R.string.audio_context_menu_alarm_sound);
        confirm(false);
        assertNull(shadowOf(screen).getLastRequestedPermission());
        choose(0, R.string.audio_context_menu_alarm_sound);
        confirm(true);
        answer(PackageManager.PERMISSION_GRANTED);
        assertArrayEquals(bytes(host.app.getAssets().open("tone_a.wav")), held(TYPE_ALARM));
    }

    @Test
    public void refusesWhatCannotBeSet() throws Exception
    {
        shadowOf(host.app).grantPermissions(STORAGE);
        // Row 4 is the live stream, refused with a toast naming the sound type.
        choose(4, R.string.audio_context_menu_notification_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
            ShadowToast.getTextOfLatestToast());
        // With no phone, the ringtone entry is absent from the menu, so choose returns false.
        shadowOf((TelephonyManager)host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(choose(0, R.string.audio_context_menu_ringtone));
        // Unmounted external storage refuses the alarm sound with its own toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(0, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)),
            ShadowToast.getTextOfLatestToast());
        // No refusal may reach the service or change a default sound.
        assertTrue(sent.isEmpty());
        assertNull(getActualDefaultRingtoneUri(host.app, TYPE_NOTIFICATION));
        assertNull(getActualDefaultRingtoneUri(host.app, TYPE_ALARM));
    }

    @Test
    public void unreadableAudioEndsInError() throws Exception
    {
        Station station = new Station(0);
        station.start();
        try
        {
            // The service is started directly, once with a local file named missing.wav and once
            // with a missing.wav path on the station's port; each must end in an ERROR broadcast
            // and leave the alarm sound unset.
            for (String uri : new String[]{"missing.wav", "http://localhost:" + station.getPort() + "/missing.wav"})
            {
                host.start(new Intent(host.app, SetRingtoneService.class)
                    .putExtra("com.music.jassmanaksongs.SetRingtoneService.AUDIO_ITEM", new AudioItem(uri, "", "", AudioItem.Type.FILE))
                    .putExtra("com.music.jassmanaksongs.SetRingtoneService.RINGTONE_TYPE", TYPE_ALARM));
            }
        }
        finally
        {
            station.stop();
        }
        assertEquals(Arrays.asList(ERROR, ERROR), sent);
        assertNull(getActualDefaultRingtoneUri(host.app, TYPE_ALARM));
    }

    /** Android answers a permission request through the activity result of its own screen. */
    private void answer(int result)
    {
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{STORAGE}, asked);
        // Granting in the shadow before the result arrives makes later permission checks pass, as
        // a real grant would.
        if (result == PackageManager.PERMISSION_GRANTED)
        {
            shadowOf(host.app).grantPermissions(STORAGE);
        }
        // Delivers the permission screen's result as RESULT_OK (-1), with the asked names and one
        // matching grant result.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, -1, new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
        host.settle();
    }

    private void writeSettings(int mode)
    {
        // Sets the app's mode for the write-settings operation, which decides whether it may
        // change system settings.
        shadowOf((AppOpsManager)host.app.getSystemService(Context.APP_OPS_SERVICE))
            .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    private void confirm(boolean ok)
    {
        ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(ok ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        // Settled here so the caller sees the effect of the click.
        host.settle();
    }

    private boolean choose(int row, int entry)
    {
        ((RecyclerView)screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.performLongClick();
        // The long press opens a framework AlertDialog, unlike the support one that confirm
        // handles, and its list holds the menu entries.
        ListView items = ((android.app.AlertDialog)ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++)
        {
            // Entries are matched by their shown text, so a menu lacking the string makes choose
            // return false.
            if (screen.getString(entry).equals(items.getItemAtPosition(i).toString()))
            {
                shadowOf(items).performItemClick(i);
                host.settle();
                return true;
            }
        }
        return false;
    }

    private byte[] held(int type) throws IOException
    {
        // Reads every byte of the file behind the type's default sound URI, taking its path as a
        // file path.
        return Files.readAllBytes(new File(getActualDefaultRingtoneUri(host.app, type).getPath()).toPath());
    }

    private static byte[] bytes(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // For a non-empty buffer read returns at least one byte or -1 at the end, so the > 0 test
        // stops exactly at end of stream.
        for (int n; (n = in.read(buffer)) > 0; )
        {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static Station station() throws Exception
    {
        // Port 8469 is fixed because the playlist's remote tracks point at localhost:8469.
        Station station = new Station(8469);
        station.start();
        return station;
    }
}
