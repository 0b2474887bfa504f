/*
 * Two string fields naming deprecated and unsupported API versions, plus a debug string listing
 * both.
 */
package com.fenvavel.bb.api.model;

public class ApiVersions {

    public String deprecated;
    public String not_supported;

    @Override
    public String toString() {
        return "ApiVersions{"
                + "deprecated='" + deprecated + '\''
                + ", not_supported='" + not_supported + '\''
                + '}';
    }
}
