package beldetia.marvin.modelling.gui;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

/**
 * Iterates over the molecules in a list of files, file by file; "-" reads standard input. A file
 * that cannot be opened is dropped from the list. In cyclic mode, reading goes back to the first
 * file after the last.
 */
public class MoleculeLoader implements Iterator<Molecule>{

    /**
     * Molecule read ahead by hasNext or readMolecule; next hands it out and clears it.
     */
    Molecule pendingMolecule = null;
    /**
     * Index in uris of the open file; -1 until the first file is opened.
     */
    int fileIndex = -1;
    MolImporter currentImporter = null;

    private boolean standardize = false;
    private boolean cyclicMode = false;
    /**
     * True when hasNext has already read pendingMolecule, so repeated hasNext calls do not consume
     * input.
     */
    private boolean prefetched = false;
    /**
     * Scratch arrays for sameMolecules, shared by all calls and reallocated only when the atom
     * count changes.
     */
    private static int[] grInv = null;
    private static int[] tmpGrInv = null;
    private Vector<String> uris = new Vector<String>();
    
    /**
     * rc is not stored. A null path leaves the list empty until add is called.
     */
    public MoleculeLoader(MViewPlayer rc, String filepath){
    	if(filepath != null){
    		this.uris.addElement(filepath);
    	}
    }

    public MoleculeLoader(String filepath){
        if(filepath != null) uris.addElement(filepath);
    }
    
    public MoleculeLoader(MViewPlayer rc, String[] filepaths){
        if(filepaths != null){
        	for(int i=0;i<filepaths.length;i++){
        		uris.addElement(filepaths[i]);        		
        	}
        }
    }

    public MoleculeLoader(String [] filepaths){
        if(filepaths != null){
            for(int i=0;i<filepaths.length;i++){
                uris.addElement(filepaths[i]);
            }
        }
    }

    @Override
    public boolean hasNext() {
        if(uris.size() == 0) return false;
        // A new file is opened only when the current importer yields nothing more.
        if(!prefetched && readMolecule() == null){
            // Without cyclic mode, reading stops after the last file. With it, the modulo wraps
            // the index: with 3 files, index 2 becomes 0.
            if(fileIndex < uris.size() -1 || isCyclicMode()){
                fileIndex ++;
                fileIndex = fileIndex % uris.size();

                boolean ok = false;
                do{
                    try {
                        if(currentImporter != null) currentImporter.close();
                        boolean useSystemIn = uris.elementAt(fileIndex).equals("-");
                        currentImporter = useSystemIn ? new MolImporter(System.in) :
                                new MolImporter(uris.elementAt(fileIndex));
                        ok = true;
                    }catch(IOException ex){
                        System.err.println("MolImporter: " + ex.getMessage());
                        // An unopenable file is removed for good, so later cycles skip it. The
                        // index is clamped to the last remaining entry and becomes -1 on an empty
                        // list, which ends the retry loop.
                        uris.removeElementAt(fileIndex);
                        ok = false;
                        // update the filecount permanently;
                        fileIndex = Math.min(uris.size() -1, fileIndex);
                    }
                    //
                    // assert that the new fileIndex really points to a valid import URLs.
                    //
                }while(!ok && fileIndex > -1);
                
                // The second readMolecule returns the cached pendingMolecule and does not read
                // again.
                prefetched = readMolecule() != null;
                return readMolecule() != null;
            }
            return false;
        }
        return true;
    }
       
    public void add(String filepath){
        uris.addElement(filepath);
    }

    /**
     * Returns null, not NoSuchElementException, when no molecule is left.
     */
    public Molecule next() {
        if(!prefetched && !hasNext()){
            return null;
        }

        
        Molecule mol = pendingMolecule;
        pendingMolecule =null;        
        prefetched = false;
        return mol;
    }

    public void remove() {
    	
    }

    public Molecule[] loadMolecules(String [] filepaths){
    	return loadMolecules(filepaths,false);
    }

    /**
     * Reads every molecule of every file in order. An I/O error stops reading but keeps the
     * molecules already read. Returns null for null input or when nothing was read, never an empty
     * array.
     */
    public Molecule [] loadMolecules(String [] filepaths, boolean standardize){
        if(filepaths == null) return null;
        Vector ret_val = new Vector();
        try{
	       	for(int i = 0;i<filepaths.length;i++){
	            MolImporter mi = new MolImporter(filepaths[i]);
	            Molecule next_mol = null;
	            do{
	            	next_mol = mi.read();
	            	if(next_mol != null){	            		
	            		ret_val.addElement(next_mol);
	            	}
	            } while(next_mol != null);
	        }
	    } catch(IOException e){
	    	System.err.println(e.getMessage());
	    }
    	
        if(ret_val.size() == 0) return null;
        
        Molecule[] retMolecules = new Molecule[ret_val.size()];
        ret_val.toArray(retMolecules);
        return retMolecules;
    }

    /**
     * Returns the cached molecule if there is one, else reads from the current importer. Returns
     * null at end of input, with no importer, or after a logged read error.
     */
    private Molecule readMolecule(){
        if(pendingMolecule != null){
            return pendingMolecule;
        }
        if(currentImporter == null){
            return null;
        }

        try{
            this.pendingMolecule = currentImporter.read();
            if(pendingMolecule != null && standardize){
            }            
        }catch(IOException ex){
            System.err.println("MolImporter read: " + ex.getMessage());
            return null;
        }

        return pendingMolecule;
    }

	public boolean isStandardize() {
		return standardize;
	}

	public void setStandardize(boolean standardize) {
		this.standardize = standardize;
	}

	public boolean isCyclicMode() {
		return cyclicMode;
	}

	public void setCyclicMode(boolean cyclicMode) {
		this.cyclicMode = cyclicMode;
	}
	
	/**
	 * Molecules are equal when they have the same atom count and identical graph invariant arrays,
	 * compared position by position. The same object, including two nulls, counts as equal.
	 */
	public static boolean sameMolecules(Molecule a, Molecule b){
		if(a == b) return true;
		if(a == null || b == null) return false;
		
		if(a.getAtomCount() != b.getAtomCount()){
			return false;
		}
		
		if(grInv == null || grInv.length != a.getAtomCount()){
			grInv = new int[a.getAtomCount()];
		}
		
		a.getGrinv(grInv);
		
		if(tmpGrInv == null || tmpGrInv.length  != grInv.length){
			tmpGrInv = new int[grInv.length];
		}
		
		b.getGrinv(tmpGrInv);
		
		for(int i = 0;i<tmpGrInv.length;i++){
			if(grInv[i] != tmpGrInv[i]){
				return false;
			}
		}
		return true;
	}
	
}
