/*
 * Converts objects to a line-based text form and back by reflection. itemToString writes a value
 * as its class name followed by its content between lines holding { and }, recursing into object
 * arrays, and toString(GuardedObject) writes each declared field as a >F line plus such an item.
 * The readers walk the same form with a newline StringTokenizer: getStringBlock cuts out one
 * braced block, and fromString and arrayFromString rebuild values from a class name and a block
 * through a one-String constructor, with special forms for Molecule, BitSet and arrays. Most
 * conversion errors are printed, and the value concerned is skipped, left null or left at its
 * default.
 */
package beldetia.marvin.modelling.util;

import beldetia.struc.Molecule;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.security.GuardedObject;
import java.util.BitSet;
import java.util.StringTokenizer;
import java.util.Vector;

public abstract class StringConversionUtility {
    public static final String ENCAPSULATOR = "MoleculeEncapsulator";

    /**
     * Writes only fields declared by the runtime class itself, not inherited ones, and leaves out
     * this$0, the outer-instance reference of an inner class. An exception on one field is printed
     * and writing goes on with the next; go_.getObject() runs the guard's check first.
     */
    public static String toString(GuardedObject go_) {
        Object obj_ = go_.getObject();
        StringBuffer sb_ = new StringBuffer();

        Class c_ = obj_.getClass();
        Field[] fs_ = c_.getDeclaredFields();
        Object o_;
        String[] fieldNames_ = new String[fs_.length];
        for (int i = 0; i < fs_.length; i++) {
            Field f_ = fs_[i];
            if (!f_.getName().equals("this$0")) {
                fieldNames_[i] = f_.getName();

                sb_.append(">F " + fieldNames_[i] + "\n");
                try {
                    f_.setAccessible(true);
                    if (f_.isAccessible()) {
                        o_ = f_.get(obj_);
                        String str_ = StringConversionUtility.itemToString(o_);
                        sb_.append(str_ + "\n");
                    } else {
                        System.err.println(c_.getName() + "." + fieldNames_[i] + " is not accessible.");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return sb_.toString();
    }

    /**
     * Example: Integer 5 gives the lines java.lang.Integer, {, 5 and }, and int[]{1,2} gives [I,
     * {, ' 1 2' with a leading space, and }. Object-array elements are written one after another
     * inside the braces, a null element as the line null; a null argument returns null without a
     * newline.
     */
    public static String itemToString(Object obj_) {
        if (obj_ == null) {
            return "null";
        }
        StringBuffer sb_ = new StringBuffer();
        Class c_ = obj_.getClass();
        if (c_.isArray()) {
            sb_.append(c_.getName());
            sb_.append("\n{\n");

            int l_ = Array.getLength(obj_);
            if (c_.getComponentType().isPrimitive()) {
                for (int i = 0; i < l_; i++) {
                    sb_.append(" " + Array.get(obj_, i).toString());
                }
                sb_.append("\n");
            } else {
                for (int i = 0; i < l_; i++) {
                    sb_.append(StringConversionUtility.itemToString(Array.get(obj_, i)));
                    if (Array.get(obj_, i) == null) {
                        sb_.append("\n");
                    }
                }
            }
            sb_.append("}\n");
        } else {
            String cn_ = c_.getName();
            sb_.append(cn_);
            sb_.append("\n{\n");
            // Molecule and BitSet are matched by exact class name, so their subclasses go through
            // plain toString.
            if (cn_.equals(Molecule.class.getName())) {
                sb_.append((new MoleculeWithExtraProperties((Molecule) obj_)).toString());
                sb_.append("\n");
            } else if (cn_.equals(BitSet.class.getName())) {
                sb_.append(bitSetToString((BitSet) obj_));
                sb_.append("\n");
            } else {
                sb_.append(obj_.toString());
                sb_.append("\n");
            }
            sb_.append("}\n");
        }
        return sb_.toString();
    }

    /**
     * Consumes lines up to the brace matching the first { and returns the lines between the outer
     * braces, nested braces included; e.g. {, [I, {, ' 1 2', }, } give [I, {, ' 1 2', }. If the
     * first line is not {, it and all remaining lines are returned joined by newlines, which
     * passes a bare value such as 5 through unchanged.
     */
    public static String getStringBlock(StringTokenizer st_) {
        int depth_ = 0;
        StringBuffer sb_ = new StringBuffer();
        while (st_.hasMoreTokens()) {
            String str_ = st_.nextToken();
            if ((depth_ == 0) && (!str_.equals("{"))) {
                sb_.append(str_);
                while (st_.hasMoreTokens()) {
                    str_ = st_.nextToken();
                    if (str_.length() == 0) {
                        continue;
                    }
                    sb_.append("\n" + str_);
                }
                return sb_.toString();
            }
            if (str_.length() == 0) {
                continue;
            }
            if (str_.equals("}")) {
                // Depth drops before the copy test and rises after it, so neither outermost brace
                // is copied.
                --depth_;
            }
            if (depth_ > 0) {
                if (sb_.length() == 0) {
                    sb_.append(str_);
                } else {
                    sb_.append("\n" + str_);
                }
            }
            if (str_.equals("{")) {
                ++depth_;
            }
            if (depth_ == 0) {
                return sb_.toString();
            }
        }
        return sb_.toString();
    }

    /**
     * type_ must be an array class. For primitive components s_ is the element line with its first
     * character, the leading space, dropped and split on spaces and newlines; e.g. ' 1 2' for
     * int[] gives int[]{1,2}. For object components s_ holds, per element, a class-name line
     * followed by its block.
     */
    private static Object arrayFromString(Class type_, String s_) {
        Class ct_ = type_.getComponentType();
        Object ret_ = null;
        if (ct_.isPrimitive()) {
            Object a_ = null;
            StringTokenizer st_;
            if (s_.length() > 1) {
                st_ = new StringTokenizer(s_.substring(1), " \n");
            } else {
                st_ = new StringTokenizer("", " \n");
            }
            int l_ = st_.countTokens();
            ret_ = Array.newInstance(ct_, l_);
            if (l_ > 0) {
                try {
                    // The parser is the String constructor of the wrapper type, taken from element
                    // 0 of the fresh array, which Array.get returns boxed; an exception ends the
                    // loop and leaves the remaining elements at their default.
                    Constructor c_ = Array.get(ret_, 0).getClass().getConstructor(new Class[]{String.class});
                    for (int i = 0; i < l_; i++) {
                        Array.set(ret_, i, c_.newInstance(new Object[]{st_.nextToken()}));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            StringTokenizer st_ = new StringTokenizer(s_, "\n");
            Vector v_ = new Vector();
            Object o_ = null;
            while (st_.hasMoreTokens()) {
                String str_ = st_.nextToken();
                if (str_.equals("null")) {
                    v_.addElement(null);
                    continue;
                }
                Class c_ = null;
                try {
                    // For an unknown class the block is still read below, so the tokenizer stays
                    // aligned, and the element is then dropped, shortening the array.
                    c_ = Class.forName(str_);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                String obj_ = StringConversionUtility.getStringBlock(st_);
                if (c_ == null) {
                    continue;
                }
                Object b_ = null;
                if (c_.isArray()) {
                    b_ = StringConversionUtility.arrayFromString(c_, obj_);
                } else {
                    b_ = StringConversionUtility.fromString(str_, obj_);
                }
                v_.addElement(b_);
            }
            Object a_ = Array.newInstance(ct_, v_.size());
            for (int i = 0; i < v_.size(); i++) {
                Array.set(a_, i, v_.elementAt(i));
            }
            ret_ = a_;
        }
        return ret_;
    }

    /**
     * Fills the object held by go_ from text in the toString(GuardedObject) form and returns that
     * same object; an array is instead rebuilt as a new array. Each entry is a >F line, a
     * class-name line and, unless that class is null, a block. A value that fails to build is
     * printed and its field left unchanged; a null class line assigns null; a field that cannot be
     * found or set is skipped silently.
     */
    public static Object fromString(GuardedObject go_, String str_) {
        Object obj_ = go_.getObject();
        Class c_ = obj_.getClass();
        Object ret_ = null;
        if (c_.isArray()) {
            ret_ = StringConversionUtility.arrayFromString(c_, str_);
        } else {
            StringTokenizer st_ = new StringTokenizer(str_, "\n");
            while (st_.hasMoreTokens()) {
                // getFieldNameFromString gives null for a line without the >F prefix;
                // getDeclaredField then throws and that entry is not assigned.
                String fn_ = StringConversionUtility.getFieldNameFromString(st_.nextToken());
                String cn_ = st_.nextToken();
                Object o_ = null;
                if (!cn_.equals("null")) {
                    String prsd_ = StringConversionUtility.getStringBlock(st_);
                    if (!prsd_.equals("null")) {
                        try {
                            Class co_ = Class.forName(cn_);
                            if (co_.isArray()) {
                                o_ = StringConversionUtility.arrayFromString(co_, prsd_);
                            } else if (cn_.equals(Molecule.class.getName())) {
                                o_ = new MoleculeWithExtraProperties(prsd_);
                            } else if (cn_.equals(BitSet.class.getName())) {
                                o_ = bitSetFromString(prsd_);
                            } else {
                                // Other classes need a public constructor taking one String;
                                // getConstructor throws otherwise, which the catch below turns
                                // into a skipped field.
                                Constructor cs_ = co_.getConstructor(new Class[]{String.class});
                                if (cs_ != null) {
                                    o_ = cs_.newInstance(new Object[]{prsd_});
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            System.err.println("Data:\n" + prsd_);
                            continue;
                        }
                    }
                }
                Field f_ = null;
                try {
                    f_ = c_.getDeclaredField(fn_);
                    f_.setAccessible(true);
                    if (f_.isAccessible()) {
                        f_.set(obj_, o_);
                    }
                } catch (Exception ex) {
                }
            }
            ret_ = obj_;
        }
        return ret_;
    }

    /**
     * Instantiates an Object on the basis of its String description.
     * The method calls a constructor with a single String parameter
     * to set the value of the object.
     *
     * @param str_ the String description of the object
     * @return newly created object
     */
    public static Object fromString(String str_) {
        StringTokenizer st_ = new StringTokenizer(str_, "\n");
        Object ret_ = StringConversionUtility.fromString(st_.nextToken(), StringConversionUtility.getStringBlock(st_));

        return ret_;
    }

    /**
     * A class name of null yields null, and Molecule and BitSet read src_ directly. Other classes
     * read src_ through getStringBlock, which passes bare content through, and use a one-String
     * constructor found with getDeclaredConstructor; any failure is printed and null is returned.
     */
    public static Object fromString(String cn_, String src_) {
        if (cn_.equals("null")) {
            return null;
        }

        if (cn_.equals(Molecule.class.getName())) {
            return new MoleculeWithExtraProperties(src_);
        }
        if (cn_.equals(BitSet.class.getName())) {
            return bitSetFromString(src_);
        }

        StringTokenizer st_ = new StringTokenizer(src_, "\n");
        Object ret_ = null;

        String prsd_ = StringConversionUtility.getStringBlock(st_);
        try {
            Class co_ = Class.forName(cn_);
            if (co_.isArray()) {
                ret_ = StringConversionUtility.arrayFromString(co_, prsd_);
            } else {
                Constructor cs_ = co_.getDeclaredConstructor(new Class[]{String.class});
                if (cs_ != null) {
                    ret_ = cs_.newInstance(new Object[]{prsd_});
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret_;
    }

    private static String getFieldNameFromString(String line_) {

        String ret_ = null;

        int i = line_.indexOf(">F ");
        if (i == 0) {
            ret_ = line_.substring(3);
        }
        return ret_;
    }

    /**
     * length() is the index after the highest set bit, so trailing clear bits are not written:
     * bits {0,2} give 101 and an empty BitSet gives an empty string.
     */
    public static String bitSetToString(BitSet bitSet_) {
        String str_ = new String();
        for (int i = 0; i < bitSet_.length(); i++) {
            if (bitSet_.get(i)) {
                str_ += "1";
            } else {
                str_ += "0";
            }
        }
        return str_;
    }

    /**
     * Each 1 at position i sets bit i and any other character leaves it clear, so 101 gives {0,2}.
     */
    public static BitSet bitSetFromString(String str_) {
        BitSet ret_ = new BitSet(str_.length());
        for (int i = 0; i < str_.length(); i++) {
            if (str_.substring(i, i + 1).equals("1")) {
                ret_.set(i);
            }
        }
        return ret_;
    }
}
