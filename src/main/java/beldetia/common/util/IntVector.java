package beldetia.common.util;

import java.util.Arrays;

/**
 * A growable vector of primitive int elements.<br>
 * The int counterpart of {@link DoubleVector}: it avoids the boxing/unboxing needed when using a list
 * of type Integer, by storing the elements in a primitive int array.
 * 
 */

public final class IntVector {
    
    private static final int NOT_FOUND_INDEX = -1;
    private static final int DEFAULT_INITIAL_CAPACITY = 10;
    private static final double CAPACITY_INCREAMENT_FACTOR = 1.5;
    
    /** The array buffer into which the elements of the vector are stored. */
    private int[] elements;
    
    /** The size of the vector (the number of elements it contains). */
    private int elementCount;
    
    /**
     * Constructs an empty IntVector.
     */
    public IntVector() {
        this(DEFAULT_INITIAL_CAPACITY);
    }
    
    /**
     * Constructs an empty IntVector with the specified initial capacity.
     *
     * @param  initialCapacity  the initial capacity
     * 
     * @exception IllegalArgumentException if the specified initial capacity
     *            is negative
     */
    public IntVector(int initialCapacity) {
        if (initialCapacity < 0) {
            throw new IllegalArgumentException("The initial capacity (" + initialCapacity + ") should be non-negative.");
        }
        this.elements = new int[initialCapacity];
    }
    
    /**
     * Creates an IntVector from an int array
     */
    public IntVector(int[] array) {
        this.elements = Arrays.copyOf(array, array.length);
        this.elementCount = array.length;
    }
    
    /**
     * Returns the size of this vector.
     * 
     * @return the number of elements this vector contains
     */
    public int size() {
        return elementCount;
    }
    
    /**
     * Enlarges the backing array, if needed, so that it holds at least minCapacity elements.
     * 
     * @param minCapacity the minimum capacity to be ensured
     */
    private void ensureCapacity(int minCapacity) {
        if (minCapacity > elements.length) {
            int newCapacity = Math.max((int)(elements.length * CAPACITY_INCREAMENT_FACTOR), minCapacity);
            this.elements = Arrays.copyOf(elements, newCapacity);
        }
    }
    
    /**
     * Returns the element at the specified position in this vector.
     *  
     * @param index the position of the element to get
     * 
     * @return the element
     * 
     * @exception IndexOutOfBoundsException if index is out of range (index &lt; 0 || index &gt;= {@link #size()})
     */
    public int get(int index) {
        if (index >= elementCount) {
            throw new IndexOutOfBoundsException(String.format("%d index is invalid, element count is %d ", index, elementCount));
        }
        return elements[index];
    }
    
    /**
     * Adds element to end of this vector, enlarging the backing array when it is full.
     * 
     * @param element the element to add
     */
    public void add(int element) {
        int _newCount = elementCount + 1;

        if (_newCount > elements.length) {
            ensureCapacity(_newCount);
        }

        elements[elementCount++] = element;
    }
    
    /**
     * Removes all of the elements from this vector.<br>
     * The vector will empty after this call. The capacity of the vector will be 
     * kept, the backing array is not released.
     */
    public void clear() {
        elementCount = 0;
    }
    
    /**
     * Checks if the given element occurs at least once in this vector or not.
     * 
     * @param element the element to search
     * 
     * @return <code>true</code> if the element is among the elements of this vector; <code>false</code> otherwise
     */
    public boolean contains(int element) {
        return (indexOf(element) >= 0);
    }
    
    /**
     * Returns the index of the first occurance of the given element.<br>
     * 
     * @param element the element to search
     * 
     * @return the index of the first occurance of the element or -1 if the element was not found
     */
    public int indexOf(int element) {
        for (int i = 0; i < elementCount; ++i) {
            if (element == elements[i]) {
                return i;
            }
        }

        return NOT_FOUND_INDEX;
    }
    
    /**
     * Sorts the content of this IntVector in ascending order.
     * 
     * @see java.util.Arrays#sort(int[])
     */
    public void sort() {
        Arrays.sort(elements, 0, elementCount);
    }
    
    /**
     * Returns a primitive array containing all of the elements in this vector in the correct the order.
     * 
     * @return the array containing the elements of this IntVector
     */
    public int[] toArray() {
        return Arrays.copyOf(elements, elementCount);
    }
    
}
