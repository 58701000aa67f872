package com.cyvevex.digipass.sdk.utils.wbc;

import com.cyvevex.digipass.sdk.utils.utilities.wbc.matrix.MzdMatrix;

/**
 * The tables of a white-box AES-128, which UtilitiesSDK.encrypt runs in counter mode. The key is
 * only in the tables. One 16-byte counter block c (bytes in AES column order, s[row + 4 col])
 * goes through them as follows; every XOR of two bytes is done a nibble at a time through the
 * TypeIV tables, each entry [a][b] (or [(a << 4) | b]) holding a ^ b.
 * <ol>
 * <li>x = E c, E = {@link #getInitialEncoding()} (128x128 over GF(2)).</li>
 * <li>Input bytes: a_i = getTypeIA_input_sbox()[0][0][i][x_i], a byte bijection f_i.</li>
 * <li>Type IA, [0][i][a_i]: the 16 bytes E^-1 of x_i at byte i (f_i undone), round key 0 added in
 * the table of byte 0. The 16 results are summed through getTypeIV_IAs()[t][byte][nibble][a][b],
 * t = 0..14, into s = c ^ k0.</li>
 * <li>Rounds 1 to 9, Type II, [r - 1][0][i][s_i]: the 4 bytes that S(s_i) gives to the MixColumns
 * column it moves to by ShiftRows, round key r added in the table of the row-0 byte; the four
 * contributions to column col are summed through getTypeIV_IIs()[r - 1][col][t][row][nibble][(a << 4) | b].</li>
 * <li>Last round, Type III, [0][0][i][s_i]: the 16 bytes D^-1 of S(s_i) ^ k10 at its ShiftRows
 * position, D = {@link #getFinalDecoding()}, summed through getTypeIV_IIIs()[0][t][byte][nibble][a][b]
 * into y; the key stream block is D y.</li>
 * <li>Output bytes: z_j = getTypeIBs()[0][0][j][ks_j], a byte bijection g_j, undone by
 * getTypeIB_output_sbox_inv()[0][0][j][z_j] where the key stream meets the data through
 * getTypeIV_IBs()[0][0][nibble][a][b].</li>
 * </ol>
 */
public interface WBCSDKTables {

    MzdMatrix getInitialEncoding();

    /** [1][1][16][256] */
    byte[][][][] getTypeIA_input_sbox();

    /** [1][16][256][16] */
    byte[][][][] getTypeIAs();

    /** [15][16][2][16][16] */
    byte[][][][][] getTypeIV_IAs();

    /** [9][1][16][256][4] */
    byte[][][][][] getTypeIIs();

    /** [9][4][3][4][2][256] */
    byte[][][][][][] getTypeIV_IIs();

    /** [1][1][16][256][16] */
    byte[][][][][] getTypeIIIs();

    /** [1][15][16][2][16][16] */
    byte[][][][][][] getTypeIV_IIIs();

    /** [1][1][16][256] */
    byte[][][][] getTypeIBs();

    /** [1][1][2][16][16] */
    byte[][][][][] getTypeIV_IBs();

    MzdMatrix getFinalDecoding();

    /** [1][1][16][256] */
    byte[][][][] getTypeIB_output_sbox_inv();
}
