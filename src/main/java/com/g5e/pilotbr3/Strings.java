package com.g5e.pilotbr3;

/**
 * String ids used by this class.
 */
public class Strings {
    public static final int STR_ALREADY_PAYD = 226;
    public static final int STR_CREDITS = 178;
}
