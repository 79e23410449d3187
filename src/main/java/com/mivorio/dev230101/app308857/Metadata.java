package com.mivorio.dev230101.app308857;

/**
 * A sound's tags as read by {@link AssetFetchTask} and {@link UrlMetadataTask}; a missing tag is
 * null.
 */
public class Metadata {
    /**
     * Every field starts null and stays null when its tag is missing.
     */
    public String artistName;
    public String albumName;
    public String trackYear;
}
