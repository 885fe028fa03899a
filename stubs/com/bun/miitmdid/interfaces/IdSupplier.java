// Stand-in for the MSA (China mobile security alliance) OAID SDK's IdSupplier (the MSA SDK is not
// served by a registry): the ids the SDK read from the device.
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
    String getOaid();
}
