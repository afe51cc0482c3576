/*
 * Append-only growable array of longs: add doubles the backing array when it is full, starting
 * from ten slots, and get reads only below size.
 */
package beldetia.util;

import java.util.Arrays;

/**
 * Growable array of primitive longs.
 */
public class LongVector implements java.io.Serializable {
    private long[] data = new long[10];
    private int size;

    public void add(long value) {
        if (size == data.length) {
            data = Arrays.copyOf(data, 2 * size);
        }
        data[size++] = value;
    }

    public long get(int index) {
        if (index >= size) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return data[index];
    }

    public int size() {
        return size;
    }
}
