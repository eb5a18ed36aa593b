package standins;

import com.lorvatia.atkplayer.videomanagement.MovieItem;
import com.lorvatia.atkplayer.videomanagement.MovieManagement;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Properties;

import javax.imageio.ImageIO;

/**
 * Stand-in for MovieManagement's natives in the native FFmpeg library: reads the stand-in media
 * files that ShadowFFPlayer describes, and writes one solid-colour PNG as a video's thumbnail.
 * MovieManagement's static block still runs, as it sets the notification names: Robolectric makes
 * its System.loadLibrary call a no-op.
 */
@Implements(MovieManagement.class)
public class ShadowMovieManagement {
    private static String thumbnailDirectory;

    @Implementation
    protected static void setThumbnailPath(String directory) {
        thumbnailDirectory = directory;
    }

    /** {path, size in bytes, duration in whole seconds, "WIDTHxHEIGHT"}, or null. */
    @Implementation
    protected static String[] parseVideoInfo(String videoPath) {
        Properties p = ShadowFFPlayer.readMedia(videoPath);
        if (p == null)
            return null;
        return new String[] { videoPath, String.valueOf(new File(videoPath).length()),
                String.valueOf(ShadowFFPlayer.intOf(p, "duration")),
                ShadowFFPlayer.intOf(p, "width") + "x" + ShadowFFPlayer.intOf(p, "height") };
    }

    /** Writes the thumbnail under the name MovieItem.getId() gives for the path: 0, or -1. */
    @Implementation
    protected static int createThumbnailDetectLongDelaySeek(String path) {
        if (ShadowFFPlayer.readMedia(path) == null)
            return -1;
        MovieItem mi = new MovieItem();
        mi.setName(path);
        BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++)
            for (int y = 0; y < image.getHeight(); y++)
                image.setRGB(x, y, 0x3366aa);
        try {
            return ImageIO.write(image, "png", new File(thumbnailDirectory, mi.getId())) ? 0 : -1;
        } catch (Exception e) {
            return -1;
        }
    }
}
