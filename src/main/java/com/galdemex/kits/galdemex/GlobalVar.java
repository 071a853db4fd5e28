/*
 * Holds per-instance values: the server address, read from the property when each instance is
 * made; a fixed CryptLib key that every instance shares; and a mutable cotab that starts at 0.
 */
package com.galdemex.kits.galdemex;

/**
 * App-wide values: the backend's address and CryptLib's key. The address is a setting, the system
 * property galdemex.server, pointing at this machine unless it is set.
 */
public class GlobalVar {
    private final String server = System.getProperty("galdemex.server", "http://127.0.0.1:8765");
    private final String key = "GaldemexKitsKey2018";
    private int cotab;

    public String getServer() { return server; }

    public String getKey() { return key; }

    public int getCotab() { return cotab; }

    public void setCotab(int cotab) { this.cotab = cotab; }
}
