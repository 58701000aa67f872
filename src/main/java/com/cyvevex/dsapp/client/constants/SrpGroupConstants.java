package com.cyvevex.dsapp.client.constants;

import org.bouncycastle.crypto.agreement.srp.SRP6StandardGroups;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * The SRP group used by every SRP call: the 2048-bit group of RFC 5054.
 */
public class SrpGroupConstants {

    public static final BigInteger MODULUS = SRP6StandardGroups.rfc5054_2048.getN();
    public static final BigInteger GENERATOR = SRP6StandardGroups.rfc5054_2048.getG();
    public static final SecureRandom RANDOM = new SecureRandom();
}
