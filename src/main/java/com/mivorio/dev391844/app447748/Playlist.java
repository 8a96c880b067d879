/*
 * Holds one screen's tracks and walks through them. step() moves the selected index through either
 * list order or a shuffled sequence of indexes and applies the repeat mode at the ends.
 * PlaylistBuilder fills it from parallel resource arrays on the calling thread. PlaylistExpander
 * does the same on a worker thread, fetching and parsing RSS for podcast rows, and PlaylistFile
 * round-trips it through JSON with a timestamp. The selection is volatile, and the shuffle
 * sequence is read and replaced only inside methods that lock the playlist.
 */
package com.mivorio.dev391844.app447748;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of one screen, in list order, with the selected (current) track and the play
 * order. Built from the screen's resource arrays by {@link PlaylistBuilder}, expanded by a
 * playlist manager through {@link PlaylistExpander} when a row is a podcast feed, and kept as a
 * JSON file by {@link PlaylistFile}.
 */
public class Playlist {

    public enum PlaylistOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistOrigin { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    /** Stable key of the playlist; also its asset folder (the builder's path). */
    public String id;
    public String title;
    public String description;
    public String author;
    public String imageUrl;
    public String link;
    /** Asset folder: an asset track is at folder + "/" + uri when this is non-empty. */
    public String folder;
    public PlaylistOrigin origin;
    /** Class name of the screen that owns the playlist. */
    public String className;
    public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * A private copy of the constructor's list, so later changes to the caller's list never reach
     * the playlist; no method here adds or removes items.
     */
    private final List<AudioItem> items;
    /**
     * Volatile, so a selection made on one thread is seen on another; -1 means nothing is
     * selected.
     */
    private volatile int currentIndex = -1;
    /** Play order for SHUFFLE: the list indexes in the order they play. */
    private int[] sequence;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = new ArrayList<AudioItem>(items);
    }

    public int size() {
        return items.size();
    }

