/*
 * Holds the version code, version name and changelog of a release. All three are set once by the
 * constructor and only read afterwards, with no setters.
 */
package com.vallavel.spotifydownloader.general;

/**
 * The latest release as the download server's update endpoint describes it.
 */
public class UpdateInfo {
    private int versionCode;
    private String versionName;
    private String changelog;

    public UpdateInfo(int versionCode, String versionName, String changelog) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.changelog = changelog;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getChangelog() {
        return changelog;
    }
}
