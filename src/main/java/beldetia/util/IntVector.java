/*
 * Keeps ints in a backing array whose first size slots are the elements, while the slots past size
 * are spare capacity that is never read. Appends go through the indexed insert, which grows the
 * array and shifts the tail. Remove shifts the tail back. toArray, clone and toString all work on
 * a trimmed copy of the live part.
 */
package beldetia.util;

import java.util.Arrays;

/**
 * Growable array of primitive ints.
 */
public class IntVector implements Cloneable, java.io.Serializable {
    private int[] data;
    private int size;

    public IntVector() {
        data = new int[10];
    }

    public IntVector(int[] a) {
        // The array is cloned, so the caller's array is not shared. An empty array gives capacity
        // zero, which add can still grow from.
        data = a.clone();
        size = a.length;
    }

    public void add(int value) {
        add(size, value);
    }

    /**
     * Inserts a value at the given index, shifting the following elements.
     */
    public void add(int index, int value) {
        if (index < 0 || index > size) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        // Grows to 2*size+1, so capacity 10 becomes 21 and capacity 0 becomes 1; the +1 keeps
        // growth from stalling at zero.
        if (size == data.length) {
            data = Arrays.copyOf(data, 2 * size + 1);
        }
        // Moves elements index..size-1 one slot right. For an append (index == size) the count is
        // zero and nothing moves.
        System.arraycopy(data, index, data, index + 1, size - index);
        data[index] = value;
        ++size;
    }

    public void addAll(IntVector v) {
        for (int i = 0; i < v.size; ++i) {
            add(v.data[i]);
        }
    }

    public int get(int index) {
        if (index >= size) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return data[index];
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public boolean contains(int value) {
        return indexOf(value) >= 0;
    }

    public int indexOf(int value) {
        for (int i = 0; i < size; ++i) {
            if (data[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Removes the element at the given index.
     */
    public void remove(int index) {
        if (index < 0 || index >= size) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        System.arraycopy(data, index + 1, data, index, size - index - 1);
        --size;
    }

    /**
     * Sorts the elements in ascending order.
     */
    public void sort() {
        Arrays.sort(data, 0, size);
    }

    /**
     * Keeps the capacity; the old values stay in the array but lie past size.
     */
    public void clear() {
        size = 0;
    }

    public int[] toArray() {
        return Arrays.copyOf(data, size);
    }

    @Override
    public Object clone() {
        // Built from a trimmed copy, so the clone's capacity equals its size and it shares no
        // array with this one.
        return new IntVector(toArray());
    }

    @Override
    public String toString() {
        return Arrays.toString(toArray());
    }
}
