/*
 * Keeps an ordered list of audio tracks and a cursor over them. Moves the cursor by play order and
 * repeat mode through advance and previous. The nested PlaylistBuilder fills a list from resource
 * arrays and can turn feed entries into episodes fetched over HTTP. A cancel flag, read between
 * steps, can stop that work from another thread. The nested PlaylistFile writes a list's id,
 * title, folder, type, owner fields and tracks as JSON in app storage and reads them back into a
 * new Playlist. Repeat mode, shuffle mode, state and the cursor are not written, so a restored
 * list starts with their defaults.
 */
package com.galrivio.idresabkrquran;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a cursor: the current track, the play order (sequential or shuffled) and
 * the repeat mode that decides where the cursor goes next.
 */
public class Playlist {

    /**
     * OFF ends play after the last track completes, ONE_TRACK replays the current track on
     * completion, and ALL_TRACKS wraps round; only advance reads it.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * SHUFFLE plays through the stored random order; SEQUENTIAL plays positions 0, 1, 2 and so on,
     * built fresh on each move.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * Saved and restored by PlaylistFile; a file without a type reads back as MANUAL.
     */
    public enum PlaylistType { AUTOMATIC, MANUAL }

    /** Why the cursor moves: the user asked for the next track, or the current one completed. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * isSamePlaylist compares lists by this id, and readPlaylist fails when the file has none.
     */
    public String id = "";
    public String title = "";
    /** The assets folder of the asset tracks; empty for the assets root. */
    public String folder = "";
    public PlaylistType type = PlaylistType.MANUAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    /** The screen that shows this list's tracks, and its simple name. */
    public String ownerClass = "";
    /**
     * build fills this from ownerClass, and PlaylistFile saves and restores it.
     */
    public String classNameFragment = "";

    // Feed and distributor metadata that the playlist managers carry from list to list.
    public String distributorId = "";
    public String tagCaption = "";
    public int titleStyle;
    public long selectionInterval;
    public String root = "";
    public String rootFileType = "";
    public String rootType = "";
    public int rootDescriptionRes;
    public String author = "";
    public String artist = "";
    public String subtitle = "";
    public String artwork = "";

    /**
     * Only code in this file adds to it: the builder methods and readPlaylist.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /** Play order: positions into items. */
    private final List<Integer> order = new ArrayList<>();
    /**
     * -1 means no current track; setCurrentIndex, advance and previous only ever leave a valid
     * position or -1 here.
     */
    private int currentIndex = -1;
    /**
     * One generator per list, so each shuffle draws a new order.
     */
    private final Random random = new Random();

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Returns null for any position outside 0..size-1, including the -1 of an empty cursor.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** An invalid index clears the cursor (-1). */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrent(int index) {
        // Without the -1 check, an unset cursor would count position -1 as current.
        return index != -1 && index == currentIndex;
    }

    /**
     * A linear search that returns the first track AudioItem.isSameItem accepts, or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).isSameItem(item)) return i;
        return -1;
    }

    /**
     * Matches only an exact, case-sensitive uri string; null or no match gives -1.
     */
    public int indexOfUri(String uri) {
        if (uri == null) return -1;
        for (int i = 0; i < items.size(); i++)
            if (uri.equals(items.get(i).uri)) return i;
        return -1;
    }

