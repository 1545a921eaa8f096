/*
 * Stores playlists as XML files in the app's private file storage and rebuilds them as Playlist
 * objects. save turns each Music into a music element with eight child elements under one root
 * element, writes the file named after the playlist, and then asks Manager to refresh. load reads
 * such a file back, parses it as a DOM, rebuilds each track and sums their durations, while delete
 * removes the file and refreshes. The tag-name constants are shared by save and load, so renaming
 * one changes the file format and leaves existing files unreadable.
 */
package pm.minima.android.manager;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

import pm.minima.android.application.ServiceMusic;

public class Playlists {

    /**
     * Log tag used by every message in this class.
     */
    private static String TAG = "MINIMA";

    /**
     * Element names written by save and searched for by load; each music element holds one child
     * per constant below.
     */
    private static String ITEM = "music";
    private static String MUSIC_ID = "id";
    private static String MUSIC_COVER = "cover";
    private static String MUSIC_DURATION = "duration";
    private static String MUSIC_DATE = "date";
    private static String MUSIC_FILE = "file";
    private static String MUSIC_TITLE = "title";
    private static String MUSIC_ARTIST = "artist";
    private static String MUSIC_ALBUM = "album";

    /**
     * The playlist ID only names the root element; load ignores that name and builds the ID from
     * its own index argument. A failure while building the XML is rethrown as a RuntimeException,
     * while a failure writing the file is only logged.
     */
    public static void save(Context context, String playlistName, int playlistID, ServiceMusic service, List<Music> musics) {

        Log.i(TAG, "Save playlist " + playlistName + ".");

        String PLAYLIST = "playlist";
        XmlSerializer serializerPlaylists = Xml.newSerializer();
        StringWriter writerPlaylists = new StringWriter();
        String playlistsContent;

        try {
            serializerPlaylists.setOutput(writerPlaylists);
            // Writes the XML declaration with encoding UTF-8 and standalone set to yes.
            serializerPlaylists.startDocument("UTF-8", true);
            // The root element name joins the word and the ID, so ID 4 gives a root element named
            // playlist4.
            serializerPlaylists.startTag("", PLAYLIST + Integer.toString(playlistID));
            for (Music music : musics) {
                serializerPlaylists.startTag("", ITEM);

                serializerPlaylists.startTag("", MUSIC_ID);
                serializerPlaylists.text(Long.toString(music.getID()));
                serializerPlaylists.endTag("", MUSIC_ID);

                serializerPlaylists.startTag("", MUSIC_COVER);
                serializerPlaylists.text(Long.toString(music.getCover()));
                serializerPlaylists.endTag("", MUSIC_COVER);

                serializerPlaylists.startTag("", MUSIC_DURATION);
                serializerPlaylists.text(Long.toString(music.getDuration()));
                serializerPlaylists.endTag("", MUSIC_DURATION);

                serializerPlaylists.startTag("", MUSIC_DATE);
                serializerPlaylists.text(Long.toString(music.getDate()));
                serializerPlaylists.endTag("", MUSIC_DATE);

                serializerPlaylists.startTag("", MUSIC_FILE);
                serializerPlaylists.text(music.getFile());
                serializerPlaylists.endTag("", MUSIC_FILE);

                serializerPlaylists.startTag("", MUSIC_TITLE);
                serializerPlaylists.text(music.getTitle());
                serializerPlaylists.endTag("", MUSIC_TITLE);

                serializerPlaylists.startTag("", MUSIC_ARTIST);
                serializerPlaylists.text(music.getArtist());
                serializerPlaylists.endTag("", MUSIC_ARTIST);

                serializerPlaylists.startTag("", MUSIC_ALBUM);
                serializerPlaylists.text(music.getAlbum());
                serializerPlaylists.endTag("", MUSIC_ALBUM);

                serializerPlaylists.endTag("", ITEM);
            }
            serializerPlaylists.endTag("", PLAYLIST + Integer.toString(playlistID));
            serializerPlaylists.endDocument();
            playlistsContent = writerPlaylists.toString();
        } catch (Exception e) {
            Log.e(TAG, "Cannot parse the current playlist.");
            throw new RuntimeException(e);
        }

        // After a successful serialization the string holds at least the declaration and the root
        // element, so an empty music list still passes this check and writes a file that load
        // later returns null for.
        if ((playlistsContent != null) && !(playlistsContent.isEmpty())) {
            try {
                // MODE_PRIVATE replaces any existing file of the same name, and the ".xml" suffix
                // added here is the one load cuts off again.
                try (FileOutputStream fOs = context.openFileOutput(playlistName + ".xml", Context.MODE_PRIVATE)) {
                    fOs.write(playlistsContent.getBytes());
                }
                Log.i(TAG, "The playlist " + playlistName + " has been successfully created.");
                // Reached only when the write did not throw, so a failed write skips the refresh.
                new Manager().updatePlaylists(context, service);
            } catch (Exception e) {
                Log.e(TAG, "An error while creating playlist file has occurred.");
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "The current playlist is empty, creation failed.");
        }
    }

