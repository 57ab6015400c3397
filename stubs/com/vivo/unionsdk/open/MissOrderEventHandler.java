/* Stand-in for the vivo union SDK (account, payment, real name, exit; no registry serves it): only what CISVivoOL calls. */
package com.vivo.unionsdk.open;

import java.util.List;

public interface MissOrderEventHandler {
    void process(List missOrderList);
}
