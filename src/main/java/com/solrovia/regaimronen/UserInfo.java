/*
 * Login rests on GUID alone, so a user whose GUID is null counts as logged out whatever folders
 * images holds.
 */
package com.solrovia.regaimronen;

import java.util.ArrayList;
import java.util.List;

/** The logged-in user and the folders of their gallery. */
public class UserInfo {
    public String GUID;
    public List<Folder> images = new ArrayList<>();

    public boolean isLogined() {
        return GUID != null;
    }

    /**
     * Each folder's files start empty; the tests fill them with file URLs.
     */
    public static class Folder {
        /** The image URLs in this folder. */
        public List<String> files = new ArrayList<>();
    }
}
