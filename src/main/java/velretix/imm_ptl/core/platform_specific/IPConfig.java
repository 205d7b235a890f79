/*
 * getConfig returns SeamlessPortalsConfig.get(), an IPConfig, so voxyLodsInPortalViews starts true
 * unless changed there.
 */
package velretix.imm_ptl.core.platform_specific;

import com.milelor.seamlessportals.config.SeamlessPortalsConfig;

// The settings the compat layer reads: SeamlessPortalsConfig.
public class IPConfig {
    public boolean voxyLodsInPortalViews = true;

    public static IPConfig getConfig() { return SeamlessPortalsConfig.get(); }
}
