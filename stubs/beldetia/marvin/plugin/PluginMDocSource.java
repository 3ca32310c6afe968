package beldetia.marvin.plugin;

import beldetia.struc.MDocument;

import java.util.Iterator;

/**
 * Plain stand-in for the host program's source of result documents: the host takes the documents of a plug-in's
 * result from the iterator and shows each with its label.
 */
public class PluginMDocSource {
    /** gives the documents (MDocument) one by one */
    protected final Iterator iterator;
    /** number of documents */
    protected final int size;

    public PluginMDocSource(Iterator iterator, int size) {
        this.iterator = iterator;
        this.size = size;
    }

    /**
     * @param id 0-based index of the document
     * @param mdoc the document
     * @return the label shown with the document; here the 1-based number
     */
    public String getDocLabel(int id, MDocument mdoc) {
        return String.valueOf(id + 1);
    }
}
