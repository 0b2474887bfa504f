/*
 * Describes an app release by its version tag, download URL, change log and app type, all held as
 * strings and printed by toString.
 */
package com.fenvavel.bb.api.model;

public class AppVersion {

    public String version_tag;
    public String url;
    public String change_log;
    public String app_type;

    @Override
    public String toString() {
        return "AppVersion{"
                + "version_tag='" + version_tag + '\''
                + ", url='" + url + '\''
                + ", change_log='" + change_log + '\''
                + ", app_type='" + app_type + '\''
                + '}';
    }
}
