/*
 * Builds every white-box AES-128 table in the constructor from a 16-byte key. The round keys come
 * from the AES key schedule. All random choices (two 128x128 GF(2) encodings and 32 byte
 * permutations) come from one java.util.Random seeded from a digest of the key. The draws happen
 * in a fixed order, so reordering them changes the tables for the same key. The getters only hand
 * out the filled arrays.
 */
package com.rendavan.uibmobile.wbc;

import com.cyvevex.digipass.sdk.utils.utilities.wbc.matrix.MzdMatrix;
import com.cyvevex.digipass.sdk.utils.wbc.WBCSDKTables;
import com.cyvevex.digipass.util.VDS_Crypto;

import java.nio.ByteBuffer;
import java.util.Random;

/**
 * The app's white-box table set, built in code as {@link WBCSDKTables} lays it out: for the app's
 * own AES-128 key, with encodings drawn from a generator seeded by the key, so that the same key
 * always gives the same tables.
 */
public class WBCSDKTablesImpl implements WBCSDKTables {

    /**
     * Entry [k][row] is the factor by which a byte from input row row contributes to output row k;
     * for example, a row-1 byte gives 3, 2, 1, 1 to rows 0 to 3.
     */
    private static final int[][] MIX_COLUMNS = {{2, 3, 1, 1}, {1, 2, 3, 1}, {1, 1, 2, 3}, {3, 1, 1, 2}};

    private final MzdMatrix initialEncoding, finalDecoding;
    /**
     * Slots with an empty last dimension are filled by assignment in the constructor, each with
     * its own fresh array.
     */
    private final byte[][][][] typeIAInputSbox = new byte[1][1][16][256], typeIAs = new byte[1][16][256][],
            typeIBs = new byte[1][1][16][256], typeIBOutputSboxInv = new byte[1][1][16][256];
    private final byte[][][][][] typeIVIAs = new byte[15][16][][][], typeIIs = new byte[9][1][16][256][4],
            typeIIIs = new byte[1][1][16][256][], typeIVIBs = new byte[1][1][][][];
    private final byte[][][][][][] typeIVIIs = new byte[9][4][3][4][][], typeIVIIIs = new byte[1][15][16][][][];

    public WBCSDKTablesImpl() {
        // The default key is a 16-byte digest of a fixed string, so every instance built this way
        // holds the same tables.
        this(VDS_Crypto.VDS_bHash("com.rendavan.uibmobile.wbc", VDS_Crypto.SHA_256, 16));
    }

    public WBCSDKTablesImpl(byte[] key) {
        // The seed is the 8 bytes VDS_bHash gives for the key, read big-endian, so the encodings
        // depend only on the key and repeat across runs.
        Random random = new Random(ByteBuffer.wrap(VDS_Crypto.VDS_bHash(key, VDS_Crypto.SHA_256, 8)).getLong());
        byte[] sbox = sbox();
        byte[][] roundKeys = expandKey(key, sbox);

        boolean[][] encoding = invertibleMatrix(random);
        boolean[][] decoding = invertibleMatrix(random);
        initialEncoding = toMzd(encoding);
        finalDecoding = toMzd(decoding);
        // Only the inverses are needed, as per-bit images: Type IA must undo E, and Type III must
        // yield D^-1 values whose sum D maps to the state.
        byte[][][] encodingInverse = images(toMzd(invert(encoding)));
        byte[][][] decodingInverse = images(toMzd(invert(decoding)));

        for (int i = 0; i < 16; i++) {
            byte[] inputSbox = permutation(random);
            byte[] outputSbox = permutation(random);
            for (int v = 0; v < 256; v++) {
                // Round key 0 goes only into byte 0's table, so summing all 16 tables adds k0
                // exactly once.
                byte[] column = image(encodingInverse, i, v);
                if (i == 0) {
                    xorInto(column, roundKeys[0]);
                }
                typeIAInputSbox[0][0][i][v] = inputSbox[v];
                // Indexed by the permuted value, so a lookup with a_i = inputSbox[x_i] lands on
                // the entry built for x_i, which undoes f_i.
                typeIAs[0][i][inputSbox[v] & 0xFF] = column;

                int row = i % 4;
                // This is the column ShiftRows moves byte i into, since row r shifts left by r.
                // Example: i = 5 sits in row 1, column 1, giving col = (1 - 1 + 4) % 4 = 0.
                int col = (i / 4 - row + 4) % 4;
                for (int round = 0; round < 9; round++) {
                    for (int k = 0; k < 4; k++) {
                        // The four row contributions to a column are XORed together, so the round
                        // key enters once, through the row-0 byte.
                        int keyByte = row == 0 ? roundKeys[round + 1][4 * col + k] : 0;
                        typeIIs[round][0][i][v][k] = (byte) (multiply(MIX_COLUMNS[k][row], sbox[v] & 0xFF) ^ keyByte);
                    }
                }
                // The last round has no MixColumns, so each byte becomes a whole D^-1 image at its
                // shifted position, with k10 added there; for example, i = 5 gives position 1.
                int position = row + 4 * col;
                typeIIIs[0][0][i][v] = image(decodingInverse, position, (sbox[v] ^ roundKeys[10][position]) & 0xFF);

                typeIBs[0][0][i][v] = outputSbox[v];
                // Storing v at index outputSbox[v] makes the lookup [g_j(v)] give v back.
                typeIBOutputSboxInv[0][0][i][outputSbox[v] & 0xFF] = (byte) v;
            }
        }
        for (int j = 0; j < 16; j++) {
            // Fifteen XOR steps fold the 16 contributions to each byte into one, for Type IA and
            // Type III alike.
            for (int t = 0; t < 15; t++) {
                typeIVIAs[t][j] = xorTable();
                typeIVIIIs[0][t][j] = xorTable();
            }
        }
        for (int round = 0; round < 9; round++) {
            for (int col = 0; col < 4; col++) {
                for (int t = 0; t < 3; t++) {
                    for (int k = 0; k < 4; k++) {
                        typeIVIIs[round][col][t][k] = packedXorTable();
                    }
                }
            }
        }
        // One table serves all 16 output bytes.
        typeIVIBs[0][0] = xorTable();
    }

