/*
 * Maps the integer host-type codes of a license to named constants, with NOT_SET standing for 0
 * and HOSTID_DEFAULT for -1.
 */
package com.pelnotra.lismo3_0.api;

public enum HostType {

    HOSTID_DEFAULT(-1),
    HOSTID_LONG(1),
    HOSTID_ETHER(2),
    HOSTID_ANY(3),
    HOSTID_USER(4),
    HOSTID_DISPLAY(5),
    HOSTID_HOSTNAME(6),
    HOSTID_ID_STRING(9),
    HOSTID_DISK_SERIAL_NUM(11),
    HOSTID_INTERNET(12),
    HOSTID_DEMO(13),
    HOSTID_ID(18),
    HOSTID_FLEXID6(23),
    HOSTID_FLEXID7(10),
    HOSTID_FLEXID8(14),
    HOSTID_FLEXID9(15),
    HOSTID_FLEXID10(51),
    HOSTID_FLEXID11(52),
    HOSTID_FLEXID9_DTYPE(53),
    NOT_SET(0);

    private final int value;

    HostType(int value) {
        this.value = value;
    }

    /**
     * Searches all constants one by one; an unknown code throws IllegalArgumentException rather
     * than returning null or NOT_SET.
     */
    public static HostType parse(int value) {
        for (HostType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unsupported host type: " + value);
    }
}