    /** The same list: same id (its tracks may have been reloaded or expanded since). */
    public boolean isSamePlaylist(Playlist other) {
        // A null id on this list never matches, even against another null id.
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same object. */
    public boolean matches(Object other) {
        // Identity only; two lists with the same id and tracks do not match.
        return other == this;
    }

    /** Whether every track of the other list is in this one. */
    public boolean contains(Playlist other) {
        // An empty or trackless other list is always contained; each of its tracks is looked up by
        // indexOf.
        if (other == null) return false;
        for (AudioItem item : other.items)
            if (indexOf(item) == -1) return false;
        return true;
    }

    /** Draws a new random play order. */
    public void shuffle() {
        // Rebuilding order first leaves it with exactly one entry per track, 0..size-1, before it
        // is permuted.
        resetOrder();
        Collections.shuffle(order, random);
    }

    /**
     * Moves the cursor to the next track in play order and returns it, or -1 at the end of the
     * list when nothing repeats. A completed track repeats itself with ONE_TRACK; the end wraps
     * round with ALL_TRACKS, and a manual next wraps round too.
     */
    public int advance(AdvanceReason reason) {
        // An empty list clears the cursor and returns -1 whatever the reason or mode.
        if (items.isEmpty()) return currentIndex = -1;
        // ONE_TRACK repeats only on completion; a manual next still moves on to the following
        // track.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
            return currentIndex;
        List<Integer> playOrder = playOrder();
        // With no cursor, indexOf gives -1, so position 0 starts at the first track. With 3 tracks
        // in order [0,1,2] and cursor 1, position 2 gives track 2.
        int position = playOrder.indexOf(currentIndex) + 1;
        // From track 2 of [0,1,2], position 3 runs past the end: a completed track with OFF stops
        // with -1, and any other case wraps to position 0.
        if (position >= playOrder.size()) {
            if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF)
                return currentIndex = -1;
            position = 0;
        }
        return currentIndex = playOrder.get(position);
    }

    /** Moves the cursor back one track in play order; from the first it wraps to the last. */
    public int previous() {
        // An empty list clears the cursor and returns -1.
        if (items.isEmpty()) return currentIndex = -1;
        List<Integer> playOrder = playOrder();
        // From the first track, or with no cursor (indexOf -1 gives -2), the position drops below
        // 0 and wraps to the last track in play order.
        int position = playOrder.indexOf(currentIndex) - 1;
        if (position < 0) position = playOrder.size() - 1;
        return currentIndex = playOrder.get(position);
    }

