package beldetia.marvin.modelling.build;

import beldetia.common.util.IntVector;
import beldetia.core.util.BondTable;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.modelling.debug.ErrPrint;
import beldetia.marvin.modules.CommonStructureSearch;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.util.BitSet;
import java.util.Vector;

public class FragmentMine
{
	public class FFilter implements FileFilter
	{
		public FFilter(String Suffix) {
			filterSuffix = Suffix;
		}
		public boolean accept(File file) {
			String name = file.getName();
			int filterL = name.length() - filterSuffix.length();
			if (name.lastIndexOf(filterSuffix) == filterL) {
				return true;
			} else {
				return false;
			}
		}
	} /* FFilter */
	
	
	public class SearchTarget 
	{
		SearchTarget() {
			this.original = null;
			this.atomList = null;
			this.matchList = null;
		}
		SearchTarget(Molecule original, int[] atomList) {
			this.original = original;
			this.atomList = atomList;
			this.matchList = null;
		}
		public Molecule original;
		public int[] atomList;
		public Molecule target;
		public int[] targetList; /* Guaranteed to be of length target.atomcount */
		public Fragment match; /* It should be either the largest fragment fully containing target, or it is crippleFML */	
		public int[] matchList;  /* after findMatchingFragment target:match-> targetList[i]:matchList[i] */
		public Vector matchVec = null;
	}; /* SearchTarget */


	public class Fragment 
	{
		int parent = -1;
		IntVector children = null; 
		Molecule molecule = null;
		int counter = 0;
	
		public Fragment(Molecule mol, int par, IntVector ch) {
			parent = par;
			children = ch;
			molecule = null;
			molecule = mol.cloneMolecule();
		}
		Fragment() {};

		public void  count() {
			counter++;
		}

	}; /* Fragment */


	/* --------------------------------- */
	
	/* Atomic number of the dummy atoms of a cripple fragment */
	static final int dummyAtno = 131;

	public Vector fragVec = null;
	
	public boolean centerMine = false;
		
	/* This should be a more convenient extension, such as ".fml" */
	static String fileExtension = "sdf";
	/* This is the file contining the fragment database, 
		the extension is appended to basePath automatically */
	static String basePath = null;
	/* If true, then the database is stored in a single file */
	static boolean singleFile = true;
	/* Generate 3D conformers for new fragments */
	static boolean cleanConformers = false;
	/* turns debugging printouts on */
	static boolean debug = false;
	

	/* -------------------------- */

	/* Accepts the files having the fragment file extension */
	FFilter filter = new FFilter("." + fileExtension); 

	IntVector rootIndices = new IntVector();

	/* For accepting filenames; set by the FFilter constructor */
	String filterSuffix;
	

	public FragmentMine () 
	{
		fragVec = new Vector();
	}


	public FragmentMine (String fName)
	{
		basePath = fName;
		fragVec = new Vector();
		read(fName);
		if(fragVec.size() > 0) {
			/* center mine if we have the center as the first fragment */
			centerMine = ((Fragment)fragVec.elementAt(0)).molecule.getAtomCount() == 1 ? true : false;
		}
	} /* FragmentMine Constructor */

/* --------------------------------------------------------------------------------- */

