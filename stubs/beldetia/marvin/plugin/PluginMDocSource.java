package beldetia.marvin.plugin;

import beldetia.struc.MDocument;

import java.util.Iterator;

/**
 * Plain stand-in for the host program's source of result documents: the host takes the documents of a plug-in's
 * result from the iterator and shows each with its label.
 */
public class PluginMDocSource {

    /**
     * @param iterator gives the documents (MDocument) one by one
     * @param size number of documents
     */
    public PluginMDocSource(Iterator iterator, int size) {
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
