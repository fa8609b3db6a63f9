/*
 * Starts SetRingtoneService with the intent the pages use, against a local HTTP server and a fake
 * media content provider. setUp registers the provider and clears its captured row, starts the
 * server on a free port with one file, and registers a receiver that keeps the reply action.
 * setNotificationSound starts the service and polls the main looper until a reply arrives or time
 * runs out. The tests then check the inserted row, the copied file and the default notification
 * URI.
 */
package com.mivorio.dev794332.app950418;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/** SetRingtoneService started as the pages start it, its reply read as they read it. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /** Stands in for MediaStore's provider: keeps the inserted row and answers its type. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static so the test can read the row that the service's insert stored; setUp resets it,
         * and null afterwards means no insert happened.
         */
        static ContentValues inserted;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted = values;
            // The new row's id is always 7; the success test expects the default notification URI
            // to end in that id.
            return ContentUris.withAppendedId(uri, 7);
        }

        @Override
        public String getType(Uri uri) {
            return "audio/x-wav";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String reply;

    @Before
    public void setUp() throws Exception {
        // Registered under "media", the MediaStore authority, so inserts into
        // MediaStore.Audio.Media.EXTERNAL_CONTENT_URI reach this class.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        MediaProvider.inserted = null;
        // Port 0 binds a free port, which setNotificationSound reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path serves a body; the server has no other context, so other paths such as
        // /tracks/missing.wav get a 404.
        server.createContext("/tracks/chime.wav", exchange -> {
            byte[] body = "RIFF chime".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The receiver keeps only the latest reply action; CATEGORY_DEFAULT is listed so that
        // replies carrying it still match.
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reply = intent.getAction();
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Starts the service with a page's intent for a remote track and waits for its reply. */
    private void setNotificationSound(String path) throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem(url, "Chime", "", AudioItem.SourceType.FILE));
        intent.putExtra(SetRingtoneService.AUDIO_FOLDER, "Audio521217/playlist_7");
        intent.putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        // Flags 0 and start id 1, as if the service had been started once.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Polls up to 500 times every 10 ms (about 5 s), idling the main looper each time so the
        // local broadcast gets delivered. If no reply arrives, reply stays null and the assertions
        // fail.
        for (int i = 0; reply == null && i < 500; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void copiedTrackBecomesTheNotificationSound() throws Exception {
        setNotificationSound("/tracks/chime.wav");

        assertEquals(SetRingtoneService.RINGTONE_SET, reply);
        // The copy's path is read from the DATA column of the inserted row.
        File copy = new File(MediaProvider.inserted.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), copy.getParentFile());
        assertEquals("RIFF chime", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));
        // Only the notification flag is set: "true false false" lists notification, ringtone and
        // alarm.
        assertEquals("true false false", MediaProvider.inserted.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION) + " "
                + MediaProvider.inserted.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE) + " "
                + MediaProvider.inserted.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        // The service made the inserted row, id 7 under the external audio URI, the default
        // notification sound.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 7),
                RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void missingTrackAnswersErrorAndKeepsTheSound() throws Exception {
        setNotificationSound("/tracks/missing.wav");

        assertEquals(SetRingtoneService.ERROR, reply);
        // On a 404 nothing is inserted, and the default notification sound stays unset.
        assertNull(MediaProvider.inserted);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
    }
}