	/* Once  a match was found (was certain in the construction phase that the fragment is in the FM) 
		  one needs to match the target and the found fragment, to find the atom indices.
	   frag.getstruc().match(target) is not good enough: '*'-s have to be taken into account carefully!
		
	   The task: Filling in the atom list for matching!

	   The method:
	    - Mask off all atoms not having a '*' counterpart (the new molecule will be used as target)
		- Count the '*'-s, and mask off those atoms that are bound to them
		  and notify the non-'*' atoms that they will not be searched for.
	 */
	SearchTarget makeTarget(SearchTarget st) 
	{	
		System.err.println("Enter makeTarget:");

		Molecule original = st.original;
		int[] original_list = st.atomList;
		if(original == null) return null; /* nothing much to do... */

		int[] ol_copy;
		IntVector keep_vec = new IntVector(original_list.length); /* atoms to be kept from the target for the fragment */
		BitSet keep_bs = new BitSet(); /* copy of keep_vec for faster access as a BitSet */
		for(int i = 0; i < original_list.length; i++) {
			keep_bs.set(original_list[i]);
			keep_vec.addElement(original_list[i]);
		}
		ol_copy = original_list.clone();

		Molecule target;
		target = (Molecule) original.cloneMolecule();
		/* OK, we can start cutting now */
		int[][] ctab = target.getCtab();
		BondTable bt = target.getBondTable();
		MolBond[] ba = target.getBondArray();

		if(ol_copy.length == 1) { /* center_mine is true */
			int center = ol_copy[0];
			for(int i = 0; i < ctab[center].length; i++) {
				keep_vec.addElement(ctab[center][i]);
				keep_bs.set(ctab[center][i]);
			}
			ol_copy = new int[keep_vec.size()];
			keep_vec.copyInto(ol_copy);
		}

		/* All atoms are kept in the beginning: */
		for(int i = 0; i < target.getAtomCount(); i++) {
			target.getAtom(i).setSelected(true);
		}
		for(int i = 0; i < ol_copy.length; i++) {
			target.getAtom(ol_copy[i]).setSelected(false);
		}

		int ai;
		int aj;
		int new_counter = 1;
		while(new_counter != 0) {
			new_counter = 0;
			int[] visits = new int[target.getAtomCount()];
			for(int i = 0; i < ol_copy.length; i++) {
				ai = ol_copy[i];
				for(int j = 0; j < ctab[ai].length; j++) {
					boolean isSingleBond = true;
					boolean isUnsaturated = true;
					aj = ctab[ai][j];
					target.getAtom(aj).setSelected(false);
					isSingleBond = 
						(ba[bt.getBondIndex(ai, aj)].getType() != MolBond.SINGLE) && 
						(ba[bt.getBondIndex(ai, aj)].getType() != MolBond.AROMATIC);
						isUnsaturated = false;
					for(int k = 0; k < ctab[aj].length; k++) {
					/* Now we have to check bounded atoms */
						int ak = ctab[aj][k];
						isUnsaturated = !((!isUnsaturated) && (
							(target.getAtom(ak).isSelected()) || 
							(keep_bs.get(ak)) ));
					}

					visits[aj]++;
					if(!keep_bs.get(aj) && ((visits[aj] > 1) || isSingleBond || isUnsaturated) ){
						/* Now it is in the keep list */
						target.getAtom(aj).setSelected(false);
						keep_vec.addElement(aj);
						keep_bs.set(aj);
						new_counter++;
					}
				}
			}
			if(new_counter != 0) {
				ol_copy = new int[keep_vec.size()];
				keep_vec.copyInto(ol_copy);
			}
		}

		for(int i = 0; i < ol_copy.length; i++) {
			ai = ol_copy[i];
			for(int j = 0; j < ctab[ai].length; j++) {
				aj = ctab[ai][j];
				if(!keep_bs.get(aj)) {
					target.getAtom(aj).setAtno(1);
					target.getAtom(aj).setCharge(0);
					target.getAtom(aj).setRadical(0);
					if(target.getAtom(aj).isSelected() != false) {
						System.err.println("Consistency error in makeTarget.");
						throw new UnsupportedOperationException("makeTarget");
					}
				}
			}
		}

		/* transferring targetList */
		keep_vec.sort();
		int[] ktmp = new int[keep_vec.size()];
		keep_vec.copyInto(ktmp);


		for (int i = 0; i < target.getAtomCount(); ) {
			if(target.getAtom(i).isSelected()) {
				target.removeAtom(i);
			} else {
				i++;
			}
		}
		target.hydrogenize(false); /* just made aromatics without hydrogens */

		st.target = target;
		st.targetList = new int[keep_vec.size()];
		keep_vec.copyInto(st.targetList);
		return st;
	}; /* makeTarget */

/* ------------------------------------------------------------------------------------------ */
	
	/* WrapperFunctions */

