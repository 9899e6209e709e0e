/*
 * Holds a podcast's tracks in a list that never changes after construction, with a current index
 * that next and previous move according to the repeat and shuffle modes. PlaylistExpander collects
 * tracks from resource arrays, reading RSS feeds over HTTP for FEED entries together with the
 * channel's details, and build() turns the result into a Playlist. PlaylistLoader writes a
 * Playlist to a private JSON file; load() parses the file and toPlaylist() then rebuilds the
 * object. Both helpers keep a volatile state, and their loops stop as soon as that state leaves
 * the running value.
 */
package com.mivorio.dev245803.app709073;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A podcast's list of tracks with the current position and the play modes.
 * Built from the resource arrays by PlaylistExpander, saved and loaded as JSON by PlaylistLoader.
 */
public class Playlist {

    /**
     * Read by advance() and previous() to decide what happens at either end of the list.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistOrigin { MANUAL }

    /** MANUAL = the user asked for the next track, AUTOMATIC = the last one finished playing. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /**
     * One shared generator serves the shuffle of every playlist.
     */
    private static final Random random = new Random();

    public String id;
    public String title;
    public String description;
    public String imageUrl;
    public String link;
    public String language;
    public String author;
    /** Asset folder of the ASSET tracks. */
    public String folder;
    /** Episode screen that shows this playlist's tracks. */
    public String itemClassName;
    /** Name of the podcast screen that owns the playlist (first part of its id). */
    public CharSequence classNamePart;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public PlaylistOrigin origin = PlaylistOrigin.MANUAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * Always -1 or a valid index of items. -1 means there is no current track, for example after
     * playback ran off the end.
     */
    private int currentIndex = -1;

