/*
 * Holds a matrix of bits as rows of 64-bit words, with column j of a row stored at word
 * (j+offset)/64, bit (j+offset)%64, and offers single-bit and multi-bit reads, writes, XORs and
 * clears on that layout. scalar2matrix_offset and matrix2scalar_offset move integers in and out of
 * consecutive bits, most significant bit first. mul_array_by_matrix builds on them: it loads a
 * byte array into a one-column matrix, multiplies it through mzd_mul_naive and reads bytes back.
 * Every method reads the public fields directly, so offset must match how the rows were filled.
 */
package com.cyvevex.digipass.sdk.utils.utilities.wbc.matrix;

import com.cyvevex.digipass.sdk.utils.utilities.obfuscated.BitMasks;

public class MzdMatrix {
    public static final  byte mzd_flag_windowed_ownsblocks = 0x10;
    public static final  byte mzd_flag_windowed_zeroexcess = 0x08;
    public static final  byte mzd_flag_windowed_zerooffset = 0x04;
    public static final  byte mzd_flag_nonzero_excess      = 0x02;
    public static final  byte mzd_flag_nonzero_offset      = 0x01;
    public static final  byte mzd_flag_multiple_blocks     = 0x20;
    public static final  int mzd_paddingwidth             = 3;

    public int nrows;
    public int ncols;

    /** width (in blocks) of allocated memory chunks */
    public int width;

    /** rowstride is the offset between the first word of a row and the first word of the next row */
    public int rowstride;
    public long high_bitmask;
    public long low_bitmask;
    /** combination of the mzd_flag_* bits */
    public byte flags;
    /** number of bits skipped in the first word of each row   */
    public short offset;

    public int offset_vector;

    public int row_offset;

    public long[][] rows;

    public byte blockrows_log;

    public MzdMatrix(int rows, int cols) {
        this.nrows    = rows;
        this.ncols    = cols;
        // Rounds up to whole 64-bit words: 1 column gives 1, 64 gives 1, 65 gives 2, 128 gives 2.
        this.width    = ( ncols + 64 - 1 ) / 64;
        // An odd width of 3 or more is padded to an even stride, so width 3 gives rowstride 4,
        // while widths 1 and 2 are kept as they are.
        if ((width >= mzd_paddingwidth) && (0 != (width & 0x1))) {
            this.rowstride = width + 1;
        } else {
            this.rowstride = width;
        }
        // A single word holds both the first and the last columns, so both masks come from ncols;
        // with more words, only the last word is partial and the others use all 64 bits (-1).
        if (width == 1) { // deal with a single word
            this.high_bitmask = BitMasks.lowBits((ncols));
            this.low_bitmask = BitMasks.lowBits((ncols));
        } else {
            this.high_bitmask = BitMasks.lowBits((ncols % 64));
            this.low_bitmask = -1;
        }
        // The excess flag is set whenever the high mask is not all ones.
        if (this.high_bitmask != -1) {
            this.flags = mzd_flag_nonzero_excess;
        } else {
            this.flags = 0;
        }
        this.offset = 0;
        this.offset_vector = 0;
        this.row_offset = 0;
        // Each row gets cols longs; bit access only ever indexes word (j+offset)/64.
        this.rows = new long[rows][cols];
    }

    public int mzd_is_windowed(){
        // The constructor sets at most mzd_flag_nonzero_excess, so a freshly built matrix returns
        // 0 here.
        return flags & (mzd_flag_nonzero_offset | mzd_flag_windowed_zerooffset);
    }

    /**
     * Get the bit stored at col(umn) j in row i.
     *
     */
    public int mzd_read_bit(int i, int j) {
        // With offset 0, column 70 is word 1, bit 6.
        return (int) ((rows[i][(j + offset) / 64] >>> ((j + offset) % (64))) & 1);
    }

    /**
     * Write c to position (i, j).
     */
    public void mzd_write_bit(int i, int j, int c) {
        // c must be 0 or 1: -1L is all ones and keeps the target bit, while 0 clears it.
        rows[i][(j+offset)/64] = (rows[i][(j+offset)/64] & ~(1L<<((j + offset)%64))) |
                (1L<<((j + offset)%64) & -((long)c));
    }

    /**
     *	Add (using the logical xor operation) the len least significant bits of value to m starting at position (x, y).
     */
    public void mzd_xor_bits(int x, int y, int len, long value) {
        int yy     = (y + offset);
        int block  = yy % 64;
        int word   = yy / 64;

        // Bits of value above len are XORed in as well, so value must hold only len bits; e.g.
        // y=60, len=8 puts the low 4 bits at the top of this word.
        rows[x][word] ^= value << block ;
        // The remaining upper bits (value>>>4 in that example) spill into the start of the next
        // word.
        if(len > 64 - block) {
            rows[x][word + 1] ^= (value >>> (64 - block));
        }
    }
    /**
     * Zero len bits in row x starting at y.
     */
    public void mzd_clear_bits(int x, int y, int len) {
        // len must be 1..64; mask holds len low ones.
        long mask = (-1L)>>>(64 - len);

        int yy = (y + offset);
        int block = yy%64;
        int word = yy/64;
        rows[x][word] = rows[x][word] & ~(mask<<block);
        if (len > (64 - block)) {
            // Clears the low len-(64-block) bits of the following word.
            rows[x][word + 1] = rows[x][word + 1] & (0xFFFFFFFFFFFFFFFFL ^ mask>>>(64 - block));
        }
    }

