package beldetia.common.util;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A growable vector of primitive double elements.<br>
 * It avoids the boxing/unboxing needed when using a list of type Double, by storing the elements
 * in a primitive double array.
 * 
 */

public final class DoubleVector implements Serializable, Cloneable {
    
    private static final long serialVersionUID = -5138497375635267024L;
    
    private static final int NOT_FOUND_INDEX = -1;
    private static final int DEFAULT_INITIAL_CAPACITY = 10;
    /**
     * Growth multiplier used by ensureCapacity. A capacity of 10 grows to 15, then 22, then 33.
     */
    private static final double CAPACITY_INCREAMENT_FACTOR = 1.5;
    
    /** The array buffer into which the elements of the vector are stored. */
    private double[] elements;
    
    /** The size of the vector (the number of elements it contains). */
    private int elementCount;
    
    /**
     * Constructs an empty DoubleVector.
     */
    public DoubleVector() {
        this(DEFAULT_INITIAL_CAPACITY);
    }
    
    /**
     * Constructs an empty DoubleVector with the specified initial capacity.
     *
     * @param  initialCapacity  the initial capacity
     * 
     * @exception IllegalArgumentException if the specified initial capacity
     *            is negative
     */
    public DoubleVector(int initialCapacity) {
        if (initialCapacity < 0) {
            throw new IllegalArgumentException("The initial capacity (" + initialCapacity + ") should be non-negative.");
        }
        this.elements = new double[initialCapacity];
    }
    
    /**
     * Creates a DoubleVector from a double array
     */
    public DoubleVector(double[] array) {
        // The array is copied, so later writes to the caller's array do not reach this vector. A
        // null array throws NullPointerException here.
        this.elements = Arrays.copyOf(array, array.length);
        this.elementCount = array.length;
    }
    
