/*
 * Checks that AssetInfoTask and RemoteMetadataTask each pass the artist, album and year tags of
 * their source to an InfoCallback, and pass null when the source has no tags. Before a task runs,
 * tags are registered with Robolectric's ShadowMediaMetadataRetriever against a DataSource. Each
 * task is then executed and driven to completion with MetadataTaskTest.finish. The callback
 * appends every reported TrackInfo to a list, so the assertions can read results by index.
 */
package com.mivorio.dev391844.app447748;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TagTasksTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit builds a new instance per test, so this list starts empty each time. With one task
     * finished before the next starts, index 0 holds the tagged source's result and index 1 the
     * untagged one's.
     */
    private final List<TrackInfo> results = new ArrayList<>();
    private final InfoCallback callback = new InfoCallback() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            results.add(info);
        }
    };

    /**
     * The shadow retriever hands these values back only for a data source equal to this key, so
     * the key must be built from the same descriptor, offset and length, or the same URL, that the
     * task uses.
     */
    private static void tag(DataSource source) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    }

    /**
     * Writes 64 zero bytes to a new temporary file and opens it read-only as a descriptor spanning
     * the whole file, from offset 0 for 64 bytes.
     */
    private AssetFileDescriptor asset(String name) throws Exception {
        File file = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        return new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
    }

    private void assertTags(TrackInfo info) {
        assertEquals("Artist", info.artist);
        assertEquals("Album", info.album);
        assertEquals("1999", info.year);
    }

    @Test
    public void assetInfoTaskReadsTheTagsOfItsDescriptor() throws Exception {
        AssetFileDescriptor tagged = asset("tagged.mp3");
        // Builds the key from the descriptor's own start offset and length, the same values the
        // task is given.
        tag(DataSource.toDataSource(tagged.getFileDescriptor(), tagged.getStartOffset(), tagged.getLength()));
        AssetInfoTask task = new AssetInfoTask(callback);
        task.execute(tagged);
        // Running each task to its callback before starting the next keeps the results list in
        // execution order.
        MetadataTaskTest.finish(task);
        AssetInfoTask untagged = new AssetInfoTask(callback);
        untagged.execute(asset("untagged.mp3"));
        MetadataTaskTest.finish(untagged);

        assertEquals(2, results.size());
        assertTags(results.get(0));
        // Nothing was registered for the second file, so its task reports null rather than an
        // empty TrackInfo.
        assertNull(results.get(1));
    }

    @Test
    public void remoteMetadataTaskReadsTheTagsAtItsUrl() throws Exception {
        tag(DataSource.toDataSource("http://127.0.0.1:8000/tagged.mp3"));
        RemoteMetadataTask task = new RemoteMetadataTask(callback);
        task.execute("http://127.0.0.1:8000/tagged.mp3");
        MetadataTaskTest.finish(task);
        RemoteMetadataTask untagged = new RemoteMetadataTask(callback);
        untagged.execute("http://127.0.0.1:8000/untagged.mp3");
        // The untagged URL has no registered metadata, which produces the null second result.
        MetadataTaskTest.finish(untagged);

        assertEquals(2, results.size());
        assertTags(results.get(0));
        assertNull(results.get(1));
    }
}
