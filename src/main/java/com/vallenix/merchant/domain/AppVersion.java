/*
 * Read-only carrier for release info; every field starts as null or false and has a getter only.
 */
package com.vallenix.merchant.domain;

import java.io.Serializable;

/**
 * The current app release: version name, download url, release notes and whether updating is
 * required.
 */
public class AppVersion implements Serializable {
    private String version;
    private String url;
    private String summary;
    /**
     * Defaults to false, so an answer without this value means updating is optional.
     */
    private boolean forceUpdate;

    public AppVersion() {
    }

    public String getVersion() {
        return version;
    }

    public String getUrl() {
        return url;
    }

    public String getSummary() {
        return summary;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }
}