    private List<Integer> playOrder() {
        // After tracks are added or removed, the stored order no longer has one entry per track,
        // so a new random order is drawn. The cursor keeps its track, and the move continues from
        // that track's place in the new order.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (order.size() != items.size()) shuffle();
            return order;
        }
        // Built fresh on every call, so sequential play never depends on the stored order.
        List<Integer> sequential = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) sequential.add(i);
        return sequential;
    }

    private void resetOrder() {
        order.clear();
        for (int i = 0; i < items.size(); i++) order.add(i);
    }

    /**
     * Whether the list of these resource arrays must be expanded (loaded) first: some track is a
     * feed.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        // Reads only as far as the shorter of the two arrays. The files array only bounds the
        // loop; a feed type past its end is not seen.
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesResId);
        String[] files = res.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++)
            if (AudioItem.TrackType.fromName(types[i]).isFeed()) return true;
        return false;
    }

    /**
     * Builds a playlist from resource arrays. Expanding turns each feed entry into its episodes,
     * fetched over HTTP; a cancel stops it between tracks and episodes.
     */
    public static class PlaylistBuilder extends Playlist {
        /**
         * Volatile because cancel is called from another thread while addTracks and readFeed run
         * and check it.
         */
        private volatile PlaylistFile.State progress = PlaylistFile.State.PENDING;

        public PlaylistBuilder(Context context) {
        }

        /**
         * Sets only id and title; tracks come from fromResources or addTracks.
         */
        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds the tracks of the resource arrays as they are, without fetching feeds. */
        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
                                             int descriptionsResId, int trackTypesResId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] types = res.getStringArray(trackTypesResId);
            // The files array sets the track count. A missing title, description or type entry
            // becomes an empty string. Feed entries are added as single tracks, not expanded.
            for (int i = 0; i < files.length; i++)
                super.items.add(new AudioItem(AudioItem.TrackType.fromName(at(types, i)), files[i],
                        at(titles, i), at(descriptions, i)));
            return this;
        }

        /** Adds the tracks of the arrays, expanding each feed into its episodes. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] trackTypes) {
            // A cancel before the call leaves the list as it is and keeps progress CANCELLED.
            if (isCancelled()) return this;
            progress = PlaylistFile.State.RUNNING;
            try {
                // A cancel stops the loop before the next entry, and the tracks already added stay
                // in the list.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromName(at(trackTypes, i));
                    if (type.isFeed())
                        super.items.addAll(readFeed(files[i]));
                    else
                        super.items.add(new AudioItem(type, files[i], at(titles, i), at(descriptions, i)));
                }
                // A cancel during the loop keeps CANCELLED rather than DONE, so build still
                // returns null.
                if (!isCancelled()) progress = PlaylistFile.State.DONE;
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                // One failing feed fails the whole expansion. Tracks added before it stay in the
                // list, but build returns null.
                if (!isCancelled()) progress = PlaylistFile.State.FAILED;
            }
            return this;
        }

        /** The playlist, or null when expanding failed or was cancelled. */
        public Playlist build() {
            // A PENDING builder, one filled only by fromResources, still builds.
            if (progress == PlaylistFile.State.FAILED || isCancelled()) return null;
            // For "com.example.MainActivity", lastIndexOf gives the last dot, so the fragment is
            // "MainActivity". With no dot, -1 + 1 = 0 keeps the whole string.
            classNameFragment = ownerClass.substring(ownerClass.lastIndexOf('.') + 1);
            // The shuffle order is drawn once here for the final track count.
            if (shuffleMode == ShuffleMode.SHUFFLE) shuffle();
            return this;
        }

        public void cancel() {
            progress = PlaylistFile.State.CANCELLED;
        }

        public boolean isCancelled() {
            return progress == PlaylistFile.State.CANCELLED;
        }

        public boolean isPending() {
            return progress == PlaylistFile.State.PENDING;
        }

        public boolean isRunning() {
            return progress == PlaylistFile.State.RUNNING;
        }

        private static String at(String[] array, int index) {
            // A null array or an index past its end gives "", so uneven resource arrays still
            // build.
            return array != null && index < array.length ? array[index] : "";
        }

        /** Reads an RSS feed: each item with an enclosure becomes an episode. */
        private List<AudioItem> readFeed(String feedUrl) throws IOException, XmlPullParserException {
            List<AudioItem> episodes = new ArrayList<>();
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            // 15 000 ms to connect and 15 000 ms for each read; a timeout throws an IOException,
            // and the caller turns it into FAILED.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                // Any response code other than 200 fails the feed with an IOException naming the
                // code and address.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take the encoding from the XML declaration.
                parser.setInput(in, null);
                AudioItem episode = null;
                String feedAuthor = "";
                // Cancel is checked at every parser event; a cancelled read returns the episodes
                // completed so far.
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !isCancelled();
                     event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        String name = parser.getName();
                        // Each item tag starts a new remote episode with the channel author read
                        // so far as its default author.
                        if ("item".equals(name)) {
                            episode = new AudioItem(AudioItem.TrackType.REMOTE, "", "", "");
                            episode.author = feedAuthor;
                        } else if ("enclosure".equals(name) && episode != null) {
                            // Only the url attribute of the enclosure is taken; an enclosure
                            // without it leaves the uri empty.
                            String url = parser.getAttributeValue(null, "url");
                            if (url != null) episode.uri = url;
                        } else if (episode == null) {
                            if ("author".equals(name) || "itunes:author".equals(name))
                                feedAuthor = parser.nextText().trim();
                        } else if ("title".equals(name)) {
                            episode.title = parser.nextText().trim();
                        } else if ("description".equals(name)) {
                            episode.description = parser.nextText().trim();
                        } else if ("pubDate".equals(name)) {
                            episode.pubDate = parser.nextText().trim();
                        } else if ("author".equals(name) || "itunes:author".equals(name)) {
                            episode.author = parser.nextText().trim();
                        } else if ("itunes:duration".equals(name) || "duration".equals(name)) {
                            // nextText reads the text up to the closing tag, so that end tag never
                            // reaches the item-end check below.
                            episode.durationSeconds = parseDuration(parser.nextText());
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && episode != null) {
                        // An item whose uri is still empty, with no enclosure url, is dropped.
                        if (episode.uri.length() > 0) episodes.add(episode);
                        episode = null;
                    }
                }
            } finally {
                // Runs whether parsing ends, fails or is cancelled.
                connection.disconnect();
            }
            return episodes;
        }

        /** "3600", "59:30" or "1:02:03" as seconds; anything else as 0. */
        static int parseDuration(String text) {
            // For "1:02:03": 1, then 1*60+2 = 62, then 62*60+3 = 3723. An empty string or a part
            // like "xx" throws NumberFormatException and gives 0.
            int seconds = 0;
            try {
                for (String part : text.trim().split(":"))
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }
    }

    /**
     * A playlist saved as JSON in the app's files folder, with the time it was saved.
     */
    public static class PlaylistFile {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so another thread can set CANCELLED while open or save runs; each checks it.
         */
        public volatile State state = State.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        private final Playlist playlist;
        /**
         * Set by a successful open and read by readPlaylist, so open must come first.
         */
        private JSONObject json;

        public PlaylistFile() {
            this(null);
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a missing file throws FileNotFoundException. */
        public void open(Context context, String fileName) throws IOException {
            state = State.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (FileInputStream in = context.openFileInput(fileName)) {
                byte[] buffer = new byte[8192];
                // Cancel is checked after each read of up to 8192 bytes.
                for (int n; (n = in.read(buffer)) != -1 && state != State.CANCELLED; )
                    bytes.write(buffer, 0, n);
            }
            // A cancelled read leaves json and timestamp as they were before the call.
            if (state == State.CANCELLED) return;
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a numeric timestamp fails as not a playlist file, with state
                // FAILED.
                timestamp = json.getLong("timestamp");
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Not a playlist file: " + fileName, e);
            }
        }

        /** The playlist of the opened file. */
        public Playlist readPlaylist(Context context) throws IOException {
            // Needs a successful open first, since it reads the JSON that open stored.
            try {
                Playlist result = new Playlist();
                result.id = json.getString("id");
                result.title = json.optString("title");
                result.folder = json.optString("folder");
                // An unknown type name throws IllegalArgumentException, which is turned into an
                // IOException below.
                result.type = PlaylistType.valueOf(json.optString("type", PlaylistType.MANUAL.name()));
                result.ownerClass = json.optString("ownerClass");
                result.classNameFragment = json.optString("classNameFragment");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // Each track needs a type and a uri; a track type name not in
                    // AudioItem.TrackType fails the whole read.
                    AudioItem item = new AudioItem(AudioItem.TrackType.valueOf(track.getString("type")),
                            track.getString("uri"), track.optString("title"), track.optString("description"));
                    item.artist = track.optString("artist");
                    item.album = track.optString("album");
                    item.year = track.optString("year");
                    item.author = track.optString("author");
                    item.pubDate = track.optString("pubDate");
                    // Missing optional fields read as "" and a missing duration as 0.
                    item.durationSeconds = track.optInt("durationSeconds");
                    result.items.add(item);
                }
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Bad playlist file", e);
            }
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void save(Context context, String fileName) throws IOException {
            // Needs the PlaylistFile(Playlist) constructor, since it writes that list.
            state = State.RUNNING;
            try {
                JSONObject out = new JSONObject();
                // The time goes into the file only; the timestamp field is set only when a file is
                // opened.
                out.put("timestamp", System.currentTimeMillis());
                out.put("id", playlist.id);
                out.put("title", playlist.title);
                out.put("folder", playlist.folder);
                out.put("type", playlist.type.name());
                out.put("ownerClass", playlist.ownerClass);
                out.put("classNameFragment", playlist.classNameFragment);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("type", item.type.name());
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    track.put("author", item.author);
                    track.put("pubDate", item.pubDate);
                    track.put("durationSeconds", item.durationSeconds);
                    tracks.put(track);
                }
                out.put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file of the same name.
                try (FileOutputStream stream = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    stream.write(out.toString().getBytes("UTF-8"));
                }
                // A cancel does not stop the write; it only keeps the state CANCELLED instead of
                // DONE.
                if (state != State.CANCELLED) state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Cannot write playlist " + fileName, e);
            }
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
