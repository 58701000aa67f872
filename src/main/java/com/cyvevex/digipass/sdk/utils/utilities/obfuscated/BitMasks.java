package com.cyvevex.digipass.sdk.utils.utilities.obfuscated;

public class BitMasks {

    /**
     * The n low bits set. Shifts in Java are taken modulo 64, so lowBits(0) gives all 64 bits, as
     * a full last word needs.
     */
    public static long lowBits(int n) {
        return -1L >>> (64 - n);
    }
}