    /**
     * Indicates that some other object is equal to this one
     *
     * @param obj object to compare to
     * @return true if the two objects are equal
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        DoubleVector vectorToCompare = (DoubleVector) obj;
        // Only the live elements are compared, so two vectors with different capacities can still
        // be equal.
        if (this.elementCount != vectorToCompare.elementCount) {
            return false;
        }
        // Elements are compared with primitive ==, so a vector holding NaN is equal only to itself
        // as the same instance.
        for (int i = 0; i < this.elementCount; i++) {
            if (this.elements[i] != vectorToCompare.elements[i]) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * We have to override the hashCode method, because we have overriden the
     * {@link DoubleVector#equals(Object)} method
     *
     * @return hashCode of this object
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        // The hash is seeded with the size and folds in each live element in order. It therefore
        // depends on element order and ignores spare capacity.
        int result = elementCount;

        for (int i = 0; i < elementCount; ++i) {
            result = prime * result + Double.valueOf(elements[i]).hashCode();
        }

        return result;
    }
    
    /**
     * Returns the current capacity of this vector.<br>
     * Note the difference between capacity and size: capacity is the size of the backing storage in which the elements are kept,
     * size is the number of consecutive elements.
     * 
     * @return the actual capacity of this vector
     * 
     * @see #ensureCapacity(int)
     */
    public int capacity() {
        return elements.length;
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
     * Indicates if this vector contains any elements.
     * 
     * @return <code>true</code> if this vector contains no elements; <code>false</code> otherwise
     */
    public boolean isEmpty() {
        return (elementCount == 0);
    }
    
    /**
     * Adjusts the {@link #size()} of this vector to the exact specified value.<br>
     * Sets the size of the vector to the newSize. If the new size is greater than the current size, new 0 values 
     * are added to the end. If the new size is less than the current size, all elements at index newSize and 
     * greater are discarded.<br>
     * The capacity is only enlarged if the new size does not fit into it.
     * 
     * @param newSize the new size; if it is negative then it is treated as a zero
     */
    public void setSize(int newSize) {
        // A negative size is clamped, so setSize(-3) empties the vector like clear().
        int ensuredNewSize = Math.max(0, newSize);
        if (ensuredNewSize <= elementCount) {
            // Shrinking only lowers the count. The capacity and the dropped values stay in the
            // buffer.
            elementCount = ensuredNewSize;
        } else {
            ensureCapacity(ensuredNewSize);
            // The slots past the old size may still hold values from an earlier remove, clear or
            // shrink. They are zeroed explicitly rather than relying on a fresh array's defaults.
            Arrays.fill(elements, elementCount, ensuredNewSize, 0);
            // primitive elements cannot be null, so the new elements
            // are set to the 0 value
            elementCount = ensuredNewSize;
        }
    }
    
    /**
     * Trims this vector to its size, i.e. sets the capacity of this vector to the current size in order to minimize
     * the memory used by the vector. An application needing re-optimise the use of memory may use this operation after adding
     * (many) elements.
     * 
     * @see #size()
     */
    public void trimToSize() {
        // toArray returns a copy of exactly size elements, so the new buffer's capacity equals the
        // size. Nothing is copied when the buffer is already trimmed.
        if (elements.length > elementCount) {
            elements = this.toArray();
        }
    }
    
    /**
     * Ensures the capacity of the vector, i.e. if this vector is currently has smaller capacity than the given minCapacity
     * then this will ensure that future additions of elements to this vector will not exceed this capacity without enlarging
     * the backing array.
     * 
     * @param minCapacity the minimum capacity to be ensured
     */
    public void ensureCapacity(int minCapacity) {
        // A request at or below the current capacity, including a negative one, leaves the buffer
        // untouched.
        if (minCapacity > elements.length) {
            // Grows by half the current capacity, or straight to minCapacity if that is larger. 10
            // with minCapacity 11 gives 15, 10 with 40 gives 40, and 0 with 1 gives 1 since 0 *
            // 1.5 stays 0.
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
    public double get(int index) {
        // Only the upper bound is checked here. A negative index fails on the array access with
        // ArrayIndexOutOfBoundsException, a subclass of IndexOutOfBoundsException.
        if (index >= elementCount) {
            throw new IndexOutOfBoundsException(String.format("%d index is invalid, element count is %d ", index, elementCount));
        }
        return elements[index];
    }
    
    /**
     * Replaces the element at the specified position in this vector with the specified element. <br>
     * The index is zero based, and your valid index values should be in the range {@code [0 .. size)}.
     * 
     * @param index
     *            index of the element to replace.
     * @param element
     *            element to be stored at the specified position.
     * @throws IndexOutOfBoundsException
     *             {@code index < 0 || index >= size()}
     */
    public void set(int index, double element) {
        // As in get, a negative index is rejected by the array access rather than by this check.
        if (index >= elementCount) {
            throw new IndexOutOfBoundsException(String.format("%d index is invalid, element count is %d ", index, elementCount));
        }

        elements[index] = element;
    }
    
    /**
     * Returns the first element of this {@code DoubleVector}.
     *
     * @throws NoSuchElementException
     *             if this {@code DoubleVector} is empty.
     */
    public double firstElement() {
        if (elementCount == 0) {
            throw new NoSuchElementException("The vector is empty.");
        }

        return elements[0];
    }
    
    /**
     * Returns the last element of this {@code DoubleVector}.
     *
     * @throws NoSuchElementException
     *             if this {@code DoubleVector} is empty.
     */
    public double lastElement() {
        if (elementCount == 0) {
            throw new NoSuchElementException("The vector is empty.");
        }

        return elements[elementCount - 1];
    }
    
    /**
     * Adds element to end of this vector. If there is not enough elements in this vector to accomodate the element an update operation is invoked. 
     * 
     * @param element the element to add
     * 
     * @see #ensureCapacity(int)
     */
    public void add(double element) {
        int _newCount = elementCount + 1;

        // Growing is attempted only when the buffer is full. ensureCapacity then grows it by the
        // 1.5 factor, so repeated adds copy the array only occasionally.
        if (_newCount > elements.length) {
            ensureCapacity(_newCount);
        }

        elements[elementCount++] = element;
    }
    
    /**
     * Inserts the specified element at the specified position in this list.<br>
     * The index is zero based, and your given index value should be {@code [0 .. size)}. If you specify {@code
     * size} as the index then the element will be appended to the end of the vector.<br>
     * If the index that your given is larger than the {@code size} of this vector then this method throws an
     * {@link IndexOutOfBoundsException}.
     * 
     * @param index the position to add the element
     * @param element the element to add
     * 
     * @exception IndexOutOfBoundsException if index is out of range (index &lt; 0 || index &gt; {@link #size()})
     */
    public void add(int index, double element) {
        // index == size is allowed and appends. A negative index passes this check, and
        // System.arraycopy then throws IndexOutOfBoundsException before anything is shifted,
        // though the capacity may already have grown.
        if (index > elementCount) {
            throw new IndexOutOfBoundsException(String.format("%d index is invalid, element count is %d ", index, elementCount));
        }

        ensureCapacity(elementCount + 1);

        // Shifts the tail right by one. System.arraycopy handles the overlapping ranges as if
        // through a temporary copy, and for index == size it copies nothing.
        System.arraycopy(elements, index, elements, index + 1, elementCount - index);

        elements[index] = element;
        ++elementCount;
    }
    
    /**
     * Add all elements form another DoubleVector
     * 
     * @param vectorToAdd the other DoubleVector
     * 
     * @return true if the elements were added successfully.
     */
    public boolean addAll(DoubleVector vectorToAdd) {
        if (vectorToAdd == null) {
            throw new IllegalArgumentException("The input should not be null.");
        }
        
        // Only the other vector's live elements are read. Passing this vector appends a copy of
        // its current contents, because the source buffer and count are read before the buffer can
        // be replaced.
        return addElements(vectorToAdd.elements, 0, vectorToAdd.elementCount);
    }
    
    /**
     * Add all elements form a primitive array
     * 
     * @param arrayToAdd the array
     * 
     * @return true if the elements were added successfully.
     */
    public boolean addAll(double[] arrayToAdd) {
        if (arrayToAdd == null) {
            throw new IllegalArgumentException("The input array should not be null.");
        }
        
        return addElements(arrayToAdd, 0, arrayToAdd.length);
    }
    
    /**
     * Add elements from a primitive array
     * 
     * @param arrayToAdd
     *          array containing the elements to add
     * @param startIndex
     *          the index border of the array referencing the first element to add inclusive
     * @param length
     *          the length until from the start index the copy should occur
     *          
     * @return true if the elements were added successfully.
     */
    public boolean addElements(double[] arrayToAdd, int startIndex, int length) {
        // The end is clamped to the array length, so an overlong length copies only what exists:
        // start 2 and length 10 on a 5-element array copies 3. A start past the array end gives a
        // negative length, which makes System.arraycopy throw.
        int effectiveEndIndex = Math.min(startIndex + length, arrayToAdd.length);
        int elementLength = effectiveEndIndex - startIndex;

        ensureCapacity(elementCount + elementLength);

        System.arraycopy(arrayToAdd, startIndex, elements, elementCount, elementLength);
        
        elementCount += elementLength;

        // Returns false when nothing was copied, for example for an empty source or a startIndex
        // equal to the array length.
        return elementLength > 0;
    }
    
    /**
     * Removes the element at the specified position in this vector.<br>
     * All subsequent elements are shifted to the left.
     *
     * @param index the index of the element to remove
     *
     * @return the element that was removed
     *
     * @exception IndexOutOfBoundsException if index is out of range (index &lt; 0 || index &gt;= {@link #size()})
     */
    public double remove(int index) {
        // get validates the index before anything is shifted, so a bad index leaves the vector
        // unchanged.
        double removedElement = get(index);
        
        // Removing the last element moves nothing. The old value stays in the slot past the new
        // size.
        int numMoved = elementCount - index - 1;
        if (numMoved > 0) {
            System.arraycopy(elements, index + 1, elements, index, numMoved);
        }
        
        --elementCount;
        
        return removedElement;
    }
    
    /**
     * Removes the last element from this vector.
     *
     * @return the {@link #remove(int) removed} element
     * 
     * @see #remove(int)
     */
    public double removeLast() {
        // On an empty vector this is -1, and remove throws from the array access in get.
        int lastIndex = elementCount - 1;
        return this.remove(lastIndex);
    }
    
    /**
     * Removes the first occurance of the specified element from this vector, if it is present.
     * 
     * @param element the element to remove
     * 
     * @return <code>true</code>, if the element has been removed successfully; <code>false</code> otherwise
     */
    public boolean removeElement(double element) {
        // Matching uses primitive == through indexOf, so NaN is never found and never removed.
        int indexOfElement = indexOf(element);
        
        if (indexOfElement >= 0) {
            // the element was found: let's remove it
            remove(indexOfElement);
            return true;
        }
        
        // nothing has removed from this vector
        return false;
    }
    
    /**
     * Removes all of the elements from this vector.<br>
     * The vector will empty after this call. The {@link #capacity()} of the vector will be 
     * kept, the backing array is not released.
     */
    public void clear() {
        // Old values stay in the buffer past the count. setSize zeroes them if the vector grows
        // over them again.
        elementCount = 0;
    }
    
    /**
     * Refills the array of this DoubleVector completely with the same values
     * 
     * @param value
     *          the value to fill the array with
     */
    public void fill(double value) {
        // Only the live elements are overwritten. Spare capacity is left as it is, and an empty
        // vector is unchanged.
        Arrays.fill(elements, 0, elementCount, value);
    }
    
    /**
     * Checks if the given element occurs at least once in this vector or not.
     * 
     * @param element the element to search
     * 
     * @return <code>true</code> if the element is among the elements of this vector; <code>false</code> otherwise
     */
    public boolean contains(double element) {
        return (indexOf(element, 0) >= 0);
    }
    
    /**
     * Returns the index of the first occurance of the given element.<br>
     * 
     * @param element the element to search
     * 
     * @return the index of the first occurance of the element or -1 if the element was not found
     */
    public int indexOf(double element) {
        return indexOf(element, 0);
    }
    
    /**
     * Returns the index of the found element at or after the given start index.<br>
     * 
     * @param element the element to search
     * @param start index for the first element to be searched
     * 
     * @return the index of the first occurance of the element or -1 if the element was not found
     */
    public int indexOf(double element, int start) {
        // A negative start is clamped to 0, and a start at or past the size finds nothing.
        // Matching uses primitive ==, so NaN never matches and 0.0 matches -0.0.
        int startIndex = Math.max(0, start);
        for (int i = startIndex; i < elementCount; ++i) {
            if (element == elements[i]) {
                return i;
            }
        }

        return NOT_FOUND_INDEX;
    }
    
    /**
     * Returns the index of the found element using the {@link Arrays#binarySearch(double[], int, int, double) Arrays.binarySearch} 
     * method. As the {@code binarySearch} method is used, the {@link #sort() sort} method should be invoked before calling this method.
     *  
     * @param element
     *            element to search in this DoubleVector.
     * 
     * @return the index of the desired element if it was found, or with value {@link #NOT_FOUND_INDEX} if the element was not found in this DoubleVector.
     * 
     * @see #sort()
     */
    public int indexOfWithBinarySearch(double element) {     
        // The search is limited to the live range, and the vector must be sorted first or the
        // result is undefined. Arrays.binarySearch orders -0.0 before 0.0 and can find NaN, so it
        // can disagree with indexOf.
        int index = Arrays.binarySearch(elements, 0, elementCount, element);

        // A negative result from binarySearch encodes the insertion point. It is collapsed to -1
        // here, so that position is not available to callers.
        return (index >= 0) ? index : NOT_FOUND_INDEX;
    }
    
    /**
     * Returns the index of the last occurrence of the specified object in this list.
     * 
     * @param element
     *            the element to find.
     * @return the found index or -1 if element has not been found.
     */
    public int lastIndexOf(double element) {
        return lastIndexOf(element, (elementCount - 1));
    }

    /**
     * Returns the index of the last occurrence of the specified object in this
     * list. Looks for the object from {@code start} to the beginning of this
     * list.
     * 
     * @param element
     *            the element to find.
     * @param start
     *            the inclusive index to begin search from.
     * @return the found index or -1 if element has not been found.
     */
    public int lastIndexOf(double element, int start) {
        // A start past the end is clamped to the last element. A negative start or an empty vector
        // returns -1 without looping.
        int lastIndex = Math.min(start, (size() - 1));

        for (; lastIndex >= 0; lastIndex--) {
            if (element == elements[lastIndex]) {
                return lastIndex;
            }
        }

        return NOT_FOUND_INDEX;
    }
    
    /**
     * Returns the number of occurrences of the provided element in this DoubleVector.
     *
     * @param element
     *            the element to count.
     * @return the number of occurrences of the specified element.
     */
    public int count(double element) {
        int count = 0;
        for (int i = 0; i < elementCount; ++i)
            if (element == elements[i]) {
                count++;
            }

        return count;
    }
    
    /**
     * Sorts the content of this DoubleVector.
     * 
     * @see java.util.Arrays#sort(double[])
     */
    public void sort() {
        // Only the live range is sorted, so stale values in spare capacity stay where they are.
        // Arrays.sort puts -0.0 before 0.0 and NaN last.
        Arrays.sort(elements, 0, elementCount);
    }
    
    /**
     * Reverses the order of elements in this DoubleVector.
     */
    public void reverse() {    
        // Swaps each element in the first half with its mirror. For 5 elements end is 2, giving
        // swaps (1,3) and (0,4), and the middle element stays.
        int end = elementCount / 2;
        for (int i = end; --i >= 0;) {
            int j = elementCount - 1 - i;
            swap(elements, i, j);
        }
    }

    private static void swap(double[] elementData, int i, int j) {
        double temp = elementData[i];
        elementData[i] = elementData[j];
        elementData[j] = temp;
    }
    
    @Override
    public DoubleVector clone() {
        DoubleVector v;
        try {
            // Cannot fail because this class implements Cloneable. The shallow copy already
            // carries elementCount.
            v = (DoubleVector) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
        // The clone gets its own buffer trimmed to the size, so its capacity equals its size and
        // changes to either vector do not affect the other.
        v.elements = Arrays.copyOf(elements, elementCount);
        return v;
    }
    
    /**
     * Returns a primitive array containing all of the elements in this vector in the correct the order.
     * 
     * @return the array containing the elements of this DoubleVector
     */
    public double[] toArray() {
        return Arrays.copyOf(elements, elementCount);
    }
    
    @Override
    public String toString() {        
        if (this.elementCount == 0) {
            return "[]";
        } else if (this.elementCount == 1) {
            // A single element needs no separators.
            return "[" + get(0) + "]";
        }
        
        // Capacity hint of three characters per element. The builder grows if the text is longer.
        StringBuilder resultStringBuilder = new StringBuilder(this.elementCount * 3);
        resultStringBuilder.append('[');
        
        resultStringBuilder.append(get(0));
        
        for (int i = 1, endIndex = this.elementCount; i < endIndex; i++) {
            resultStringBuilder.append(',');
            resultStringBuilder.append(get(i));
        }

        resultStringBuilder.append(']');

        return resultStringBuilder.toString();
    }
    
    /**
     * Returns an unmodifiable list view for this DoubleVector
     * 
     * Warning: It's not immutable, the view reflects the changes with the current DoubleVector
     * 
     * @return The unmodifiable list view of this DoubleVector
     */
    public List<Double> asUnmodifiableList() {
        // Writes through the list throw UnsupportedOperationException from AbstractList, but reads
        // reflect later changes to this vector. Each get boxes the value and keeps the vector's
        // bounds check.
        return new AbstractList<Double>() {
           
            @Override
            public Double get(int index) {
                return DoubleVector.this.get(index);
            }
   
            @Override
            public int size() {
                return DoubleVector.this.size();
            }
        };
    }
    
}
