/* Stand-in for the vivo ad SDK (no registry serves it): only what CISVivoAd calls. */
package com.vivo.mobilead.model;

public abstract class VCustomController {
    public abstract boolean isCanUsePhoneState();

    public abstract String getImei();

    public abstract boolean isCanUseLocation();
}
