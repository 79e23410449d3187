package com.mivorio.dev230101.app308857;

/**
 * A live stream's status as a SHOUTcast server reports it on its /7.html page.
 */
public class ShoutcastInfo {

    /**
     * All counts are 0 and the title is empty.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int currentListeners;
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /** The shared instance that stands for "no status"; compare with it by identity. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses the SHOUTcast v1 status page, whose body is one line
     * "CURRENTLISTENERS,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE" (the song title may hold commas).
     * Returns null if the page does not hold such a line.
     */
    static ShoutcastInfo parse(String page) {
        // Tags are stripped first, and the limit of 7 keeps commas inside the title. Example:
        // "<body>5,1,10,100,4,128,Song, Live</body>" gives 5 listeners, bitrate 128 and title
        // "Song, Live". page must not be null.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.streamStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = fields[6].trim();
        return info;
    }
}
