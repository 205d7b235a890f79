/*
 * Loads the settings once and keeps them. load reads the bundled defaults, then the file on top so
 * that its keys win, and stores the result as the shared instance that get returns.
 */
package com.milelor.seamlessportals.config;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import velretix.imm_ptl.core.platform_specific.IPConfig;

/** The mod's settings: the bundled defaults, overlaid by config/neoportals.properties when present. */
public class SeamlessPortalsConfig extends IPConfig {

    private static SeamlessPortalsConfig instance;
    private boolean seamlessTeleportation;

    public static SeamlessPortalsConfig get() {
        // The first get loads from config/neoportals.properties; later calls return the cached
        // instance without reading the file again.
        return instance != null ? instance : load(Path.of("config", "neoportals.properties"));
    }

    public static SeamlessPortalsConfig load(Path file) {
        var p = new Properties();
        try (var in = SeamlessPortalsConfig.class.getResourceAsStream("/neoportals-defaults.properties")) {
            p.load(in);
            // Loading the second file into the same Properties overwrites matching keys, so a file
            // that sets only seamlessTeleportation keeps the default for the other key.
            if (Files.exists(file)) p.load(new StringReader(Files.readString(file)));
        } catch (IOException e) {
            // Read failures surface as an unchecked exception from get or load.
            throw new UncheckedIOException(e);
        }
        var c = new SeamlessPortalsConfig();
        // trim lets values with trailing spaces parse; parseBoolean gives false for anything
        // except "true" in any letter case.
        c.seamlessTeleportation = Boolean.parseBoolean(p.getProperty("seamlessTeleportation").trim());
        c.voxyLodsInPortalViews = Boolean.parseBoolean(p.getProperty("voxyLodsInPortalViews").trim());
        return instance = c;
    }

    public boolean isSeamlessTeleportation() { return seamlessTeleportation; }
}
