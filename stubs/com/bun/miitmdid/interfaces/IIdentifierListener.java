// Stand-in for the MSA (China mobile security alliance) OAID SDK's IIdentifierListener (the MSA SDK
// is not served by a registry): receives the device's ids, or null when they cannot be had.
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void onSupport(IdSupplier supplier);
}