	public SearchTarget findFragment(Molecule original, int[] original_list)
	{
		SearchTarget st = new SearchTarget();;
		st = makeTarget(new SearchTarget(original, original_list));
		st = searchTarget(st);
		if(st != null && st.match != null && st.match.children == null)
			return st;
		return null;
	}; /* findFragment(Molecule, int[] ) */


	public Fragment findFragment(Molecule original)
	{
		SearchTarget st = new SearchTarget();;
		st.target = original;
		st.targetList = new int[original.getAtomCount()];
		for(int i = 0; i < st.targetList.length; i++) st.targetList[i] = i;
		st = searchTarget(st);
		Fragment tmp = st.match;
		if(tmp != null && tmp.children != null) tmp = null;
		return tmp;
	}; /* findFragment(Molecule) */

	public boolean addFragment(Molecule original, int[] original_list)
	{
		SearchTarget st = new SearchTarget();;
		st = makeTarget(new SearchTarget(original, original_list));
		return addFragment(st.target);
	} /* addFragment(Molecule molecule, int[] original_list) */

	public boolean addFragment(Molecule molecule) {
		int vecSize = fragVec.size(); 
		Fragment branch = findMatchingFragment(molecule);
		int branchIndex;

		/* Two cases:
		 * branch is null or branch != null
		 * IMPORTANT If branch != null, branch has to be a root
		 */
		
		if (branch != null) {
			if (branch.children == null) return false;
			/* The leaf is partial: */
			/* The new fragment is either its common substructure, or has no common substructure with it */
			if(branch.parent != -1) {
				System.err.println("Consistency error in addFragment.");
				ErrPrint.errPrint("Not added fragment:", molecule);
				ErrPrint.errPrint("Partial match found in addFragment:", branch.molecule);
				return false;
			} else { /* OK, we put the new frag as the root's child */
				branchIndex = fragVec.indexOf(branch);
			}
		} else {
			/* No root fragment found, we create a new, fully dummy atom Fragment */
			/* molecule fragments are to be handled
			 * as fragVec sisters in any case
			 */
			Molecule crippleMolecule = molecule.cloneMolecule();
			crippleMolecule.setDim(0); /* otherwise this operation is pointless... */
			crippleMolecule.hydrogenize(false);
			int cnum = dummyAtno;
			for(int i = 0;i < crippleMolecule.getAtomCount(); i++) {
				crippleMolecule.getAtom(i).setAtno(cnum);
			}
			Fragment cripple = new Fragment(crippleMolecule, -1, new IntVector());
			branchIndex = fragVec.size();
			rootIndices.addElement(branchIndex); /*  Distinguished cripple fragment that does not need any matching */
			fragVec.addElement(cripple);
			branch = cripple;
		}

		/* We now have a root Fragment, branch.
			This is where we have to put in the new child.
		*/
		
		Molecule mol2 = molecule.cloneMolecule();
		mol2.setDim(0); /* This is the molFile of the structure */
		mol2.hydrogenize(false);
		
		Fragment leaf = new Fragment(mol2, branchIndex, new IntVector());
		vecSize = fragVec.size();
		branch.children.addElement(vecSize);
		fragVec.add(leaf);
		
		mol2 = molecule.cloneMolecule();

		if(mol2.getDim() != 3) {
			mol2.setDim(0); /* This look preposterous, I know... */
			mol2.hydrogenize(true);
		}

		if(mol2.getDim() != 3 && cleanConformers) {
			try {
				 mol2.clean(3, "S{conformers}[acceptfault][timestamp]");
				 System.err.println("Clean done.");
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}

		Fragment structure = new Fragment(mol2, vecSize, null);
		vecSize = fragVec.size();
		leaf.children.addElement(vecSize);
		fragVec.add(structure);

		branch = findMatchingFragment(molecule);
		if ((branch == null) || (branch.children != null)) {
		/* This should not happen, but who knows... */
			ErrPrint.errPrint("Adding fragment failed:", molecule);
			dump();
			unLinkFragment(fragVec.size() - 1);
			return false;
		}

		System.err.println("Adding fragment was succesful: " + fragVec.size() );

		if(fragVec.size() % 1000 == 0) {
			System.err.println("Storing fragments: " + fragVec.size());
			write();
		}

		return true;
	} /* addFragment(Molecule) */


	public boolean unLinkFragment(int index) {
		int fromCheck = index;
		Fragment unlinkFragment = (Fragment) fragVec.elementAt(fromCheck);
		int toCheck = unlinkFragment.parent;
		removeLastIfIndex(fragVec, index);

		while (toCheck != -1) {
			Fragment parent = (Fragment) fragVec.elementAt(toCheck);
			parent.children.removeElement(fromCheck);
			fromCheck = toCheck;
			toCheck = parent.parent;
			if(parent.children == null || parent.children.size() == 0)  {
				removeLastIfIndex(fragVec, toCheck);
			}
		}
		return true;
	}; /* unlinkFragment */

	private boolean removeLastIfIndex(Vector vec, int ind) {
		boolean result = ind == fragVec.size() - 1 ? true : false;
		if(result) {
			vec.removeElementAt(ind);
		}
		return result;
	}; /* removeLastIfIndex */

	
	/* -------------------Searching for the largest possible match ----------------------- */
	/* INVARIANT:
		st.target is of dim 0, containing only real atoms (not *'s), no trivial fragments. 
		Trivial fragments are atoms bound to the ps-s?
	*/
		
	/* remember that there is a maximal atom with atno 131 */


	int findMaxDegreeAtom(Molecule mol) {
		int degreeMax = 0;
		int indexMax = 0;
		int ai;
		int[][] ctab = mol.getCtab();
		for (ai = 0; ai < mol.getAtomCount(); ai++) {
			if(ctab[ai].length > degreeMax) {
				degreeMax = ctab[ai].length;
				indexMax = ai;
			}
		}
		return indexMax;
	}; /* findMaxDegreeAtom */

	Molecule centerAtomMolecule(Molecule mol) {
		int[][] ctab = mol.getCtab();
		int ai = findMaxDegreeAtom(mol);
		Molecule result = null;
		if(ai >= 0) {
			MolAtom ma = mol.getAtom(ai); /* not a clone, so don't modify it! */
			result = new Molecule();
			result.add(ma);
			result.getAtom(0).setImplicitHcount(ctab[ai].length);
		}
		return result;
	};
	

	/* Precondition: findMAtchingFragment called on an non dummy molecule only */



	Fragment findMatchingFragment(Molecule original) 
	{
		if(original == null) return null; /* nothing much to do... */
		SearchTarget st = new SearchTarget();
		st.original = original;
		st.target = original;
		st.targetList = new int[original.getAtomCount()];
		for(int i = 0; i < st.targetList.length; i++) st.targetList[i] = i;
		st.atomList = st.targetList.clone();
		st = searchTarget(st);
		Fragment result = null;
		if(st != null) {
			result = st.match;
		}
		return result;
	};/* findMatchingFragment */



	SearchTarget searchTarget(SearchTarget searchDummy_old) {
		long tick1 = 0;
		long tick2 = 0;
		tick1=System.currentTimeMillis();
		SearchTarget result = null;

		if(searchDummy_old == null || searchDummy_old.target == null) return result;
		Molecule target = searchDummy_old.target;
		CommonStructureSearch cs = new CommonStructureSearch();
		cs.setIgnoreCharge(true);
		cs.setIgnoreQueryProperties(false);
		cs.setTarget(target);
		int[] indices = new int[rootIndices.size()];
		rootIndices.copyInto(indices); /* starting from these roots */
		result = searchFragments(searchDummy_old, indices, cs);
		tick2=System.currentTimeMillis();
		return result;
	}; /* searchTarget */


	SearchTarget searchFragments(SearchTarget searchDummy_old, int[] roots, CommonStructureSearch cs) 
	{
		/* INVARIANT: searchDummy_old and matchList defined */

		SearchTarget searchDummy;

		int check_index = 0;

		int[] mlist = null;

		for(int roott = 0; roott < roots.length; roott++) {
			int index = roots[roott];
			boolean done_the_hs = false;
			Fragment frag = (Fragment)fragVec.elementAt(index);
			Molecule tmpTarget = searchDummy_old.target;

			/* We are either in the original air environment: searchDummy_old is created by makeTarget,
				or we are in a sub-target house, i.e. searchDummy_old is old _and_ in the sub-target!
			*/
			if(!done_the_hs && (frag.children == null) ) {
				done_the_hs = true;
				tmpTarget = searchDummy_old.target.cloneMolecule();
				tmpTarget.hydrogenize(true);
			}

			if(frag.molecule.getAtomCount() == tmpTarget.getAtomCount()) {
				/* Here we have a chance of getting the match with atom count condition: */
				cs.setQuery(frag.molecule); /* The other is tried before */
				cs.setTarget(tmpTarget);
				int old_atomCount = tmpTarget.getAtomCount(); /* count is not decremented in searchFragments! */
				boolean findEqual;

				if(done_the_hs) {
					findEqual = (cs.search() && (cs.getResultSize() == tmpTarget.getAtomCount()) );
					findEqual = findEqual && (tmpTarget.getAtomCount() == frag.molecule.getAtomCount());
					if(findEqual) {
						/* we have found the best match, now try for a super-structure, if there is one */
						cs.setQuery(tmpTarget); /* tmpTarget is a clone，so no harm there... */
						cs.setTarget(frag.molecule);
					}
				} else {
					findEqual = (tmpTarget.getAtomCount() == frag.molecule.getAtomCount());
				}

				try {
					if( findEqual && cs.search()) {
						if(cs.getResultSize() == old_atomCount) { 
							/* in this case, there is a match (1 soln) with atom equal number 
							*  there is either a super structure, oe frag isKeresztfia 
							* this is owr match!  
							*/
							if(done_the_hs) { /* Ther is no support, this fragment matched the super structure of target */
								searchDummy = searchDummy_old;
								mlist = null; /* ... as the original match */
								frag.count(); /* hits ++ */
								/* look for the new match list! */
								searchDummy.match = frag;
								int[] qtl = (int[])cs.getResult(); /* qtl: target index -> frag index; result to the query structure */
								mlist = new int[searchDummy.target.getAtomCount()];
								for(int i = 0; i < mlist.length; i++) mlist[i] = qtl[i];
								searchDummy.matchList = new int[frag.molecule.getAtomCount()];
								for(check_index = 0; check_index < searchDummy.matchList.length; check_index++) {
									searchDummy.matchList[check_index] = -1;
								}
								/* ick, matchList subseteq atomList:
								 * searchDummy_old.matchList[i] -> mlist[i] :
								 * searchDummy_old.matchList[mlist[i]] = searchDummy_old.atomList[i]
								 */
								for(check_index = 0; check_index < mlist.length; check_index++) {
									searchDummy.matchList[mlist[check_index]] = searchDummy.targetList[check_index];
								}
								cs.setTarget(searchDummy.target); /* target is to be restored! */
								return searchDummy; /* a full match */
							} else { 
								/* Ther is support, options come to bear */
								/* I will descend, naively!  */
								SearchTarget sdt = new SearchTarget();
								sdt = searchDummy_old;
								int[] indices = new int[frag.children.size()];
								/* I use int[] matching with cs.search... */
								frag.children.copyInto(indices);
								searchFragments(sdt, indices, cs);
								if(sdt.match == null) {
									if(frag.parent == -1) { /* set match upon the roo if there is match at all */
										sdt.match = frag;
									}
								} else {
									return sdt;
								}
							}
						} 
					}
				}
				catch(Exception e) {
					System.err.println("Error in findMAtchingFragment (return SearchTarget):");
					e.printStackTrace();
					String message = e.getMessage();
					System.err.println("Error message: " + message);
					if("Queue overflow.".equals(message)) {
						return null;
					}
					ErrPrint.errPrintAtomList("tmpList", mlist);
					ErrPrint.errPrintAtomList("targetList", searchDummy_old.targetList); 
					ErrPrint.errPrintAtomList("matchList", searchDummy_old.matchList);
					System.err.println("Actual index is: " + check_index);
					ErrPrint.errPrint("target.original", searchDummy_old.original); 
					ErrPrint.errPrint("target.target:", searchDummy_old.target);
					ErrPrint.errPrint("frag.mol:", frag.molecule); 
					throw new UnsupportedOperationException("makeTarget");
				}
			}
		}
		return searchDummy_old;
	};


/* ----------------------------------------- WRITING AND SAVING ------------------------------------------------- */

	public void read(String fname) 
	{
		if(singleFile) {
			readSingleFile(fname);
		} else {
			File file = new File(fname);
 			int newIndex;
			if(file.exists() && file.isDirectory()) {
				File[] fileArray = file.listFiles(filter);
				for (int i=0; i < fileArray.length; i++) {
					newIndex = readFragment(fileArray[i],-1);
					if(newIndex >= 0) {
						/* ex. dummy fragment was found: */
						rootIndices.addElement(newIndex);	
					}
				};
			}
		}
	}; /* read (fname) */
			
			
	/* We know that fname is valid */
	int readFragment(File file, int parent)
	{
		if(file.isDirectory()) return -1; /* Wrong case, read */

		Fragment result = new Fragment();
		result.parent = parent;
		result.molecule = loadMolecule(file);
		int index = fragVec.size();
		fragVec.addElement(result); /* To have a valid index, not needed */

		String childDir = result.molecule.getProperty("CHILDREN_DIR"); 
		result.children = null;
		if (childDir != null) {
			result.children = new IntVector();
			File sleuthfile = new File(childDir);
			if(sleuthfile.exists() && sleuthfile.isDirectory()) {
				File[] fileArray2 = sleuthfile.listFiles(filter);
				for (int i = 0; i < fileArray2.length; i++) {
					int nextIndex = readFragment(fileArray2[i], index);
					if(nextIndex >= 0) {
						/* ex. dummy fragment was found: */
						result.children.addElement(nextIndex);	
					}
				}
			}
		}

		fragVec.set(index, result);
		return index;
	}; /* readFragment */
	


	public boolean write() /* basePath is a static member */
	{
		return write(basePath);
	}
	/* I do not distinguish between files and directories */
	public boolean write(String fname) 
	{
		if(singleFile) {
			return writeSingleFile(fname);
		} else {
			boolean result = true;
			File file = new File(fname);
			File parentFile = file.getParentFile();
			if((parentFile == null || parentFile.exists()) && ((file.exists() && file.isDirectory()) || file.mkdir())) {
				int rootIndex;
				for(int i = 0; i < rootIndices.size(); i++) {
					rootIndex = rootIndices.elementAt(i);
					result = result && writeFragment(fname, rootIndex, i );
				}
			}

			return result;
		}
	}; /* write(fname) */
		
	/* We know that fname is valid and an existing directory */
	boolean writeFragment(String fname, int index, int number)
	{
		boolean result = true;
		Fragment frag = (Fragment)fragVec.elementAt(index);
		if(frag.children != null) {
			frag.molecule.setDim(0);
		}
		String childDir = fname + File.separator + "Children_" + String.valueOf(number);
		if (frag.children != null) {
			frag.molecule.setProperty("CHILDREN_DIR", childDir);
		}
		String numberCount = String.valueOf(frag.counter);
 		frag.molecule.setProperty("COUNTER", numberCount);

		/* IMPORTANT!!! There is no parent dir remembered... */
		result = saveMolecule(new File( fname + File.separator + "fragment_" + String.valueOf(number) + "." + fileExtension), frag.molecule);

		if(childDir != null && result) {
			File childDirFile = new File(childDir);
			if (frag.children != null && ((childDirFile.exists() && childDirFile.isDirectory()) || childDirFile.mkdir())) {
				int childIndex;
				for(int i = 0; i < frag.children.size(); i++) {
					childIndex = frag.children.elementAt(i);
					result = result && writeFragment(childDir, childIndex, i);
				}
			}
		} else {
			System.err.println("I/O erro in writeFragment.");
		}
		fragVec.set(index, frag);
		return result;
	}; /* writeFragment(fname */
	

	public void dump() 
	{
		for(int i = 0; i < fragVec.size(); i++) {
			Fragment frag = (Fragment) fragVec.elementAt(i);
			Molecule mol_2 = frag.molecule;
			if (frag.children != null) {
				int[] indices = new int[frag.children.size()];
				frag.children.copyInto(indices);
				mol_2.setPropertyObject("CHILDREN", indices);
			}
			mol_2.setProperty("CHILDREN_DIR", null);
			mol_2.setProperty("PARENT", String.valueOf(frag.parent));
			mol_2.setProperty("COUNTER", String.valueOf(frag.counter));
			System.out.print(mol_2.toFormat("sdf"));
		}
	}

	public boolean writeSingleFile(String fname) 
	{
		File newStructure = new File(fname + "." + fileExtension);
		boolean result = true;
		try {
			FileOutputStream file=new FileOutputStream(newStructure);
			MolExporter mwrite=new MolExporter(file, fileExtension);
			for(int i = 0; i < fragVec.size(); i++) {
				Fragment frag = (Fragment) fragVec.elementAt(i);
				Molecule mol = frag.molecule;
				mol.setProperty("CHILDREN_DIR", null);
				mol.setProperty("PARENT", String.valueOf(frag.parent));
				mol.setProperty("COUNTER", String.valueOf(frag.counter));

				mwrite.write(mol);
			}
			mwrite.close();
		}	
		catch(Exception e) {
			result = false;
			System.err.println(e.getMessage());
		};
		return result;
	}; /* writeSingleFile */


	/* if(singleFile) */
	public boolean readSingleFile(String fname) 
	{
		fname = fname + "." + fileExtension; /* WORKING DIr ... */
		boolean result = true;
		Fragment frag = null;
		Molecule mol = null;
		int parent;
		Fragment parentFrag;
		int index = 0;
		try {
		   MolImporter mread=new MolImporter(fname);
			while((mol = mread.read()) != null) {
				parent = Integer.parseInt(mol.getProperty("PARENT"));
				frag = new Fragment(mol, parent, null);
				fragVec.addElement(frag);
				if(parent != -1) {
					parentFrag = (Fragment) fragVec.elementAt(parent);
					if(parentFrag.children == null) parentFrag.children = new IntVector();
					parentFrag.children.addElement(index);
				} else { /* this is a root */
					rootIndices.addElement(index);
				}
				index++;
			}
		}
		catch(Exception e) {
			result = false;
			System.err.println(e.getMessage());
		};
		return result;
	}; /* readSingleFile */


/* --------------STATIC PART ----------------------------------------- */

	static String canonicalPath(File fname) {
		String result = null;
		try {
			result = fname.getCanonicalPath();
		}
		catch(Exception e) {
			System.err.println(e.getMessage());
		}
		return result;
	}


	
	static Molecule loadMolecule(File fname) { 
		Molecule result = null;
		try {
			MolImporter mread=new MolImporter(fname.getCanonicalPath()); 
			result = mread.read();
		}
		catch(Exception e) {
			System.err.println(e.getMessage());
		};
		return result;
	}; /* loadMolecule */
	

	static boolean saveMolecule(File file, Molecule mol) {
		try
		{
			FileOutputStream out=new FileOutputStream(file);
			MolExporter mwrite=new MolExporter(out, fileExtension);
			mwrite.write(mol);
			mwrite.close();
			return true;
		}
		catch(Exception e)
		{
			System.err.println(e.getMessage());
			return false;
		}
	}; /* saveMolecule */

	static Molecule readNext(MolImporter mread) {
		Molecule result = null;
		try {
			result = mread.read();
		}
		catch(Exception e) {
			System.err.println(e.getMessage());
			result = null;
		};
		return result;
	}; /* readNext */

}
