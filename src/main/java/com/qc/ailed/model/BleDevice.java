/*
 * Name and address pair whose equality and hash use the address alone, so two devices with equal
 * addresses but different names count as one in sets and map keys. The address has no setter, so
 * the hash stays fixed while a device sits in such a collection.
 */
package com.qc.ailed.model;

public final class BleDevice {


    public final String getName() {
        return this.name;
    }

    public final void setName(String value) {
        this.name = value;
    }

    public final String getAddress() {
        return this.address;
    }

    @Override
    public boolean equals(Object other) {
        boolean result;
        if (other instanceof BleDevice) {
            String otherAddress = ((BleDevice) other).address;
            // Two null addresses count as equal.
            result = this.address == null ? otherAddress == null : this.address.equals(otherAddress);
        } else {
            result = super.equals(other);
        }

        return result;
    }

    /**
     * Uses the address only, as equals does.
     */
    @Override
    public int hashCode() {
        return this.address == null ? 0 : this.address.hashCode();
    }

    private String name;
    private String address;

    public BleDevice(String name, String address) {
        super();
        this.name = name;
        this.address = address;
    }

}
