// Stand-in for the device's media player behind android.media.MediaPlayer, on top of Robolectric's ShadowMediaPlayer
// (which keeps the player's states, its clock and callbacks): a source is read as a device's player reads it, a file
// by its path (or file: URI), an http(s) address fetched from its server with the headers given, and what it holds is
// opened with the device's extractor (the WAV extractor stand-in), so the player knows how long the media lasts and
// plays that long. A file that isn't there is refused at once (FileNotFoundException), as on a device; an address that
// can't be fetched, or media that can't be read, ends the preparation with an error (MEDIA_ERROR_UNKNOWN,
// MEDIA_ERROR_IO). Media that a test has described to Robolectric itself (addMediaInfo, setMediaInfoProvider) play as
// described.
package shadows;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@Implements(MediaPlayer.class)
public class ShadowDeviceMediaPlayer extends ShadowMediaPlayer {
    /** The sources this player described itself, from what it read (so read again when opened again). */
    private static final Set<DataSource> read = Collections.synchronizedSet(new HashSet<DataSource>());
    private boolean unreadable;

    @Override
    @Implementation
    protected void setDataSource(String path) throws IOException {
        open(path, null);
        super.setDataSource(path);
    }

    @Override
    @Implementation
    protected void setDataSource(Context context, Uri uri, Map<String, String> headers, List<HttpCookie> cookies) throws IOException {
        open(uri.toString(), headers);
        super.setDataSource(context, uri, headers, cookies);
    }

    /** Reads the source, unless a test described it, and describes it to Robolectric: its length, or none. */
    private void open(String address, Map<String, String> headers) throws IOException {
        DataSource source = DataSource.toDataSource(address);
        unreadable = false;
        if (!read.contains(source) && getMediaInfo(source) != null) return;
        File media = null;
        boolean fetched = address.startsWith("http://") || address.startsWith("https://");
        try {
            if (fetched) {
                media = fetch(address, headers);
            } else {
                media = new File(address.startsWith("file:") ? Uri.parse(address).getPath() : address);
                if (!media.isFile()) throw new FileNotFoundException(address);
            }
            int millis = media == null ? -1 : length(media);
            unreadable = millis < 0;
            addMediaInfo(source, new MediaInfo(Math.max(millis, 0), unreadable ? -1 : 0));
            read.add(source);
        } finally {
            if (fetched && media != null) media.delete();
        }
    }

    /** The body the server answers at the address, in a file of its own; null when it answers none. */
    private static File fetch(String address, Map<String, String> headers) {
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(address).openConnection();
            if (headers != null) for (Map.Entry<String, String> h : headers.entrySet()) http.setRequestProperty(h.getKey(), h.getValue());
            if (http.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            File file = File.createTempFile("media", null);
            try (InputStream in = http.getInputStream()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return file;
        } catch (IOException e) {
            return null;
        }
    }

    /** How long the media's track lasts, in ms, or -1 when the device can't read it. */
    private static int length(File media) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(media.getPath());
            return (int) (extractor.getTrackFormat(0).getLong(MediaFormat.KEY_DURATION) / 1000);
        } catch (IOException | RuntimeException e) {
            return -1;
        } finally {
            extractor.release();
        }
    }

    @Override
    @Implementation
    protected void prepareAsync() {
        super.prepareAsync();
        if (unreadable) {
            postEvent(new MediaEvent() {
                @Override
                public void run(MediaPlayer player, ShadowMediaPlayer shadow) {
                    shadow.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
                }
            });
        }
    }

    @Resetter
    public static void reset() {
        read.clear();
        ShadowMediaPlayer.resetStaticState();
    }
}
