package com.lorvatia.atkplayer.videomanagement;

import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Serializable so lists of items can be passed as Intent extras.
 */
public class MovieItem implements Serializable {
    public final static int HWACC_FLAG_NONE = 0x00;
    public final static int HWACC_FLAG_NATIVE = 0x01;
    public final static int HWACC_FLAG_LAV = 0x02;

    String name;
    long size;
    double duration;
    String videoCodec;
    String audioCodec;
    String thumbURL;

    long mtime;
    int hwaccFlags;
    boolean needAdvancedCodec;

    boolean isFolder;

    /**
     * initialize a empty MovieItem
     */
    public MovieItem() {
        // Strings start empty rather than null, so thumbURL.isEmpty() in deleteMovie holds for
        // default items.
        name = "";
        size = 0;
        duration = 0.0;
        videoCodec = "";
        audioCodec = "";
        thumbURL = "";
        mtime = 0;
        hwaccFlags = HWACC_FLAG_NONE;
        needAdvancedCodec = false;
        isFolder = false;
    }

    /**
     * initializing a MovingItem.
     * @param name name of the MovieItem.
     * @param size size of the MovieItem.
     * @param duration duration of the MovieItem.
     * @param videoCodec videoCodecs of the MovieItem.
     * @param audioCodec audioCodec of the MovieItem.
     * @param thumbURL path of the thumb of the MovieItem.
     * @param mtime modified time of the MovieItem.
     * @param hwaccFlags hardware acceleration flags of MovieItem.
     * @param avcCodec flags of advanced codec of the MovieItem
     */
    public MovieItem(String name, long size, double duration, String videoCodec, String audioCodec, String thumbURL, long mtime, int hwaccFlags, boolean avcCodec) {
        this.name = name;
        this.size = size;
        this.duration = duration;
        this.videoCodec = videoCodec;
        this.audioCodec = audioCodec;
        this.thumbURL = thumbURL;
        this.mtime = mtime;
        this.hwaccFlags = hwaccFlags;
        this.needAdvancedCodec = avcCodec;
    }

