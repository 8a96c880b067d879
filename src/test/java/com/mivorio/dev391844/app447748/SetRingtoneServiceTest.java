/*
 * Runs SetRingtoneService for each sound type, with the tone served from a loopback /tone.mp3. For
 * each type it checks the bytes copied into the media store, the insert's flag and name, and the
 * system setting that points at the inserted URI. The receiver keeps the last part of each
 * broadcast action in `results`, and setSound idles the main looper so those broadcasts arrive
 * before the assertions.
 */
package com.mivorio.dev391844.app447748;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The bytes are not real audio; the service only copies them, so the test compares bytes
     * alone.
     */
    private static final byte[] TONE = "not really an mp3".getBytes();

    private Application context;
    private HttpServer server;
    private final List<String> results = new ArrayList<String>();

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(200, TONE.length);
                exchange.getResponseBody().write(TONE);
                exchange.close();
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Keeping only the text after the last dot lets the tests compare short names such
                // as RINGTONE_SET and ERROR.
                results.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void setSound(AudioItem item, String folder, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev391844.app447748.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev391844.app447748.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("com.mivorio.dev391844.app447748.SetRingtoneService.RINGTONE_TYPE", type);
        // handleIntent runs the service on the test thread, so the copy and insert are complete
        // when it returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setsEachTypeAsTheDefaultSound() {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tone.mp3";
        AudioItem item = new AudioItem(url, "Tone", null, AudioItem.Type.REMOTE);
        ShadowContentResolver resolver = shadowOf(context.getContentResolver());
        // The three arrays are parallel: index i gives the type, its media flag and its settings
        // key.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        String[] settings = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
        for (int i = 0; i < types.length; i++) {
            // The resolver numbers its inserts from 1.
            Uri uri = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + (i + 1));
            ByteArrayOutputStream copy = new ByteArrayOutputStream();
            // The stream is registered before the service runs, so whatever the service writes to
            // that URI is collected in copy.
            resolver.registerOutputStream(uri, copy);
            setSound(item, "folder", types[i]);
            // One broadcast accumulates per call, so results.get(i) belongs to this type.
            assertEquals("RINGTONE_SET", results.get(i));
            assertArrayEquals(TONE, copy.toByteArray());
            assertTrue(resolver.getInsertStatements().get(i).getContentValues().getAsBoolean(flags[i]));
            // The display name is the last segment of the served URL.
            assertEquals("tone.mp3", resolver.getInsertStatements().get(i).getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            // The default sound for this type must point at the row that was just inserted.
            assertEquals(uri.toString(), Settings.System.getString(context.getContentResolver(), settings[i]));
        }
    }

    @Test
    public void reportsErrorForAnItemItCannotCopy() {
        // An ASSET item in the folder "nowhere" cannot be copied, so the service must report
        // ERROR.
        setSound(new AudioItem("missing.mp3", "Missing", null, AudioItem.Type.ASSET), "nowhere", RingtoneManager.TYPE_ALARM);
        assertEquals("ERROR", results.get(0));
        // The alarm setting stays unset after the failure.
        assertEquals(null, Settings.System.getString(context.getContentResolver(), Settings.System.ALARM_ALERT));
    }
}
