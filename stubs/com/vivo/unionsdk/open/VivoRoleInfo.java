/* Stand-in for the vivo union SDK (account, payment, real name, exit; no registry serves it): only what CISVivoOL calls. */
package com.vivo.unionsdk.open;

public class VivoRoleInfo {
    private final String text;

    public VivoRoleInfo(String roleId, String roleLevel, String roleName, String zoneId, String zoneName) {
        text = "roleId=" + roleId + " roleLevel=" + roleLevel + " roleName=" + roleName
                + " zoneId=" + zoneId + " zoneName=" + zoneName;
    }

    @Override
    public String toString() {
        return text;
    }
}