    /** [byte][bit]: the matrix times the block that has only that bit of that byte set. */
    private static byte[][][] images(MzdMatrix matrix) {
        byte[][][] images = new byte[16][8][];
        for (int i = 0; i < 16; i++) {
            for (int bit = 0; bit < 8; bit++) {
                byte[] unit = new byte[16];
                unit[i] = (byte) (1 << bit);
                images[i][bit] = matrix.mul_array_by_matrix_128x128(unit);
            }
        }
        return images;
    }

    /** The matrix times the block that holds only the value v at byte i, the matrix being linear. */
    private static byte[] image(byte[][][] images, int i, int v) {
        byte[] out = new byte[16];
        // Over GF(2) the map is linear, so the image of v is the XOR of the images of its set
        // bits; v = 0x05 gives images[i][0] ^ images[i][2], and v = 0 gives zero.
        for (int bit = 0; bit < 8; bit++) {
            if ((v >> bit & 1) != 0) {
                xorInto(out, images[i][bit]);
            }
        }
        return out;
    }

    private static void xorInto(byte[] target, byte[] value) {
        for (int j = 0; j < target.length; j++) {
            target[j] ^= value[j];
        }
    }

    /** [nibble][a][b] = a ^ b */
    private static byte[][][] xorTable() {
        // Both nibble halves hold the same plain XOR because no nibble encoding is applied; for
        // example, [0][3][5] = 6.
        byte[][][] table = new byte[2][16][16];
        for (int a = 0; a < 16; a++) {
            for (int b = 0; b < 16; b++) {
                table[0][a][b] = (byte) (a ^ b);
                table[1][a][b] = (byte) (a ^ b);
            }
        }
        return table;
    }

    /** [nibble][(a << 4) | b] = a ^ b */
    private static byte[][] packedXorTable() {
        byte[][] table = new byte[2][256];
        for (int ab = 0; ab < 256; ab++) {
            table[0][ab] = (byte) ((ab >> 4) ^ (ab & 0x0F));
            table[1][ab] = table[0][ab];
        }
        return table;
    }

    private static byte[] permutation(Random random) {
        byte[] values = new byte[256];
        for (int v = 0; v < 256; v++) {
            values[v] = (byte) v;
        }
        // This is a Fisher-Yates shuffle: each step swaps v with a position drawn from 0..v,
        // giving a byte bijection from exactly 255 draws.
        for (int v = 255; v > 0; v--) {
            int other = random.nextInt(v + 1);
            byte swap = values[v];
            values[v] = values[other];
            values[other] = swap;
        }
        return values;
    }

    /** Multiplication in GF(2^8) modulo x^8 + x^4 + x^3 + x + 1. */
    private static int multiply(int a, int b) {
        int product = 0;
        for (; b != 0; b >>= 1) {
            if ((b & 1) != 0) {
                product ^= a;
            }
            // Multiplies a by x and reduces by 0x11B on overflow. Example: multiply(0x80, 2) sets
            // a = 0x100 ^ 0x11B = 0x1B, then adds it for bit 1, giving 0x1B.
            a = (a << 1) ^ ((a & 0x80) != 0 ? 0x11B : 0);
        }
        return product;
    }

    /** The AES S-box: the inverse in GF(2^8), then the affine map. */
    private static byte[] sbox() {
        byte[] sbox = new byte[256];
        for (int v = 0; v < 256; v++) {
            int inverse = 0;
            // The v != 0 test gives 0 the inverse 0, so S(0) = 0x63.
            for (int candidate = 1; v != 0 && inverse == 0; candidate++) {
                if (multiply(v, candidate) == 1) {
                    inverse = candidate;
                }
            }
            int s = inverse;
            // Example: v = 1 has inverse 1, which gives 1 ^ 2 ^ 4 ^ 8 ^ 0x10 = 0x1F, and S(1) =
            // 0x1F ^ 0x63 = 0x7C.
            for (int shift = 1; shift < 5; shift++) {
                s ^= ((inverse << shift) | (inverse >> (8 - shift))) & 0xFF;
            }
            sbox[v] = (byte) (s ^ 0x63);
        }
        return sbox;
    }