    public long mzd_read_bits(int x, int y, int len) {
        int yy = (y + offset);
        int block = yy%64;
        int word = yy/64;
        // msb is how far the field runs past the end of the word; block 60 and len 8 give msb 4.
        int msb = block+len-64;

        long temp;
        // In that example, word+1 is shifted left 60 and word right 4, so the 8 bits sit at the
        // top; the final shift by 56 right-aligns them.
        if (msb <= 0) {
            temp = rows[x][word]<<-msb;
        } else {
            temp = ((rows[x][word+1]<<(64 -msb)))|(rows[x][word]>>>msb);
        }
        return temp>>>((64 -len));
    }
    /**Set all entries of a matrix to 0.*/
    public void mzd_set_ui(int count) {
        // 64-(64-offset) is just offset, so with offset 0 the begin mask covers the whole first
        // word.
        long mask_begin = (-1L)<<(64-(64- offset));
        long mask_end   = BitMasks.lowBits( (ncols + offset)%64 );

        // A single-word row is cleared column by column through mzd_write_bit.
        if(this.width == 1) {

            for (int i = 0; i < nrows; ++i) {
                for (int j = 0; j < ncols; j++) {
                    mzd_write_bit(i, j, 0);
                }
            }
            return;

        }
        for(int i=0;i<nrows;i++){
            rows[i][0] &= ~mask_begin;
            for(int j=1;j<this.width-1;j++){
                rows[i][j]=0;
            }

            rows[i][this.width - 1] &= ~mask_end;
        }
    }

    /**
     * Row i of this becomes the XOR of those rows j of B whose bit (i, j) in C is set. Only word 0
     * of each row is combined, under a mask built from this.ncols.
     */
    public void _mzd_mul_va(MzdMatrix C, MzdMatrix B, int clear) {
        if (clear > 0)
            mzd_set_ui(0);
        int nrowsA = C.nrows;
        int ncolsA = C.ncols;

        for (int i = 0; i < nrowsA; i++) {
            for (int j = 0; j < ncolsA; j++) {
                if (C.mzd_read_bit(i, j) > 0) {
                    rows[i][0] ^= B.rows[j][0] & BitMasks.lowBits(ncols % 64);
                }
            }
        }
    }

    public void mzd_mul_naive(MzdMatrix A, MzdMatrix B) {
        _mzd_mul_va(A, B, 1);
    }

    public void scalar2matrix_offset(int scalar, int scalar_bitnr, int startrow, int startcol) {
        for (int i = startrow; i < nrows && scalar_bitnr > 0; ++i) {
            // Bits are taken from bit scalar_bitnr-1 down to 0, in row-major order, and each row
            // restarts at startcol. For example, 0xA5 written 8 bits from row 8 into one column
            // gives rows 8..15 the values 1,0,1,0,0,1,0,1.
            for (int j = startcol; j < ncols && scalar_bitnr > 0; ++j, --scalar_bitnr) {
                mzd_write_bit(i, j, (scalar >>> (scalar_bitnr-1))&1);
            }
        }
    }

    public int matrix2scalar_offset(int matrix_bitnr, int startrow, int startcol) {
        int ret = 0;
        for (int i = startrow; i < nrows && matrix_bitnr > 0; ++i) {
            for (int j = startcol; j < ncols && matrix_bitnr > 0; ++j, --matrix_bitnr) {
                ret |= (mzd_read_bit(i, j)&1)<<(matrix_bitnr-1);
            }
        }
        return ret;
    }

    public void byte2vector_offset(byte scalar, int startrow) {
        scalar2matrix_offset(scalar & 0xFF, 8, startrow, 0);
    }

    public byte vector2byte_offset(int startrow) {
        return (byte) matrix2scalar_offset(8, startrow, 0);
    }

    public byte[] mul_array_by_matrix(byte[] A) {
        // One byte per 8 rows, e.g. 16 bytes for 128 rows; A must hold at least that many.
        int ninputbytes = (this.nrows/8);
        int noutputbytes = ninputbytes;

        MzdMatrix In = new MzdMatrix(this.nrows, 1);
        for(int i=0; i<ninputbytes; i++) {
            In.byte2vector_offset(A[i], i<<3);
        }

        MzdMatrix Out = new MzdMatrix(this.nrows, In.ncols);
        // Out = this × In; each output byte comes from the same 8-row band as its input byte.
        Out.mzd_mul_naive(this, In);

        byte[] outputbuffer = new byte[noutputbytes];
        for(int i=0; i<noutputbytes; i++) {
            outputbuffer[i] = Out.vector2byte_offset( i<<3);
        }
        return outputbuffer;
    }

    public byte[] mul_array_by_matrix_128x128(byte[] A){
        return mul_array_by_matrix(A);
    }
}
