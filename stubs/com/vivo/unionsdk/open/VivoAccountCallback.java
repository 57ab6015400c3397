/* Stand-in for the vivo union SDK (account, payment, real name, exit; no registry serves it): only what CISVivoOL calls. */
package com.vivo.unionsdk.open;

public interface VivoAccountCallback {
    void onVivoAccountLogin(String username, String userid, String token);

    void onVivoAccountLogout(int code);

    void onVivoAccountLoginCancel();
}
