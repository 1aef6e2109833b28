/*
 * Common base for scan origins. It gives each origin the shared configuration and requires a scan
 * entry point and a display name.
 */
package org.lorlerix.fs.scanOrigins;

import org.lorlerix.config.FSAConfigurationManager;
import org.lorlerix.utils.StatusCode;

/**
 * Base of the scan origins: each one scans with the agent's configuration.
 */
public abstract class ScanOrigin {
    protected final FSAConfigurationManager config;

    protected ScanOrigin(FSAConfigurationManager config) {
        this.config = config;
    }

    public abstract StatusCode scan();

    public abstract String getScanOriginName();
}
