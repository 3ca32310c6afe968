/*
 * Enumerates every permutation of 0..n-1 in lexicographic order, returning a fresh array on each
 * call. Each iterator fixes one position, perm[depth], to a value from its remaining list. A child
 * iterator, built over the remaining values minus that one, fills the later positions. When the
 * child runs out, index moves to the next value and a new child is made. All levels write into one
 * shared perm array, so next copies it before returning; for n = 3 the order is 012, 021, 102,
 * 120, 201, 210.
 */
package beldetia.math.discrete;

import java.util.ArrayList;
import java.util.NoSuchElementException;

/**
 * iterates over the Permutation Group Permut(n=[0]+1, ... n=[n-1]+1) 
 */

public class PermutationIterator {

    private MyIntVec remaining;
    private int[] perm = null;
    private boolean first = false;
    private PermutationIterator child = null;
    private int index = 0;
    private int depth = 0;


    public PermutationIterator(int n) {
	perm = new int[n];
	remaining = new MyIntVec(n);

	for (int i = 0; i < n; i++) {
	  perm[i] = i;
	  remaining.add(i);
	}
	init();
    }

    private PermutationIterator(MyIntVec remaining, int[] perm, boolean first) {
	this.perm = perm;
	this.first = first; 
	this.remaining = remaining;
	init();
    }

    private PermutationIterator(MyIntVec remaining, int index, int[] perm, boolean first) {
	this.first = first; 
	this.perm = perm;
        this.remaining = remaining;
	this.index = index;
	initFromIndex();
    }


    private void init() {
	// Depth counts the positions already fixed by parent levels: 0 at the top, and n-1 at the last
	// level, which holds one value and has no child.
	depth = perm.length - remaining.size();
	MyIntVec vec = (MyIntVec) remaining.clone();
	if (vec.size() > 1) {
	    // child will iterate on the remaining elements
	    vec.remove(0);
	    child = new PermutationIterator(vec, perm,  first);
	}
	first = false;
    }

    private void initFromIndex() {
	depth = perm.length - remaining.size();
	
	
	for (int i = 0; i < remaining.size(); i++) {
	    System.err.print(" "+remaining.get(i));
	}
	System.err.println();
	

	MyIntVec vec = (MyIntVec) remaining.clone();
	if (vec.size() > 1) {
	    // child will iterate on the remaining elements
	    vec.remove(index);
	    child = new PermutationIterator(vec, vec.size() - 1, perm, first);
	}
	first = false;
    }

    /**
     * re-initializes the iterator, so that next() will return the first permutation again
     */
    public void reset() {
	
	// Only the top-level iterator resets; init then rebuilds the child chain starting from the
	// first remaining value.
	if (depth == 0) {
	    index = 0;
	    init();
	}
    }
    
    public boolean hasNext() {
        boolean answer = index < remaining.size();   
        return answer;
    }
    
    public int[] next() {
        if (!(index < remaining.size())) {  
            throw new NoSuchElementException("No more permutations.");
        }

        perm[depth] = remaining.get(index); 

        if (child != null) {
	    child.next();

	    // Once the child is exhausted this level advances. When index reaches the end no new child
	    // is made and hasNext turns false, which in turn advances the parent.
	    if (!child.hasNext()) {
		// all permutations in child was iterated
		index++;
		if (index < remaining.size()) {
		    MyIntVec vec = (MyIntVec) remaining.clone();
		    vec.remove(index);
		    child = new PermutationIterator(vec, perm, first); 
		}
	    }
	}else {
            // remaining.size()==1, 
            index++;
        }

        int[] cloned_perm = new int[perm.length];
        System.arraycopy(perm, 0, cloned_perm, 0, cloned_perm.length);

        return cloned_perm;
    }

    private class MyIntVec {

	public ArrayList numbers = null;

	MyIntVec() {
	}

	MyIntVec(int n) {
	    numbers = new ArrayList(n);
	}

	MyIntVec(int[] v) {
	    numbers = new ArrayList(v.length);
	    for (int i = 0; i < v.length; i++) 
	      this.add(v[i]);
	}

	public void add(int n) {
	    int [] arr = new int[1];
	    arr[0] = n;
	    numbers.add(arr);
	}

	public int get(int i) {
	    int [] arr = (int[])numbers.get(i);
	    return arr[0];
	}
	
	public int remove(int i) {
	    int [] arr = (int[])numbers.remove(i);
	    return arr[0];
	}

	public int size() {
	    return numbers.size();
	}

	public Object clone() {
	    MyIntVec ans = new MyIntVec();
	    // This is a shallow copy: the one-element int arrays are shared but never modified, so
	    // removing from the copy leaves the original list intact.
	    ans.numbers = (ArrayList)numbers.clone();
	    return ans;
	}



    }
}
