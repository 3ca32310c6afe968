/*
 * Growable list stored as a chain of fixed-size blocks, so adding never copies existing items.
 * Each block holds blockSize items and uses its extra last slot to point to the next block. Index
 * n lives in block n/blockSize at slot n%blockSize; with blockSize 10, index 23 follows two links
 * and lands in slot 3.
 */
package beldetia.marvin.modelling.util;

public class myList {
   private Object [] items = null;
   private int count = 0;
   private int blockSize = 0;

   public myList( int maxSize) {
     if (maxSize<10) maxSize = 10;
     blockSize = maxSize;
     items = new Object[blockSize+1];
     for (int i=0; i<items.length;i++) items[i]=null;
   }

   /**
    * This only resets the count. Blocks and stored references stay, and later adds overwrite them.
    */
   public void empty() {
     count = 0;
   }

   public int add(Object s) {
     Object [] os = items;
     for (int i=count/blockSize; i>0; i--) {
       if (os[blockSize]==null) {
          os[blockSize] = new Object[blockSize+1]; 
       }
       os = (Object[])os[blockSize];
     }
     os[count%blockSize]= s;
     return count++;
   }

   public Object get(int n) {
     if (n<0) return null;
     Object [] os = items;
     for (int i=n/blockSize; i>0; i--) {
       if (os!=null) os = (Object[])os[blockSize];
     }
     if (os!=null) return os[n%blockSize];
     else return null;
   }

   public void swap( int n1, int n2) {
      Object o = this.get(n1);
      this.replace(n1, this.get(n2));
      this.replace(n2, o);
   }

   public void replace(int n, Object s) {
     if (n<0) {
       System.err.println("Replace non existing");
       return;
     }
     Object [] os = items;
     for (int i=n/blockSize; i>0; i--) {
       if (os != null) os = (Object[])os[blockSize];
     }
     if (os != null) {
       os[n%blockSize] = s;
     } else {
       System.err.println("Replace non existing");
     }
   }

   public int size() {
     return count;
   }
}