    /** The eleven 16-byte round keys of AES-128. */
    private static byte[][] expandKey(byte[] key, byte[] sbox) {
        byte[] words = new byte[176];
        // Only the first 16 key bytes are read; a shorter key makes arraycopy throw.
        System.arraycopy(key, 0, words, 0, 16);
        int roundConstant = 1;
        for (int i = 16; i < 176; i += 4) {
            byte[] temp = {words[i - 4], words[i - 3], words[i - 2], words[i - 1]};
            // At each round-key start the previous word is rotated, substituted and given the
            // round constant, which runs 1, 2, ..., 0x80, 0x1B, 0x36 over the ten rounds.
            if (i % 16 == 0) {
                temp = new byte[] {(byte) (sbox[temp[1] & 0xFF] ^ roundConstant), sbox[temp[2] & 0xFF],
                        sbox[temp[3] & 0xFF], sbox[temp[0] & 0xFF]};
                roundConstant = multiply(roundConstant, 2);
            }
            for (int k = 0; k < 4; k++) {
                words[i + k] = (byte) (words[i - 16 + k] ^ temp[k]);
            }
        }
        byte[][] roundKeys = new byte[11][16];
        for (int round = 0; round < 11; round++) {
            System.arraycopy(words, 16 * round, roundKeys[round], 0, 16);
        }
        return roundKeys;
    }

    /**
     * A random GF(2) matrix is invertible about 29% of the time, so a few 16384-bit draws are
     * usual, each advancing the shared Random.
     */
    private static boolean[][] invertibleMatrix(Random random) {
        while (true) {
            boolean[][] matrix = new boolean[128][128];
            for (boolean[] row : matrix) {
                for (int j = 0; j < 128; j++) {
                    row[j] = random.nextBoolean();
                }
            }
            if (invert(matrix) != null) {
                return matrix;
            }
        }
    }

    /** Gauss-Jordan elimination over GF(2); null for a singular matrix. */
    private static boolean[][] invert(boolean[][] matrix) {
        // Works on copies of the rows, so the argument stays unchanged.
        int n = matrix.length;
        boolean[][] left = new boolean[n][];
        boolean[][] right = new boolean[n][n];
        for (int i = 0; i < n; i++) {
            left[i] = matrix[i].clone();
            right[i][i] = true;
        }
        for (int col = 0; col < n; col++) {
            int pivot = col;
            while (pivot < n && !left[pivot][col]) {
                pivot++;
            }
            if (pivot == n) {
                return null;
            }
            boolean[] swap = left[col];
            left[col] = left[pivot];
            left[pivot] = swap;
            swap = right[col];
            right[col] = right[pivot];
            right[pivot] = swap;
            // Clearing the column in every other row, above as well as below, leaves left as the
            // identity, so right ends up as the inverse.
            for (int row = 0; row < n; row++) {
                if (row != col && left[row][col]) {
                    for (int j = 0; j < n; j++) {
                        left[row][j] ^= left[col][j];
                        right[row][j] ^= right[col][j];
                    }
                }
            }
        }
        return right;
    }

    private static MzdMatrix toMzd(boolean[][] matrix) {
        MzdMatrix mzd = new MzdMatrix(128, 128);
        for (int i = 0; i < 128; i++) {
            for (int j = 0; j < 128; j++) {
                mzd.mzd_write_bit(i, j, matrix[i][j] ? 1 : 0);
            }
        }
        return mzd;
    }

    /**
     * Each getter returns the field itself, so a change a caller makes to the arrays is seen by
     * every later user.
     */
    @Override
    public MzdMatrix getInitialEncoding() {
        return initialEncoding;
    }

    @Override
    public byte[][][][] getTypeIA_input_sbox() {
        return typeIAInputSbox;
    }

    @Override
    public byte[][][][] getTypeIAs() {
        return typeIAs;
    }

    @Override
    public byte[][][][][] getTypeIV_IAs() {
        return typeIVIAs;
    }

    @Override
    public byte[][][][][] getTypeIIs() {
        return typeIIs;
    }

    @Override
    public byte[][][][][][] getTypeIV_IIs() {
        return typeIVIIs;
    }

    @Override
    public byte[][][][][] getTypeIIIs() {
        return typeIIIs;
    }

    @Override
    public byte[][][][][][] getTypeIV_IIIs() {
        return typeIVIIIs;
    }

    @Override
    public byte[][][][] getTypeIBs() {
        return typeIBs;
    }

    @Override
    public byte[][][][][] getTypeIV_IBs() {
        return typeIVIBs;
    }

    @Override
    public MzdMatrix getFinalDecoding() {
        return finalDecoding;
    }

    @Override
    public byte[][][][] getTypeIB_output_sbox_inv() {
        return typeIBOutputSboxInv;
    }
}
