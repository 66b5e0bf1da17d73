/*
 * Enumerates the ways a device can connect, each with a stored tag string and a string resource id
 * for its display name.
 */
package com.elrora.data;

public enum DeviceInterfaceType {
    Unknown("UNKNOWN", R.string.unknown_interface),
    BlueTooth("BLUETOOTH", R.string.bluetooth_interface);

    private String tagName;
    private int resourceId;

    /**
     * Compares against each tag in declaration order. The argument must be non-null, because
     * equals is called on it. A tag that matches nothing throws IllegalArgumentException rather
     * than returning Unknown.
     */
    public static DeviceInterfaceType getFirstKey(String values) {
        for (DeviceInterfaceType deviceInterfaceType : DeviceInterfaceType.values()) {
            if (values.equals(deviceInterfaceType.getTagName()))
                return deviceInterfaceType;
        }
        throw new IllegalArgumentException("The value argument has no corresponding device interface type key enum.");
    }

    DeviceInterfaceType(String tagNameArg, int resourceId) {
        tagName = tagNameArg;
        this.resourceId = resourceId;
    }

    public String getTagName() {
        return tagName;
    }

    public int getResourceId() {
        return resourceId;
    }
}
