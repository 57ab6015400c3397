/* Stand-in for the vivo union SDK (account, payment, real name, exit; no registry serves it): only what CISVivoOL calls. */
package com.vivo.unionsdk.open;

public class OrderResultInfo {
    private final String text;

    OrderResultInfo(String cpOrderNo, String transNo, String amount) {
        text = "cpOrderNo=" + cpOrderNo + " transNo=" + transNo + " amount=" + amount;
    }

    @Override
    public String toString() {
        return text;
    }
}