    /**
     * Returns null when the file is missing, unreadable, not parseable or holds no music element.
     * The file name must end in ".xml", which is cut off to form the playlist name: "rock.xml"
     * gives "rock". Index 3 gives ID 63, and index 12 gives ID 612.
     */
    public static Playlist load(Context context, String filename, int playlistIndex) {

        Log.i(TAG, "Load playlist " + filename);

        Playlist playlist;

        String content = getFileContent(context, filename);
        if (content == null)
            playlist = null;
        else {
            Document doc = getDomElement(content);
            if (doc == null)
                playlist = null;
            else {
                // getElementsByTagName searches all descendants, which is why the root element's
                // name does not matter when reading.
                NodeList nlMusics = doc.getElementsByTagName(ITEM);
                // The empty check also guards the constructor call below, which takes the cover of
                // the first track and needs at least one element.
                if (nlMusics == null || nlMusics.getLength() == 0)
                    playlist = null;
                else {
                    List<Music> musics = new ArrayList<>(nlMusics.getLength());
                    long duration = 0;
                    for (int i = 0; i < nlMusics.getLength(); i++) {
                        Element e = (Element) nlMusics.item(i);

                        // A missing or non-numeric child makes getLong throw NumberFormatException
                        // out of load, since only file and XML errors are turned into null.
                        duration += getLong(e, MUSIC_DURATION);

                        // Text fields come back null when their element is missing or empty.
                        musics.add(new Music(
                                getLong(e, MUSIC_ID),
                                getLong(e, MUSIC_COVER),
                                getLong(e, MUSIC_DURATION),
                                getLong(e, MUSIC_DATE),
                                getString(e, MUSIC_FILE),
                                getString(e, MUSIC_TITLE),
                                getString(e, MUSIC_ARTIST),
                                getString(e, MUSIC_ALBUM)
                        ));
                    }

                    // The playlist ID is the index prefixed with 6
                    playlist = new Playlist(filename.substring(0, filename.length() - 4), Integer.valueOf(String.valueOf(6) + String.valueOf(playlistIndex)), musics.get(0).getCover(), duration, musics);
                }
            }
        }

        return playlist;
    }

    /**
     * The refresh runs whether or not the file was removed; File.delete returns false for a file
     * that does not exist.
     */
    public static void delete(Context context, String playlistName, ServiceMusic service) {
        Log.i(TAG, "Delete playlist " + playlistName);
        // getFilesDir is the directory openFileOutput writes into, so this path matches the file
        // created by save.
        File dirFiles = context.getFilesDir();
        File file = new File(dirFiles, playlistName + ".xml");
        boolean deleted = file.delete();
        if (deleted) {
            Log.i(TAG, "Playlist deleted.");
        } else {
            Log.e(TAG, "Unable to delete playlist.");
        }
        new Manager().updatePlaylists(context, service);
    }

    /**
     * Returns null when the file is missing or unreadable; an empty file gives an empty string,
     * which then fails to parse.
     */
    private static String getFileContent(Context context, String filename) {
        String fileContent = null;
        StringBuilder text = new StringBuilder();
        try (FileInputStream fis = context.openFileInput(filename);
             BufferedReader br = new BufferedReader(new InputStreamReader(fis))) {
            String line;
            // readLine drops line terminators and the lines are joined with nothing between them,
            // so a text value that spans two lines loses its line break.
            while ((line = br.readLine()) != null) {
                text.append(line);
            }
            fileContent = text.toString();
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Unable to find the playlist " + filename);
        } catch (IOException e) {
            Log.e(TAG, "Unable to read the playlist " + filename);
        }
        return fileContent;
    }

    private static Document getDomElement(String xml) {
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Refuse DOCTYPE declarations so no external entities get resolved
        try {
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // Parsing still goes ahead when the feature cannot be set.
            Log.w(TAG, "DOCTYPE declarations cannot be disabled.");
        }
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xml));
            // Any parse error returns null, which load turns into a null playlist.
            doc = db.parse(is);
        } catch (ParserConfigurationException | SAXException | IOException e) {
            Log.e(TAG, "Unable to parse the playlist.");
            return null;
        }
        return doc;
    }

    /**
     * Returns null when the element is missing or has no text child.
     */
    private static String getString(Element elem, String key) {
        return getElementValue(elem.getElementsByTagName(key).item(0));
    }

    /**
     * Long.parseLong throws NumberFormatException for a null or non-numeric value; the boxed
     * result is unboxed where load uses it.
     */
    private static Long getLong(Element elem, String key) {
        return Long.parseLong(getElementValue(elem.getElementsByTagName(key).item(0)));
    }

    /**
     * Returns the first child of type TEXT_NODE only, so text held in a CDATA section is not
     * found. An empty element has no children, so a title saved as an empty string reads back as
     * null.
     */
    private static String getElementValue(Node elem) {
        Node child;
        if (elem != null) {
            if (elem.hasChildNodes()) {
                for (child = elem.getFirstChild(); child != null; child = child.getNextSibling()) {
                    if (child.getNodeType() == Node.TEXT_NODE) {
                        return child.getNodeValue();
                    }
                }
            }
        }
        return null;
    }
}
