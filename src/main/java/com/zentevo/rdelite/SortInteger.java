package com.zentevo.rdelite;

import java.util.Vector;

/**
 * A Vector that must hold only Integer elements; sort() casts each one and orders them ascending
 * in place.
 */
public class SortInteger extends Vector {

    public void sort() {
        // An empty or single-element vector gives r <= l, so nothing happens.
        this.quickSort(0, this.size()-1);
    }

    // quickSort a subarray code[l...r] and interval inclusive
    private void quickSort(int l, int r) {
        if (r > l) {
            // partition[l..r] about pivotindex,
            Object pivot = elementAt(r);
            int i = l-1;
            int j = r;
            while (true) {
                while (lessThan(elementAt(++i), pivot)); //Move i up until code[i] is not less than code[pivot].
                while (j>0 && !lessThanOrEqual(elementAt(--j), pivot)); //Move j down until code[j] less than or equal to code[pivot] or we've reached the top..
                if (i >= j) break; // if order unchanged then quit
                swap(i,j); // else swap code[i] and code[j]
            }
            //postcondition  code[p] < code[pivot] for all p with l <= p < i
            // code[p] > code[pivot] for all p with i < p <= r
            // swap code[i] and code[r] so the pivot is in place
            swap(i,r);
            quickSort(l, i-1);   // quickSort left partition
            quickSort(i+1, r); // quickSort right partition
        }
    }

    private void swap(int i, int j) {
        Object tmp = elementAt(i);
        setElementAt(elementAt(j), i);
        setElementAt(tmp, j);
    }

    private boolean lessThan(Object a , Object b) {
        if (((Integer)a).intValue() < ((Integer)b).intValue()) {
            return true;
        } else {
            return false;
        }
    }

    private boolean lessThanOrEqual(Object a , Object b) {
        if (((Integer)a).intValue() <= ((Integer)b).intValue()) {
            return true;
        } else {
            return false;
        }
    }

    
}
