/*
 * Singleton that catalogs the device's videos by folder and makes thumbnails for them. loadMedia
 * queries the MediaStore for external videos, groups them by parent folder path in allVideos and
 * folderList, and sorts each folder by file name. It then starts a one-shot Timer task that scans
 * each of those folders on disk for m2ts, dat, vob and rmvb files the store did not list, parses
 * them through native code, and posts progress through the ObservingService.
 * generateThumbnailForMedia walks the same lists and names each thumbnail after the MD5 of its
 * video path. The first getMovieManagement call must pass a directory and context; until then the
 * no-argument variant returns null.
 */
package com.lorvatia.atkplayer.videomanagement;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class MovieManagement {
	/**
	 * Notification names posted through the ObservingService, each equal to its field name. The
	 * thumbnail-created and video-info ones carry a video path, finished-parsing carries "ok", and
	 * finished-thumbnail carries null.
	 */
	public static String MMNewThumbnailCreatedNotification = "MMNewThumbnailCreatedNotification";
	public static String MMDidFinishThumbnailNotification = "MMDidFinishThumbnailNotification";
    public static String MMVideoInfoAvailableNotification = "MMVideoInfoAvailableNotification";
    public static String MMDidFinishParsingVideosNotification = "MMDidFinishParsingVideosNotification";
    
	/**
	 * Set only by the first call of getMovieManagement that takes arguments; later arguments are
	 * ignored.
	 */
	private static MovieManagement mMovieManagement = null;
	String directory;
	Context ctx;
	String thumbnailDirectory = "";
	ArrayList<MovieItem> movieList = new ArrayList<MovieItem>();
	/**
	 * Keys are absolute folder paths. folderList holds the same keys in the order loadMedia first
	 * met them, and the loops below walk folderList to reach these lists.
	 */
	Hashtable<String, ArrayList<MovieItem> > allVideos = new Hashtable<String, ArrayList<MovieItem> >();
	ArrayList<String> folderList = new ArrayList<String>();
    private ObservingService oservice;
	
	/**
	 * The thumbnail folder is "<directory>/thumbnails". Native code is told the path first, then
	 * mkdirs creates it together with any missing parents.
	 */
	private MovieManagement(String directory, Context ctx){
		this.directory = directory;
		this.ctx = ctx;
        oservice = ObservingService.getObservingService();
		thumbnailDirectory = String.format("%s/%s", directory, "thumbnails");
		setThumbnailPath(thumbnailDirectory);
		File newdir = new File(thumbnailDirectory);
		newdir.mkdirs();
	}
	
	public static MovieManagement getMovieManagement(String directory, Context ctx) {
		if(mMovieManagement == null){
			mMovieManagement = new MovieManagement(directory, ctx);
		}
		return mMovieManagement;
	};
	
	public static MovieManagement getMovieManagement() {
		return mMovieManagement;
	};
	
	/**
	 * The native result is read by position: index 1 is the file size, 2 the duration and 3 a size
	 * string, and index 0 is not used here. Fewer than four entries gives null, and a non-numeric
	 * size or duration makes valueOf throw NumberFormatException to the caller.
	 */
	private MovieItem parseMovie(String path) {
		String[] s = parseVideoInfo(path);
		MovieItem item;
		if(s != null && s.length >= 4) {
			String filesizeStr = s[1];
			String durationStr = s[2];
			String sizeStr = s[3];
			String thumbURL = getThumbnailPathFromVideoPath(path);
            item = new MovieItem(path, Long.valueOf(filesizeStr), Integer.valueOf(durationStr), sizeStr, "", thumbURL, 0, MovieItem.HWACC_FLAG_NONE, false);
		} else {
			item = null;
		}
        
        return item;
	}

    /**
     * Returns items for matching files in the folder whose absolute path equals no item's
     * getName() in parsedItems. The check is a linear scan per file.
     */
    private ArrayList<MovieItem> getNotParsedMovieIn(String folderPath, ArrayList<MovieItem> parsedItems){
        ArrayList<MovieItem> resultItems = new ArrayList<MovieItem>();
        File f = new File(folderPath);
        // Collect the visible video files that the media store may not know about
        File[] list = f.listFiles(new FileFilter() {
            
            @Override
            public boolean accept(File file) {
                // Names starting with a dot are skipped. The extension is the text after the last
                // dot, but only when that dot is not the first character: "clip.M2TS" gives
                // "M2TS", which passes because case is ignored, while "movie" has no extension and
                // fails.
                if(file.isFile()){
                    String fileName = file.getName();
                    if(fileName.startsWith(".")) return false;
                    String ext = "";
                    int idx = fileName.lastIndexOf('.');
                    if(idx > 0){
                        ext = fileName.substring(idx + 1);
                    }
                    if(ext.equalsIgnoreCase("m2ts") ||
                       ext.equalsIgnoreCase("dat") ||
                       ext.equalsIgnoreCase("vob") ||
                       ext.equalsIgnoreCase("rmvb")){
                        return true;
                    }
                }
                return false;
            }
        });
        // listFiles returns null when the path is not a readable directory, so such folders add
        // nothing.
        if(list == null || list.length == 0) return resultItems;
        for (int i = 0; i < list.length; i++) {
            File fileItem = list[i];
            String filePath = fileItem.getAbsolutePath();
            boolean isParsed = false;
            //Check if this file is parsed.
            if(parsedItems != null){
                for (MovieItem mi : parsedItems) {
                    if(filePath.equals(mi.getName())){
                        isParsed = true;
                        break;
                    }
                }
            }
            //Parse info
            if(isParsed == false){
                long begin_time = System.currentTimeMillis();
                MovieItem mItem = parseMovie(filePath);
                if(mItem != null){
                    resultItems.add(mItem);
                }
                long end_time = System.currentTimeMillis();
                // Posted for every attempted file, including those whose parse gave null and added
                // no item.
                oservice.postNotification(MovieManagement.MMVideoInfoAvailableNotification, filePath);
                Log.i("Parse video", "Time to parse = " + (end_time - begin_time));
            }
        }
        return resultItems;
    }

    public synchronized void loadMedia() {
        // querying mediastore
        String[] projection = new String[] {
                BaseColumns._ID,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DATA };
        // Both indexes are emptied before the query so that a reload does not keep folders or
        // duplicate items from an earlier load.
        folderList.removeAll(folderList);
        Enumeration<String> e = allVideos.keys();
        while (e.hasMoreElements()) {
            allVideos.remove(e.nextElement());
        }
        ContentResolver cr = ctx.getApplicationContext().getContentResolver();
        Cursor c = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            projection, null, null,
                            MediaStore.Video.Media.DISPLAY_NAME + " ASC");

        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    // read every entry in the mediastore and lookup its
                    // duration, file size and path
                    long duration = (c.getLong(
                    c.getColumnIndex(MediaStore.Video.Media.DURATION))/1000);
                    long size = (c.getLong(
                    c.getColumnIndex(MediaStore.Video.Media.SIZE)));
                    String path = (c.getString(
                    c.getColumnIndex(MediaStore.Video.Media.DATA)));
                    
                    File parentFolder = new File(path).getParentFile();
                    String folderPath = parentFolder.getAbsolutePath();
                    if (!folderList.contains(folderPath) ) {
                        folderList.add(folderPath);
                        
                    }
                    // Lists are keyed by the folder's full path, so folders of the same name stay
                    // apart; the later loops look them up the same way.
                    ArrayList<MovieItem> videosInFolder = allVideos.get(folderPath);
                    if (videosInFolder == null) {
                        
                        videosInFolder = new ArrayList<MovieItem>();
                        allVideos.put(folderPath, videosInFolder);
                    }
                    String thumbURL = getThumbnailPathFromVideoPath(path);
                    MovieItem mi = new MovieItem(path, size, duration, "", "", thumbURL, 0, MovieItem.HWACC_FLAG_NONE, false);
                    videosInFolder.add(mi);
                } while (c.moveToNext());
            }
            c.close();
        }
        
        //Loop through all Folder in folderList,
        for (String folder : folderList) {
            //1. Get list of MovieItem in this folder.
            ArrayList<MovieItem> parsedItems = allVideos.get(folder);
            // Case-insensitive order by file name, so "alpha.mp4", "Beta.mp4" and "gamma.mp4" sort
            // in that order whatever their capitals.
            Collections.sort(parsedItems, new Comparator<MovieItem>() {
                @Override
                public int compare(MovieItem arg0, MovieItem arg1) {
                    return arg0.getFileName().compareToIgnoreCase(arg1.getFileName());
                }
            });
        }
        // Delay 0 runs the scan at once on the Timer's own thread. Because parseAllUnParsedMovie
        // is synchronized, it waits until loadMedia returns and releases the lock; cancel then
        // ends the Timer thread after its single run.
        final Timer tm = new Timer();
        tm.schedule(new TimerTask() {
            @Override
            public void run() {
                parseAllUnParsedMovie();
                oservice.postNotification(MMDidFinishParsingVideosNotification, "ok");
                tm.cancel();
            }
        }, 0);
        
    }
    
    /**
     * Every folder in folderList has a list in allVideos, since loadMedia adds both together, so
     * parsedItems is not null here. Added items are merged in and the folder is re-sorted by the
     * same case-insensitive file-name order.
     */
    public synchronized void parseAllUnParsedMovie(){
        //Loop through all Folder in folderList,
        for (String folder : folderList) {
            //1. Get list of MovieItem in this folder.
            ArrayList<MovieItem> parsedItems = allVideos.get(folder);
            ArrayList<MovieItem> additionItems = getNotParsedMovieIn(folder, parsedItems);
            if((additionItems != null) && (additionItems.size()>0)){
                parsedItems.addAll(additionItems);
            }
            //2. Sort parsedItems.
            Collections.sort(parsedItems, new Comparator<MovieItem>() {
                @Override
                public int compare(MovieItem arg0, MovieItem arg1) {
                    return arg0.getFileName().compareToIgnoreCase(arg1.getFileName());
                }
            });
        }
    }

    public ArrayList<MovieItem> getMovieList() {
        return movieList;
    }
    
    /**
     * The folder set and lists are copies taken under the lock, so a running scan or reload
     * does not change them while the caller reads them.
     */
    public synchronized Set<String> getAllVideoFolders(){
        
        return new HashSet<String>(allVideos.keySet());
        
    }
    
    /**
     * folderName must be the full folder path used as a key; an unknown folder gives null. The
     * copy holds the same MovieItem objects, so setThumbURL calls made later show through it.
     */
    public synchronized ArrayList<MovieItem> getFolderContent(String folderName) {
        ArrayList<MovieItem> folderContent = allVideos.get(folderName);
        return folderContent == null ? null : new ArrayList<MovieItem>(folderContent);
    }
	
	/**
	 * True from the start to the end of generateThumbnailForMedia, written under the lock.
	 */
	private boolean thumbnailProcessing = false;
    
	public boolean isThumbnailProcessing(){
		return thumbnailProcessing;
	}
	
	/**
	 * Each folder list is copied under the lock, and the slow native thumbnail calls run outside
	 * it, so loadMedia and the getters are not held up. A negative result from the native call
	 * means no thumbnail, and that item keeps its old URL and gets no notification.
	 */
	public void generateThumbnailForMedia() {
		synchronized (this) {
			thumbnailProcessing = true;
		}
		Enumeration<ArrayList<MovieItem> > e = allVideos.elements();
		while (e.hasMoreElements()) {
			ArrayList<MovieItem> listItem;
			synchronized (this) {
				listItem = new ArrayList<MovieItem>(e.nextElement());
			}
			for (int i = 0; i < listItem.size(); i ++) {
				MovieItem mi = listItem.get(i);
				int r = createThumbnailDetectLongDelaySeek(mi.getName());
				if(r >= 0) {
					mi.setThumbURL(getThumbnailPathFromVideoPath(mi.getName()));
					String s = mi.getName();
					oservice.postNotification(MMNewThumbnailCreatedNotification, s);
				}
			}
		}
		synchronized (this) {
			thumbnailProcessing = false;
		}
		oservice.postNotification(MMDidFinishThumbnailNotification, null);
	}
	
	/**
	 * The file name is the 32 lowercase hex digits of the MD5 of the path's UTF-8 bytes plus
	 * ".png". The same path always gives the same name, which is why loadMedia can set thumbnail
	 * URLs before any image exists. If either exception is caught, the result stays "".
	 */
	private String getThumbnailPathFromVideoPath(String videoPath) {
		String thumbnailPath = "";
		
        try {
			MessageDigest m  = MessageDigest.getInstance("MD5");
			try {
				byte[] db = m.digest(videoPath.getBytes("UTF-8"));
				String s = String.format("%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x.png",
										byteToUnsignedInt(db[0]),  byteToUnsignedInt(db[1]),  byteToUnsignedInt(db[2]),  byteToUnsignedInt(db[3]),
										byteToUnsignedInt(db[4]),  byteToUnsignedInt(db[5]),  byteToUnsignedInt(db[6]),  byteToUnsignedInt(db[7]),
										byteToUnsignedInt(db[8]),  byteToUnsignedInt(db[9]),  byteToUnsignedInt(db[10]), byteToUnsignedInt(db[11]),
										byteToUnsignedInt(db[12]), byteToUnsignedInt(db[13]), byteToUnsignedInt(db[14]), byteToUnsignedInt(db[15]));
		
				thumbnailPath = String.format("%s/%s", thumbnailDirectory, s);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return thumbnailPath;
	}
	
	/**
	 * Masking removes sign extension: the byte -1 becomes 255 and prints as "ff", while the
	 * unmasked int would print as "ffffffff".
	 */
	private int byteToUnsignedInt(byte b) {
	    return b & 0xff;
	}
		
	/* Native JNI */

	static {
		// Runs once when the class is loaded, before any native method below can be called. If the
		// library cannot be found, System.loadLibrary throws UnsatisfiedLinkError.
		System.loadLibrary("ffplayer");
	}

	/**
	 * Returns a status code, where zero or more is taken as success by generateThumbnailForMedia.
	 */
	public static native int		createThumbnailDetectLongDelaySeek(String path);
	public static native void		setThumbnailPath(String thumbnailDirectory);
	public static native String[]	parseVideoInfo(String videoPath);
}