    /**
     * folder defaults to the id, and classNamePart is the text before the first slash: "Show/feed"
     * gives "Show", and a null id gives "". The given items are copied into the playlist's own
     * list.
     */
    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.folder = id;
        this.classNamePart = id != null ? id.split("/")[0] : "";
        this.items.addAll(items);
        this.currentIndex = items.isEmpty() ? -1 : 0;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An index out of range clears the current track. On three tracks, setCurrentIndex(5)
        // leaves -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    /**
     * Moves to the next track. At the end of the list ALL_TRACKS starts again, OFF stays on the last track
     * when the user asked and ends (index -1) when playback ran out; ONE_TRACK repeats the track when it ran out.
     */
    public void advance(AdvanceMode mode) {
        if (items.isEmpty()) {
            return;
        }
        // ONE_TRACK repeats only when there is a current track. From -1 it falls through to the
        // normal move.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        }
        // Shuffle ignores the repeat mode and never reaches an end. With a single track it falls
        // through to the sequential rules.
        if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
            // Draws from every index except the current one. With 5 tracks and current 2,
            // nextInt(4) gives 0 to 3, and values from 2 up shift by one to give 0, 1, 3 or 4, so
            // the same track never plays twice in a row.
            int next = random.nextInt(isValidIndex(currentIndex) ? items.size() - 1 : items.size());
            currentIndex = isValidIndex(currentIndex) && next >= currentIndex ? next + 1 : next;
            return;
        }
        // From -1 this moves to the first track. With 3 tracks at index 2 under OFF, a manual
        // advance stays at 2 and an automatic one gives -1.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else if (mode == AdvanceMode.AUTOMATIC) {
            currentIndex = -1;
        }
    }

    /** Moves to the track before; from the first track ALL_TRACKS goes to the last one. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        // With no current track (-1), previous goes to the last track under ALL_TRACKS and to the
        // first one otherwise.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
        } else {
            currentIndex = 0;
        }
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrent(int index) {
        // The -1 check keeps isCurrent(-1) false while no track is current.
        return index != -1 && index == currentIndex;
    }

    /** Same playlist (same id), whatever its content. */
    public boolean isSameAs(Playlist other) {
        // TextUtils.equals treats two null ids as the same playlist.
        return other != null && TextUtils.equals(id, other.id);
    }

    /**
     * Gives the first matching track, or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A null uri matches the first track whose uri is null.
     */
    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    public int size() {
        return items.size();
    }

    /** True when the arrays hold a FEED entry, i.e. the playlist manager has to expand the playlist. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TrackType.FEED.name().equals(types[i]) && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a playlist from the track arrays. The playlist manager's expand() also downloads each FEED entry
     * and puts the feed's episodes in its place.
     */
    public static class PlaylistExpander {
        /**
         * Kept volatile so that cancel() from another thread is seen by the loops of expand and
         * parseChannel.
         */
        private enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /** Id of the playlist, also its asset folder. */
        public String playlistKey;
        public String itemClassName;
        public PlaylistOrigin origin = PlaylistOrigin.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String imageUrl;
        public String link;
        public String language;
        public String author;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile State state = State.PENDING;
        private String title;

        /**
         * Leaves the key and the title null, so build() then gives a playlist with a null id.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.playlistKey = id;
            this.title = title;
        }

        /** Adds the tracks of the arrays as they are (FEED entries are not downloaded). */
        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], TrackType.valueOf(types[i])));
            }
            return this;
        }

        /** Adds the tracks of the arrays, each FEED entry replaced by the episodes of its feed. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // The loop checks the state before each entry, so a cancel stops it between entries.
            // FINISHED is set only when the run was not cancelled meanwhile.
            state = State.RUNNING;
            try {
                for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                    TrackType type = TrackType.valueOf(trackTypes[i]);
                    if (type == TrackType.FEED) {
                        readFeed(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                if (state == State.RUNNING) {
                    state = State.FINISHED;
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                state = State.FAILED;
            }
            return this;
        }

        private void readFeed(String url) throws IOException, XmlPullParserException {
            // Waits up to 30 s to connect and 60 s between reads, and sends no extra headers.
            HttpURLConnection connection = HttpDownloader.openConnection(url, "application/rss+xml, application/xml, text/xml", null, 30000, 60000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // With namespaces off, prefixed tags such as itunes:image keep their full name,
                // which is what parseChannel matches against.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in, null);
                // Moves to the root element, so the name check below sees rss and not the XML
                // declaration or whitespace.
                parser.nextTag();
                if (!"rss".equals(parser.getName())) {
                    throw new IOException("Not an RSS feed: " + url);
                }
                parseChannel(parser);
            } finally {
                connection.disconnect();
            }
        }

        /**
         * Reads the channel in one pass. item is non-null only between an item's start and end
         * tags, which sends each tag either to that track or to the channel. A new track takes the
         * channel title and author read so far, so they must come before the items to reach it.
         */
        private void parseChannel(XmlPullParser parser) throws IOException, XmlPullParserException {
            String channelTitle = null;
            AudioItem item = null;
            boolean inImage = false;
            int event = parser.next();
            while (event != XmlPullParser.END_DOCUMENT && state == State.RUNNING) {
                String name = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    if ("item".equals(name)) {
                        item = new AudioItem(null, null, null, TrackType.REMOTE);
                        item.album = channelTitle;
                        item.artist = author;
                    } else if ("image".equals(name)) {
                        inImage = true;
                    } else if ("itunes:image".equals(name) && item == null && imageUrl == null) {
                        imageUrl = parser.getAttributeValue(null, "href");
                    } else if ("enclosure".equals(name) && item != null) {
                        // The enclosure's URL wins in either order: link fills the uri only while
                        // it is empty, and a later enclosure overwrites it.
                        item.uri = parser.getAttributeValue(null, "url");
                    } else if (item != null) {
                        if ("title".equals(name)) {
                            item.title = readText(parser);
                        } else if ("description".equals(name)) {
                            item.description = readText(parser);
                        } else if ("pubDate".equals(name)) {
                            item.date = readText(parser);
                        } else if ("link".equals(name) && item.uri == null) {
                            item.uri = readText(parser);
                        } else if ("itunes:author".equals(name)) {
                            item.artist = readText(parser);
                        }
                    } else if (inImage) {
                        if ("url".equals(name)) {
                            imageUrl = readText(parser);
                        }
                    } else if ("title".equals(name)) {
                        channelTitle = readText(parser);
                    } else if ("description".equals(name)) {
                        description = readText(parser);
                    } else if ("link".equals(name)) {
                        link = readText(parser);
                    } else if ("language".equals(name)) {
                        language = readText(parser);
                    } else if ("itunes:author".equals(name) || "author".equals(name)) {
                        author = readText(parser);
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("item".equals(name)) {
                        // A track that ends without any URL is dropped.
                        if (item.uri != null) {
                            items.add(item);
                        }
                        item = null;
                    } else if ("image".equals(name)) {
                        inImage = false;
                    }
                }
                event = parser.next();
            }
            // A title given to the constructor wins. Otherwise the first feed's channel title is
            // kept, while description, link, language, author and image come from the last feed
            // that has them.
            if (title == null) {
                title = channelTitle;
            }
        }

        private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
            // nextText reads the element's text and leaves the parser on its end tag, so the
            // loop's next() moves past that element.
            String text = parser.nextText();
            return text != null ? text.trim() : null;
        }

        /** The playlist, or null when expanding failed or was cancelled. */
        public Playlist build() {
            // Builds from PENDING or RUNNING too, giving whatever tracks were collected so far.
            if (state == State.FAILED || state == State.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist(playlistKey, items);
            playlist.title = title;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.language = language;
            playlist.author = author;
            playlist.itemClassName = itemClassName;
            playlist.origin = origin;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        /** Not started yet. */
        public boolean isPending() {
            return state == State.PENDING;
        }

        public void cancel() {
            // The loops check the state only between entries and XML events, so a read that has
            // already started is not interrupted.
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }

    /**
     * Saves a playlist to a JSON file in the app's files folder and loads it back.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, LOADING, SAVING, FINISHED, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** Time of the file last loaded or saved. */
        public long lastModified;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when there is none. */
        public void load(Context context, String filename) throws IOException {
            // lastModified is taken right after the file opens. If the state is changed during the
            // read, the text is left unparsed and json stays null.
            state = LoaderState.LOADING;
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
                lastModified = context.getFileStreamPath(filename).lastModified();
                String line;
                while ((line = reader.readLine()) != null && state == LoaderState.LOADING) {
                    text.append(line).append('\n');
                }
                if (state == LoaderState.LOADING) {
                    // Any other read error leaves load() without changing the state, so it stays
                    // LOADING.
                    json = new JSONObject(text.toString());
                    state = LoaderState.FINISHED;
                }
            } catch (FileNotFoundException e) {
                state = LoaderState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Bad playlist file " + filename, e);
            }
        }

        /** The playlist read by load(), or null. */
        public Playlist toPlaylist(Context context) {
            // Needs a successful load() first. A missing id, items, source, repeatMode,
            // shuffleMode or origin, or an unknown enum name, gives null and sets FAILED.
            if (json == null) {
                return null;
            }
            try {
                List<AudioItem> items = new ArrayList<>();
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    // toJson puts null values, which org.json drops from the object, so fields
                    // that were null when saved are absent here and come back as null through the
                    // optString fallback.
                    AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                            o.optString("description", null), TrackType.valueOf(o.getString("source")));
                    item.date = o.optString("date", null);
                    item.album = o.optString("album", null);
                    item.artist = o.optString("artist", null);
                    // A missing duration reads as 0.
                    item.duration = o.optInt("duration");
                    items.add(item);
                }
                Playlist result = new Playlist(json.getString("id"), items);
                result.title = json.optString("title", null);
                result.description = json.optString("description", null);
                result.imageUrl = json.optString("imageUrl", null);
                result.link = json.optString("link", null);
                result.language = json.optString("language", null);
                result.author = json.optString("author", null);
                result.folder = json.optString("folder", result.id);
                result.itemClassName = json.optString("itemClassName", null);
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.origin = PlaylistOrigin.valueOf(json.getString("origin"));
                // A missing index reads as -1, and an index past the items is cleared to -1 by
                // setCurrentIndex.
                result.setCurrentIndex(json.optInt("currentIndex", -1));
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                state = LoaderState.FAILED;
                return null;
            }
        }

        /** Writes the playlist given to the constructor. */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.SAVING;
            // MODE_PRIVATE replaces the whole file each time.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(toJson(playlist).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Cannot write playlist " + filename, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            // Read after try-with-resources has closed the stream, so the time reflects the
            // finished write.
            lastModified = context.getFileStreamPath(filename).lastModified();
            state = LoaderState.FINISHED;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray array = new JSONArray();
            // Reads the private item list directly, which the nested class is allowed to do.
            // playbackState is not written, so a loaded playlist always starts as Stopped.
            for (AudioItem item : playlist.items) {
                array.put(new JSONObject()
                        .put("uri", item.uri)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("date", item.date)
                        .put("album", item.album)
                        .put("artist", item.artist)
                        .put("duration", item.duration)
                        .put("source", item.source.name()));
            }
            return new JSONObject()
                    .put("id", playlist.id)
                    .put("title", playlist.title)
                    .put("description", playlist.description)
                    .put("imageUrl", playlist.imageUrl)
                    .put("link", playlist.link)
                    .put("language", playlist.language)
                    .put("author", playlist.author)
                    .put("folder", playlist.folder)
                    .put("itemClassName", playlist.itemClassName)
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("shuffleMode", playlist.shuffleMode.name())
                    .put("origin", playlist.origin.name())
                    .put("currentIndex", playlist.currentIndex)
                    .put("items", array);
        }

        /** Reading or writing. */
        public boolean isRunning() {
            // Loading and saving both count as running. FINISHED, FAILED, CANCELLED and PENDING do
            // not.
            return state == LoaderState.LOADING || state == LoaderState.SAVING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        /** Not started yet. */
        public boolean isPending() {
            return state == LoaderState.PENDING;
        }
    }
}