    /**
     * Maps a signed byte to 0..255, e.g. -1 becomes 255.
     */
    private int byteToUnsignedInt(byte b) {
        int i = b;
        if( i < 0 )
            i = i + 256;
        return i;
    }
    /**
     * get the id string of the MovieItem
     * @return id string.
     */
    public String getId() {
        // Falls back to the plain name if MD5 or UTF-8 is unavailable.
        String id = getName();
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            try {
                byte[] db = m.digest(getName().getBytes("UTF-8"));
                // The 16 digest bytes become 32 lowercase hex digits plus ".png". The same name
                // always gives the same id.
                id = String.format("%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x.png",
                        byteToUnsignedInt(db[0]),  byteToUnsignedInt(db[1]),  byteToUnsignedInt(db[2]),  byteToUnsignedInt(db[3]),
                        byteToUnsignedInt(db[4]),  byteToUnsignedInt(db[5]),  byteToUnsignedInt(db[6]),  byteToUnsignedInt(db[7]),
                        byteToUnsignedInt(db[8]),  byteToUnsignedInt(db[9]),  byteToUnsignedInt(db[10]), byteToUnsignedInt(db[11]),
                        byteToUnsignedInt(db[12]), byteToUnsignedInt(db[13]), byteToUnsignedInt(db[14]), byteToUnsignedInt(db[15]));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * get the name of MovieItem.
     * @return name string of MovieItem.
     */
    public String getName() {
        return name;
    }

    /**
     * set the name of MovieItem.
     * @param name name string of MovieItem.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * get the file name (without path) of the Movie.
     * @return file name string of the MovieItem.
     */
    public String getFileName() {
        String n = "";
        // Folder names are returned as stored; file paths keep only the last segment, e.g.
        // "/sdcard/v/a.mp4" gives "a.mp4".
        if( isFolder )
            n = name;
        else {
            File f = new File(name);
            n = f.getName();
        }
        return n;
    }

    /**
     * get the file size of the MovieItem.
     * @return file size (long integer) of the MovieItem.
     */
    public long getSize() {
        return size;
    }

    /**
     * set the file size of the MovieItem.
     * @param size file size(long integer) of the MovieItem.
     */
    public void setSize(long size) {
        this.size = size;
    }

    /**
     * get the duration of the Movie
     * @return video duration (double) of the MovieItem.
     */
    public double getDuration() {
        return duration;
    }

    /**
     * set the video duration of the MovieItem.
     * @param duration video duration (double) of the MovieItem.
     */
    public void setDuration(double duration) {
        this.duration = duration;
    }

    /**
     * get the video codec string of the MovieItem.
     * @return video codec string of the MovieItem.
     */
    public String getVideoCodec() {
        return videoCodec;
    }

    /**
     * set the video codec string of the MovieItem.
     * @param videoCodec video codec string of the MovieItem.
     */
    public void setVideoCodec(String videoCodec) {
        this.videoCodec = videoCodec;
    }

    /**
     * get the audio codec string of the MovieItem.
     * @return audio codec string of the MovieItem.
     */
    public String getAudioCodec() {
        return audioCodec;
    }

    /**
     * set audio codec string of the MovieItem.
     * @param audioCodec audio codec string of the MovieItem.
     */
    public void setAudioCodec(String audioCodec) {
        this.audioCodec = audioCodec;
    }

    /**
     * get path of the thumb image.
     * @return path of the thumb image.
     */
    public String getThumbURL() {
        return thumbURL;
    }

    /**
     * set the path of the thumb image.
     * @param thumbURL path of the thumb image.
     */
    public void setThumbURL(String thumbURL) {
        this.thumbURL = thumbURL;
    }

    /**
     * get the modified time of the MovieItem
     * @return modified time (long integer) of the MovieItem.
     */
    public long getModifiedTime() {
        return mtime;
    }

    /**
     * set the modified time of the MovieItem.
     * @param time modified time (long integer) of the MovieItem.
     */
    public void setModifiedTime(long time) {
        mtime = time;
    }

    /**
     * get the accelerationFlags of the Movie
     * @return acceleration flags of the MovieItem.
     */
    public int accelerationFlags() {
        return hwaccFlags;
    }

    /**
     * set the acceleration flags of the MovieItem.
     * @param flags acceleration flags of the MovieItem.
     */
    public void setAccelerationFlags(int flags) {
        hwaccFlags = flags;
    }

    /**
     * get whether need advanced codec of the Movie
     * @return true if need advanced codec, else false.
     */
    public boolean getNeedAdvancedCodec() {
        return needAdvancedCodec;
    }

    /**
     * set the advanced codec flag of the MovieItem
     * @param advancedCodec true to need advanced codec, otherwise false.
     */
    public void setNeedAdvancedCodec(boolean advancedCodec) {
        this.needAdvancedCodec = advancedCodec;
    }

    /**
     * get human readable size text of the MovieItem.
     * @return String of readable human size.
     */
    public String getSizeInString() {
        long remain = size;
        String s;
        // Uses decimal units. Under 10^9 bytes shows MB: 734000000 gives "734.00 MB", and
        // 999999999 gives "1000.00 MB". 1500000000 gives "1.50 GB". Separators follow the default
        // locale.
        if( (remain / (1000*1000*1000)) == 0 ) {
            double mb_f = ((double)remain)/(1000.*1000.);
            s = String.format("%.2f MB", mb_f);
        }else{
            double gb_f = ((double)remain)/(1000.*1000.*1000.);
            s = String.format("%.2f GB", gb_f);
        }
        return s;
    }

    /**
     * get human readable text of the video duration.
     * @return String of readable video duration.
     */
    public String getVideoTime() {
        // Same layout as FFUtils.getTimeFromDouble: 3725.9 gives "01:02:05", 125 gives "02:05".
        long long_dur = (long)duration;
        long ss = long_dur % 60;
        long mm = (long_dur/=60) % 60;
        long hh = long_dur / 60;
        String r;
        if( hh > 0 ) {
            r = String.format("%02d:%02d:%02d", hh, mm, ss);
        }else{
            r = String.format("%02d:%02d", mm, ss);
        }
        return r;
    }

    /**
     * delete the movie file and related subtitle files.
     */
    public void deleteMovie() {
        // Removes the thumbnail first, then the movie, then matching subtitle files; delete
        // results are ignored.
        if( !thumbURL.isEmpty() ) {
            File f = new File(thumbURL);
            f.delete();
        }
        File file = new File(name);
        file.delete();

        // Getting the name still works after deletion because File holds only the path.
        String movieName = file.getName();
        int dot = movieName.lastIndexOf('.');
        final String nameNoExt_final;
        // Without a dot the whole name serves as the base.
        if(dot > -1)
            nameNoExt_final = movieName.substring(0, dot);
        else
            nameNoExt_final = movieName;

        final String[] subTypes = {"ass", "ssa", "srt", "sub", "txt", "smi"};
        File dir = new File(file.getParent());
        File[] subfiles = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File parentDir, String fileName) {
                // The base name must be followed by a dot, so for "film.mp4" it removes
                // "film.srt" and "film.en.ASS", but not "film2.srt".
                if( fileName.startsWith(nameNoExt_final + ".")) {
                    boolean found = false;
                    int dot = fileName.lastIndexOf('.');
                    String ext = fileName.substring(dot+1);
                    for( int i = 0; i < subTypes.length; i++ ) {
                        if( ext.equalsIgnoreCase(subTypes[i]) ) {
                            found = true;
                            break;
                        }
                    }
                    return found;
                }
                return false;
            }
        });
        // listFiles returns null when the directory cannot be listed.
        if( subfiles != null ) {
            for ( int i = 0; i < subfiles.length; i++ ) {
                subfiles[i].delete();
            }
        }
    }
}
