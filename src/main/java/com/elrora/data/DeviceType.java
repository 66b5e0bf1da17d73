/*
 * Enumerates the kinds of device, each with a stored tag string and a string resource id for its
 * display name.
 */
package com.elrora.data;

public enum DeviceType {
    UnknownDevice("UNKNOWN", R.string.unknown_device),
    BloodGlucoseMeter("BGMETER", R.string.bgmeter_device),
    BloodPressureMeter("BPMETER", R.string.bpmeter_device);

    private String tagName;
    private int resourceId;

    /**
     * A linear scan over the three constants. A null argument fails on equals. An unknown tag
     * throws IllegalArgumentException instead of falling back to UnknownDevice.
     */
    public static DeviceType getFirstKey(String values) {
        for (DeviceType deviceType : DeviceType.values()) {
            if (values.equals(deviceType.getTagName()))
                return deviceType;
        }
        throw new IllegalArgumentException("The value argument has no corresponding device type key enum.");
    }

    DeviceType(String tagNameArg, int resourceId) {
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
