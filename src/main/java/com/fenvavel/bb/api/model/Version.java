/*
 * Version response holding a string code, a message and a Data payload that describes a build
 * through its version numbers, download and shortcut URLs and an update description.
 */
package com.fenvavel.bb.api.model;

public class Version {

    public String code;
    public String message;
    public Data data;

    @Override
    public String toString() {
        return "Version{"
                + "code=" + code
                + ", message='" + message + '\''
                + ", data=" + data
                + '}';
    }

    /**
     * Data is a non-static inner class, so creating one with new in code needs an enclosing
     * Version instance, unlike the static APIError.Error.
     */
    public class Data {
        public String buildBuildVersion;
        public String downloadURL;
        public String buildVersionNo;
        public String buildVersion;
        public String buildShortcutUrl;
        public String buildUpdateDescription;

        @Override
        public String toString() {
            return "Data{"
                    + "buildBuildVersion='" + buildBuildVersion + '\''
                    + ", downloadURL=" + downloadURL
                    + ", buildVersionNo=" + buildVersionNo
                    + ", buildVersion=" + buildVersion
                    + ", buildShortcutUrl=" + buildShortcutUrl
                    + ", buildUpdateDescription=" + buildUpdateDescription
                    + '}';
        }
    }
}
