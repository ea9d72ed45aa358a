package com.ixvatec;

/**
 * Gives the build's version to the backend client.
 */
public class BuildConfigImpl {

    public String getVersion() {
        return BuildConfig.VERSION_NAME;
    }
}