    /** The item at a list index, or null for an index out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** -1 when no track is selected. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Selects a track; an index out of range clears the selection. */
    public void setCurrentIndex(int index) {
        // For example, with 3 tracks both setCurrentIndex(5) and setCurrentIndex(-2) leave -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The index of this very item, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares by identity, so an equal but separate item object gives -1.
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the first item with this URI, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri never matches, not even an item whose uri is null.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Draws a new random play order; the list order and the current track stay. */
    public synchronized void shuffle() {
        // Fisher–Yates: the array starts as 0..n-1, and each position from the end swaps with a
        // random position at or before it, so every order is equally likely. For example, [0,1,2]
        // might become [2,0,1], meaning track 2 plays first.
        int[] s = new int[items.size()];
        for (int i = 0; i < s.length; i++) {
            s[i] = i;
        }
        Random random = new Random();
        for (int i = s.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
        }
        // The sequence is assigned only once it is complete, while the lock is held, so step and
        // hasSameOrder never see a partly filled one.
        sequence = s;
    }

    /** Steps to the next track in play order; past the end only ALL_TRACKS wraps around. */
    public void advance(AdvanceReason reason) {
        // The reason does not change the step, and both directions share step().
        step(1);
    }

    /** Steps to the previous track in play order; before the start only ALL_TRACKS wraps. */
    public void previous() {
        step(-1);
    }

    /**
     * Finds where the current track sits in play order, moves delta places and maps the result
     * back to a list index. With no selection it starts at play position 0 in either direction.
     * For example, SEQUENTIAL with 4 tracks, current 3 and delta +1 gives position 4: under OFF or
     * ONE_TRACK it returns with 3 still selected, and under ALL_TRACKS it becomes (4+4)%4 = 0.
     */
    private synchronized void step(int delta) {
        int n = items.size();
        if (n == 0) {
            return;
        }
        boolean shuffled = order == PlaylistOrder.SHUFFLE;
        // The sequence is redrawn when it is missing or its length differs from the list, which
        // keeps every sequence[p] a valid index below.
        if (shuffled && (sequence == null || sequence.length != n)) {
            shuffle();
        }
        int position = -1;
        // The loop does not stop at a match, but each index appears once in play order, so at most
        // one p matches.
        for (int p = 0; p < n && currentIndex != -1; p++) {
            if ((shuffled ? sequence[p] : p) == currentIndex) {
                position = p;
            }
        }
        if (position == -1) {
            position = 0;
        } else {
            position += delta;
            if (position < 0 || position >= n) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return;
                }
                // Adding n first keeps the result non-negative: -1 becomes n-1 and n becomes 0.
                position = (position + n) % n;
            }
        }
        currentIndex = shuffled ? sequence[position] : position;
    }

    /** The same logical playlist: the same id. */
    public boolean isSameAs(Playlist other) {
        // Two playlists whose ids are null count as the same only when they are one object.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /** This very playlist, or one with the same id and the same tracks in the same order. */
    public boolean matches(Object other) {
        // Beyond isSameAs, this also compares the items position by position with
        // AudioItem.areSame, so a copy with the same id but different or reordered tracks does not
        // match.
        if (other == this) {
            return true;
        }
        if (!(other instanceof Playlist) || !isSameAs((Playlist) other)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        if (playlist.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!AudioItem.areSame(getItem(i), playlist.getItem(i))) {
                return false;
            }
        }
        return true;
    }

    /** True when the other list already plays in this list's order. */
    public synchronized boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        // Sequential lists agree once their orders agree; shuffled ones must also hold equal
        // sequences, and two null sequences count as equal.
        return other != null && order == other.order
                && (order != PlaylistOrder.SHUFFLE || Arrays.equals(sequence, other.sequence));
    }

    /**
     * Called before a screen compares its playlist with the service's. Playlists publish their
     * state through volatile fields and synchronized methods, so nothing is left to flush.
     */
    public static void sync() {
    }

    /**
     * True when a row of the track arrays is a podcast feed, which a playlist manager has to
     * expand; otherwise the playlist is built straight from the arrays.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // Rows are checked up to the shorter of the two arrays, and a podcast row whose file entry
        // is null or empty does not count.
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.fromToken(types[i]) == AudioItem.Type.PODCAST_FEED
                    && files[i] != null && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    private static String at(String[] array, int i) {
        // Null for a missing array or a row past its end, so the title, description and type
        // arrays may be shorter than the file array.
        return array != null && i < array.length ? array[i] : null;
    }

    private static String[] array(Resources resources, int id) {
        // Resource id 0 yields an empty array, which at() then reads as null for every row.
        return id != 0 ? resources.getStringArray(id) : new String[0];
    }

    /** Builds a screen's playlist; without fromResources it builds the empty skeleton. */
    public static class PlaylistBuilder {
        String path;
        PlaylistOrigin origin;
        PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String className;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        /**
         * Nothing is kept from the context. path, origin, order, repeatMode and className stay at
         * their defaults unless they are set before build().
         */
        public PlaylistBuilder(Context context) {
        }

        /** One track per row of the four parallel arrays. */
        public PlaylistBuilder fromResources(Context context, int files, int titles,
                int descriptions, int types) {
            Resources resources = context.getResources();
            // The file array sets the row count. Files and types are read without the 0 check, so
            // they must exist, while titles and descriptions may be absent.
            String[] fileArray = resources.getStringArray(files);
            String[] titleArray = array(resources, titles);
            String[] descriptionArray = array(resources, descriptions);
            String[] typeArray = resources.getStringArray(types);
            for (int i = 0; i < fileArray.length; i++) {
                items.add(new AudioItem(fileArray[i], at(titleArray, i), at(descriptionArray, i),
                        AudioItem.Type.fromToken(at(typeArray, i))));
            }
            return this;
        }

        public Playlist build() {
            // path serves as both the id and the asset folder, so two screens with the same path
            // count as the same playlist in isSameAs.
            Playlist playlist = new Playlist(path, items);
            playlist.folder = path;
            playlist.origin = origin;
            playlist.order = order;
            playlist.repeatMode = repeatMode;
            playlist.className = className;
            return playlist;
        }
    }

    /**
     * Builds a playlist from the track arrays on a playlist manager's worker thread, fetching
     * each podcast feed row and turning the feed's items into tracks. The channel's
     * description, author, image URL and link fill in those of the playlist that are unset.
     */
    public static class PlaylistExpander {
        /**
         * Namespace URI of the iTunes podcast tags; with namespace processing on, tags such as
         * itunes:author are matched by this URI and not by their prefix.
         */
        private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";
        /**
         * Takes the first stand-alone group of four digits, which in an RSS pubDate is the year;
         * two-digit day and time fields never match.
         */
        private static final Pattern YEAR = Pattern.compile("\\b(\\d{4})\\b");

        private enum State { PENDING, RUNNING, DONE }

        String id;
        String title;
        String description;
        String author;
        String imageUrl;
        String link;

        /**
         * state, cancelled and connection are volatile because cancel() and the state queries run
         * on threads other than the one running expand().
         */
        private volatile State state = State.PENDING;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;
        private List<AudioItem> items;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Does the work; afterwards build() returns the playlist, or null if it failed. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            // Rows are handled in order, so a feed's items take the place of its row among the
            // plain tracks. Any failure or cancel leaves items unset, so build() returns null and
            // the partial result is dropped.
            state = State.RUNNING;
            List<AudioItem> result = new ArrayList<AudioItem>();
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.Type type = AudioItem.Type.fromToken(at(types, i));
                    if (type == AudioItem.Type.PODCAST_FEED) {
                        readFeed(files[i], result);
                    } else {
                        result.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                    }
                }
                // Checked again after the loop, because a cancel can end the loop early or make
                // readFeed or parseFeed return quietly partway through a feed.
                if (!cancelled) {
                    items = result;
                }
            } catch (IOException | XmlPullParserException | RuntimeException e) {
                // A cancel disconnects the connection, which surfaces as an exception here; in
                // that case it is expected and not printed.
                if (!cancelled) {
                    e.printStackTrace();
                }
            } finally {
                // Cleared so that a later cancel() finds no connection to disconnect.
                connection = null;
                state = State.DONE;
            }
            return this;
        }

        public Playlist build() {
            // A cancel that lands after expand has finished still makes build() return null.
            if (items == null || cancelled) {
                return null;
            }
            Playlist playlist = new Playlist(id, items);
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            // The id also serves as the asset folder, as in PlaylistBuilder.
            playlist.folder = id;
            return playlist;
        }

        /** Safe from any thread: stops the expansion, also one blocked on the network. */
        public void cancel() {
            // The flag is set before the disconnect, so the exception that the disconnect causes
            // in expand is treated as a cancel and not printed.
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        private void readFeed(String url, List<AudioItem> out)
                throws IOException, XmlPullParserException {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Published before the cancel check: a cancel() that runs before this line is caught
            // by the check below, and one that runs after it can disconnect c.
            connection = c;
            if (cancelled) {
                return;
            }
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            try {
                // Only 200 is accepted; any other code throws, which ends the whole expansion and
                // not just this feed.
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
                }
                InputStream in = c.getInputStream();
                try {
                    parseFeed(in, out);
                } finally {
                    in.close();
                }
            } finally {
                c.disconnect();
            }
        }

        private void parseFeed(InputStream in, List<AudioItem> out)
                throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            // Namespace processing lets getNamespace() tell plain RSS tags, which have an empty
            // namespace, from iTunes tags with the same local name, such as image.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(in, null);
            String channelTitle = null;
            String channelAuthor = null;
            String channelDescription = null;
            String channelImage = null;
            String channelLink = null;
            boolean channel = false;
            boolean inImage = false;
            AudioItem item = null;
            List<AudioItem> found = new ArrayList<AudioItem>();
            // One pass keeps its place with two markers: item is non-null inside an <item>, and
            // inImage is true inside the channel's <image>. Each tag is routed to the current item
            // or to the channel by these markers.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                    event = parser.next()) {
                // Checked at every event, so a cancel stops parsing at once, and nothing found so
                // far is added to out.
                if (cancelled) {
                    return;
                }
                boolean rss = "".equals(parser.getNamespace());
                boolean itunes = ITUNES.equals(parser.getNamespace());
                String name = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    if (rss && "channel".equals(name)) {
                        channel = true;
                    } else if (rss && "item".equals(name)) {
                        item = new AudioItem(null, null, null, AudioItem.Type.REMOTE);
                    } else if (rss && "image".equals(name) && item == null) {
                        inImage = true;
                    } else if (rss && "url".equals(name) && inImage) {
                        // nextText() reads the element's text and leaves the parser on its end
                        // tag, so the loop's next() continues after the element.
                        channelImage = parser.nextText().trim();
                    } else if (rss && "enclosure".equals(name) && item != null) {
                        item.uri = parser.getAttributeValue(null, "url");
                    } else if (itunes && "image".equals(name) && item == null
                            && channelImage == null) {
                        channelImage = parser.getAttributeValue(null, "href");
                    } else if (rss && "title".equals(name) && !inImage) {
                        String text = parser.nextText().trim();
                        if (item != null) {
                            item.title = text;
                        } else {
                            channelTitle = text;
                        }
                    } else if ((rss && "description".equals(name))
                            || (itunes && "summary".equals(name))) {
                        String text = parser.nextText().trim();
                        // Whichever of description or summary comes first wins, both for an item
                        // and, outside <image>, for the channel.
                        if (item != null && item.description == null) {
                            item.description = text;
                        } else if (item == null && !inImage && channelDescription == null) {
                            channelDescription = text;
                        }
                    } else if (rss && "link".equals(name) && item == null && !inImage) {
                        channelLink = parser.nextText().trim();
                    } else if (rss && "pubDate".equals(name) && item != null) {
                        Matcher matcher = YEAR.matcher(parser.nextText());
                        item.year = matcher.find() ? matcher.group(1) : null;
                    } else if (itunes && "author".equals(name)) {
                        String text = parser.nextText().trim();
                        if (item != null) {
                            item.artist = text;
                        } else {
                            channelAuthor = text;
                        }
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if (rss && "item".equals(name)) {
                        // Items without an enclosure URL are dropped, since there is no audio to
                        // play for them.
                        if (item.uri != null && item.uri.length() > 0) {
                            found.add(item);
                        }
                        item = null;
                    } else if (rss && "image".equals(name)) {
                        inImage = false;
                    }
                }
            }
            // A document with no RSS <channel> throws and fails the expansion, instead of quietly
            // adding nothing.
            if (!channel) {
                throw new IOException("Not an RSS feed");
            }
            // Channel values are filled in only after the whole feed is read, because the
            // channel's author and title may come after its items. An item's own iTunes author
            // wins over the channel's, while the album is always the channel title.
            for (AudioItem audioItem : found) {
                if (audioItem.artist == null) {
                    audioItem.artist = channelAuthor;
                }
                audioItem.album = channelTitle;
            }
            out.addAll(found);
            // Each field is filled only while it is still null, so with two feed rows the first
            // feed's channel fills the playlist's description, author, image and link.
            if (description == null) {
                description = channelDescription;
            }
            if (author == null) {
                author = channelAuthor;
            }
            if (imageUrl == null) {
                imageUrl = channelImage;
            }
            if (link == null) {
                link = channelLink;
            }
        }
    }

    /** A playlist kept as a JSON file in the app's files, with the time it was saved. */
    public static class PlaylistFile {

        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to stop a load. */
        volatile State state = State.PENDING;
        /** Save time, in milliseconds since the epoch. */
        long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; a missing file throws FileNotFoundException, a bad one IOException. A
         * cancel ends the read early without an exception.
         */
        public void load(Context context, String filename) throws IOException {
            // A load cancelled before it starts does nothing and stays CANCELLED.
            if (state == State.CANCELLED) {
                return;
            }
            state = State.RUNNING;
            StringBuilder text = new StringBuilder();
            try {
                Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8");
                try {
                    char[] buffer = new char[8192];
                    for (int n; (n = reader.read(buffer)) != -1; ) {
                        // Checked after each chunk of up to 8192 chars, so a cancel ends the read
                        // within one chunk, before json is set.
                        if (state == State.CANCELLED) {
                            return;
                        }
                        text.append(buffer, 0, n);
                    }
                } finally {
                    reader.close();
                }
                json = new JSONObject(text.toString());
                // A file without a timestamp key throws JSONException here and is reported as a
                // bad file.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                failed();
                throw new IOException("Bad playlist file " + filename, e);
            } catch (IOException e) {
                failed();
                throw e;
            }
            // Only a load still RUNNING becomes DONE; a cancel that arrived after the read keeps
            // CANCELLED.
            if (state == State.RUNNING) {
                state = State.DONE;
            }
        }

        private void failed() {
            // A cancel wins over a failure, so the error that follows a cancelled load is not
            // recorded as FAILED.
            if (state != State.CANCELLED) {
                state = State.FAILED;
            }
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void save(Context context, String filename) throws IOException {
            // Runs whatever the previous state was, and needs the playlist given to the second
            // constructor.
            state = State.RUNNING;
            try {
                timestamp = System.currentTimeMillis();
                JSONObject object = new JSONObject();
                // org.json's put with a null value removes the key, so null fields are simply
                // absent and text() reads them back as null.
                object.put("timestamp", timestamp);
                object.put("id", playlist.id);
                object.put("title", playlist.title);
                object.put("description", playlist.description);
                object.put("author", playlist.author);
                object.put("imageUrl", playlist.imageUrl);
                object.put("link", playlist.link);
                object.put("folder", playlist.folder);
                object.put("className", playlist.className);
                object.put("origin", playlist.origin != null ? playlist.origin.name() : null);
                object.put("order", playlist.order.name());
                object.put("repeatMode", playlist.repeatMode.name());
                // The selection is saved too; on reading, an index that no longer fits the items
                // becomes -1.
                object.put("currentIndex", playlist.getCurrentIndex());
                JSONArray array = new JSONArray();
                for (int i = 0; i < playlist.size(); i++) {
                    AudioItem item = playlist.getItem(i);
                    JSONObject o = new JSONObject();
                    o.put("uri", item.uri);
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("artist", item.artist);
                    o.put("album", item.album);
                    o.put("year", item.year);
                    o.put("type", item.type.name());
                    array.put(o);
                }
                object.put("items", array);
                // MODE_PRIVATE replaces any earlier file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(object.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Cannot write playlist " + filename, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        /** The playlist read by load, or null if nothing was read. */
        public Playlist toPlaylist(Context context) {
            // json is set only by load, so a PlaylistFile built for saving returns null here.
            if (json == null) {
                return null;
            }
            JSONArray array = json.optJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                // Items come back in saved order, and the type is the enum name that save() wrote,
                // parsed back with valueOf.
                AudioItem item = new AudioItem(text(o, "uri"), text(o, "title"),
                        text(o, "description"), AudioItem.Type.valueOf(o.optString("type")));
                item.artist = text(o, "artist");
                item.album = text(o, "album");
                item.year = text(o, "year");
                items.add(item);
            }
            Playlist playlist = new Playlist(text(json, "id"), items);
            playlist.title = text(json, "title");
            playlist.description = text(json, "description");
            playlist.author = text(json, "author");
            playlist.imageUrl = text(json, "imageUrl");
            playlist.link = text(json, "link");
            playlist.folder = text(json, "folder");
            playlist.className = text(json, "className");
            String origin = text(json, "origin");
            playlist.origin = origin != null ? PlaylistOrigin.valueOf(origin) : null;
            // order and repeatMode fall back to SEQUENTIAL and OFF when their keys are absent. The
            // shuffle sequence is not stored, so a SHUFFLE playlist draws a new one at its first
            // step.
            playlist.order = PlaylistOrder.valueOf(json.optString("order", PlaylistOrder.SEQUENTIAL.name()));
            playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            // setCurrentIndex turns a saved index that is out of range into -1.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }

        private static String text(JSONObject o, String key) {
            // isNull is true both for a missing key and for JSON null, so both come back as Java
            // null and not as the text "null".
            return o.isNull(key) ? null : o.optString(key);
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }
}
