// Stands in for the device's MediaStore media provider (authority "media"), here computed from the WAV files of a folder.
package pm.minima.android.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves content://media/external/audio/{media, genres, genres/<id>/members, albumart/<id>} from
 * the WAV files found (recursively) in the folder given by setFolder. The folder is read again at
 * each query, as a media database after a rescan. Register it with
 * Robolectric.setupContentProvider(MediaStoreStub.class, "media").
 */
public class MediaStoreStub extends ContentProvider {

    private static final int MEDIA = 1;
    private static final int GENRES = 2;
    private static final int MEMBERS = 3;
    private static final int ALBUMART = 4;

    private static final UriMatcher mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        mMatcher.addURI("media", "external/audio/media", MEDIA);
        mMatcher.addURI("media", "external/audio/genres", GENRES);
        mMatcher.addURI("media", "external/audio/genres/#/members", MEMBERS);
        mMatcher.addURI("media", "external/audio/albumart/#", ALBUMART);
    }

    /** The columns of the media and genre member rows: those the app reads. */
    private static final String[] MEDIA_COLUMNS = {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DATE_MODIFIED,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.DISPLAY_NAME };

    private static final String[] GENRE_COLUMNS = { MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME };

    private static File mFolder;

    /** One audio file as the media scanner sees it. */
    public static final class Track {
        /** Absolute path (the _data column). */
        public final String path;
        /** Duration in milliseconds, from the fmt byte rate and the data chunk size. */
        public final long duration;
        /** Bits per second, from the fmt byte rate. */
        public final long bitrate;
        /** INAM, else the file name less its extension. */
        public final String title;
        /** IART, else "<unknown>". */
        public final String artist;
        /** IPRD, else the name of the file's folder. */
        public final String album;
        /** IGNR, else null (the file is in no genre). */
        public final String genre;
        /** ICRD, else null. */
        public final String year;

        Track(String path, long duration, long bitrate, String title, String artist, String album, String genre, String year) {
            this.path = path;
            this.duration = duration;
            this.bitrate = bitrate;
            this.title = title;
            this.artist = artist;
            this.album = album;
            this.genre = genre;
            this.year = year;
        }
    }

    /** The folder whose WAV files this provider serves; set it before the provider is queried. */
    public static void setFolder(File folder) {
        mFolder = folder;
    }

    /**
     * The WAV files of the folder and its sub-folders, in path order: the n-th one has _id n + 1.
     * Files that are not RIFF WAVE are left out.
     */
    public static List<Track> scan(File folder) {
        List<File> files = new ArrayList<>();
        collect(folder, files);
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return a.getAbsolutePath().compareTo(b.getAbsolutePath());
            }
        });
        List<Track> tracks = new ArrayList<>();
        for (File file : files) {
            try {
                Track track = read(file);
                if (track != null) tracks.add(track);
            } catch (IOException e) {
                // An unreadable file is not in the database
            }
        }
        return tracks;
    }

    /**
     * Makes the folder's files playable by Robolectric's MediaPlayer with their real duration, and
     * gives MediaMetadataRetriever their duration, bitrate, genre and year.
     */
    public static void registerPlayback(File folder) {
        for (Track track : scan(folder)) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track.path), new ShadowMediaPlayer.MediaInfo((int) track.duration, 0));
            ShadowMediaMetadataRetriever.addMetadata(track.path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(track.duration));
            ShadowMediaMetadataRetriever.addMetadata(track.path, MediaMetadataRetriever.METADATA_KEY_BITRATE, String.valueOf(track.bitrate));
            if (track.genre != null) ShadowMediaMetadataRetriever.addMetadata(track.path, MediaMetadataRetriever.METADATA_KEY_GENRE, track.genre);
            if (track.year != null) ShadowMediaMetadataRetriever.addMetadata(track.path, MediaMetadataRetriever.METADATA_KEY_YEAR, track.year);
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Selection and sort order are not read: the app passes none, and rows come in _id order. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = mMatcher.match(uri);
        if (match != MEDIA && match != GENRES && match != MEMBERS) return null;

        List<Track> tracks = mFolder == null ? new ArrayList<Track>() : scan(mFolder);
        // Album and genre ids in order of first appearance, from 1
        Map<String, Long> albums = new LinkedHashMap<>();
        Map<String, Long> genres = new LinkedHashMap<>();
        for (Track track : tracks) {
            if (!albums.containsKey(track.album)) albums.put(track.album, (long) albums.size() + 1);
            if (track.genre != null && !genres.containsKey(track.genre)) genres.put(track.genre, (long) genres.size() + 1);
        }

        MatrixCursor cursor;
        if (match == GENRES) {
            cursor = new MatrixCursor(projection == null ? GENRE_COLUMNS : projection);
            for (Map.Entry<String, Long> genre : genres.entrySet()) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put(MediaStore.Audio.Genres._ID, genre.getValue());
                row.put(MediaStore.Audio.Genres.NAME, genre.getKey());
                addRow(cursor, row);
            }
            return cursor;
        }

        long genreId = match == MEMBERS ? Long.parseLong(uri.getPathSegments().get(3)) : 0;
        cursor = new MatrixCursor(projection == null ? MEDIA_COLUMNS : projection);
        for (int i = 0; i < tracks.size(); i++) {
            Track track = tracks.get(i);
            if (match == MEMBERS && (track.genre == null || genres.get(track.genre) != genreId)) continue;
            File file = new File(track.path);
            Map<String, Object> row = new LinkedHashMap<>();
            row.put(MediaStore.Audio.Media._ID, (long) i + 1);
            row.put(MediaStore.Audio.Media.ALBUM_ID, albums.get(track.album));
            row.put(MediaStore.Audio.Media.DURATION, track.duration);
            row.put(MediaStore.Audio.Media.DATE_MODIFIED, file.lastModified() / 1000);
            row.put(MediaStore.Audio.Media.DATA, track.path);
            row.put(MediaStore.Audio.Media.TITLE, track.title);
            row.put(MediaStore.Audio.Media.ARTIST, track.artist);
            row.put(MediaStore.Audio.Media.ALBUM, track.album);
            row.put(MediaStore.Audio.Media.DISPLAY_NAME, file.getName());
            addRow(cursor, row);
        }
        return cursor;
    }

    /** WAV files hold no album art: the app shows its default covers. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        throw new FileNotFoundException("No album art in WAV files: " + uri);
    }

    @Override
    public String getType(Uri uri) {
        switch (mMatcher.match(uri)) {
            case MEDIA:
            case MEMBERS:
                return MediaStore.Audio.Media.CONTENT_TYPE;
            case GENRES:
                return MediaStore.Audio.Genres.CONTENT_TYPE;
            case ALBUMART:
                return "image/jpeg";
            default:
                return null;
        }
    }

    /** The app does not write to the media database. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("MediaStoreStub is read-only: " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("MediaStoreStub is read-only: " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("MediaStoreStub is read-only: " + uri);
    }

    /** Adds the row's values in the cursor's column order. */
    private static void addRow(MatrixCursor cursor, Map<String, Object> row) {
        String[] columns = cursor.getColumnNames();
        Object[] values = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            values[i] = row.get(columns[i]);
        }
        cursor.addRow(values);
    }

    private static void collect(File folder, List<File> files) {
        File[] children = folder.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (child.isDirectory()) collect(child, files);
            else files.add(child);
        }
    }

    /** Reads the fmt, data and LIST/INFO chunks of a RIFF WAVE file; null if it is not one. */
    private static Track read(File file) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] header = new byte[12];
            if (in.length() < 12) return null;
            in.readFully(header);
            if (!ascii(header, 0).equals("RIFF") || !ascii(header, 8).equals("WAVE")) return null;

            long byteRate = 0, dataSize = -1;
            Map<String, String> tags = new LinkedHashMap<>();
            byte[] chunk = new byte[8];
            while (in.getFilePointer() + 8 <= in.length()) {
                in.readFully(chunk);
                String id = ascii(chunk, 0);
                long size = le32(chunk, 4);
                long next = in.getFilePointer() + size + (size % 2);
                if (id.equals("fmt ") && size >= 16) {
                    byte[] fmt = new byte[16];
                    in.readFully(fmt);
                    byteRate = le32(fmt, 8);
                } else if (id.equals("data")) {
                    dataSize = size;
                } else if (id.equals("LIST") && size >= 4) {
                    byte[] list = new byte[(int) size];
                    in.readFully(list);
                    if (ascii(list, 0).equals("INFO")) {
                        for (int p = 4; p + 8 <= list.length; ) {
                            String tag = ascii(list, p);
                            int length = (int) le32(list, p + 4);
                            int end = Math.min(p + 8 + length, list.length);
                            // Values end with NULs
                            int text = end;
                            while (text > p + 8 && list[text - 1] == 0) text--;
                            String value = new String(Arrays.copyOfRange(list, p + 8, text), StandardCharsets.UTF_8).trim();
                            if (!value.isEmpty()) tags.put(tag, value);
                            p = end + (length % 2);
                        }
                    }
                }
                in.seek(next);
            }
            if (byteRate <= 0 || dataSize < 0) return null;

            String name = file.getName();
            int dot = name.lastIndexOf('.');
            String title = tags.containsKey("INAM") ? tags.get("INAM") : (dot > 0 ? name.substring(0, dot) : name);
            String artist = tags.containsKey("IART") ? tags.get("IART") : "<unknown>";
            String album = tags.containsKey("IPRD") ? tags.get("IPRD") : file.getAbsoluteFile().getParentFile().getName();
            return new Track(file.getAbsolutePath(), dataSize * 1000 / byteRate, byteRate * 8,
                    title, artist, album, tags.get("IGNR"), tags.get("ICRD"));
        }
    }

    private static String ascii(byte[] bytes, int offset) {
        return new String(bytes, offset, 4, StandardCharsets.US_ASCII);
    }

    private static long le32(byte[] bytes, int offset) {
        return (bytes[offset] & 0xffL) | (bytes[offset + 1] & 0xffL) << 8
                | (bytes[offset + 2] & 0xffL) << 16 | (bytes[offset + 3] & 0xffL) << 24;
    }
}
