/*
 * Renders molecules into the HTML debug output when the tracer held in CleanArgs is present and
 * has the matching visualisation state enabled: level 3 for still JPEG tables, level 2 for
 * MarvinView popups. The JPEG path selects the listed atoms, writes a 300x300 image per cell under
 * DEBUG/struc/ and prints IMG cells, three per table row. The 3D path narrows a molecule to an
 * atom subset and writes one SDF file per conformation through storeStructure. It then hands the
 * file names to placeApplet, which writes a popup page under DEBUG/popup/ and places a button that
 * opens it.
 */
package beldetia.marvin.modelling.debug;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.TextUtils;
import beldetia.marvin.modelling.util.U;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Vector;

public class Printouts {
    


	
   
   /**
    * Delegates with no label, so one cell is drawn with no atoms selected.
    */
   public static void placeJpeg(final Molecule struc) { placeJpeg(struc, null); }
   /**
    * The label is wrapped as the single selection string, not as caption text, so placeJpegs
    * parses it into atom indices.
    */
   public static void placeJpeg(final Molecule struc, final String label) {
     String[] ll = null;
     if( label!=null ) {
	   ll = new String[1];
	   ll[0] = label;
     }
     placeJpegs(struc, ll);
   }
   /**
    * Each non-null string is wrapped in a one-element array, giving a single cell; a null argument
    * stays null so placeJpegs treats it as absent.
    */
   public static void placeJpeg(final Molecule struc, final String selections, final String fieldTexts) {
     String[] ss = null;
     String[] tt = null;
     if( selections!=null ) {
	   ss = new String[1];
	   ss[0] = selections;
     }
     if( fieldTexts!=null ) {
	   tt = new String[1];
	   tt[0] = fieldTexts;
     }
     placeJpegs(struc, ss, tt);
   }
   public static void placeJpegs(final Molecule struc, final String[] ss) { placeJpegs(struc, ss, null); }
   
   /**
    * The molecule is fetched from the callback only after both tracer checks pass, so an inactive
    * tracer never triggers the callback.
    */
   public static void placeJpegs(final CallbackIface cbi, final String[] ss, final String[] tt) {
		if( CleanArgs.cltracer==null ) return;
		if( !CleanArgs.cltracer.getVisualisationStateWithNotification( 3 ) ) return;
		final Molecule mol = (Molecule)cbi.callback(null, null);
		placeJpegs(mol, ss, tt);
	}
   
	/**
	 * Draws one cell per selection string, or one cell if selections is null; fieldTexts entry i,
	 * if present, becomes the caption under image i.
	 */
	public static void placeJpegs(final Molecule mol, final String[] selections, final String[] fieldTexts) {
		if( CleanArgs.cltracer==null ) return;
		if( !CleanArgs.cltracer.getVisualisationStateWithNotification( 3 ) ) return;
		final debugPrintout dbg = CleanArgs.getDebug();
		try {
		int cellCount = 1;
		if( selections!=null )
		  cellCount = selections.length;
		dbg.Tstart();
		for(int i=0; i<cellCount; ++i) {
		  // A new row begins before cells 0, 3, 6 and so on, so each table row holds at most three
		  // images.
		  if( i%3==0 ) dbg.Trow();
		  // A fresh ID from Tracer.getNewID names the file, so each image lands in its own file.
		  final String mname = Tracer.getNewID()+".jpeg";
		  // Selection is cleared first so atoms chosen for an earlier cell do not carry into this
		  // one; a null entry leaves the cell with nothing selected.
		  for(int j=0; j<mol.getAtomCount(); ++j)
			mol.getAtom(j).setSelected(false);
		  if( selections!=null && selections[i]!=null ) {
			final String[] ids = TextUtils.split(selections[i]);
			// Each id is parsed as an atom index; a non-numeric or out-of-range id throws, and the
			// catch below reports it and skips the remaining cells.
			for(int j=0; j<ids.length; ++j)
			  mol.getAtom(Integer.parseInt(ids[j])).setSelected(true);
		  }
		  final byte[] gif = mol.toBinFormat("jpeg:w300,h300");
		  final FileOutputStream fis = new FileOutputStream("DEBUG/struc/"+mname);
		  fis.write(gif);
		  fis.close();
		  // The path is relative, going from the debug page's directory up to the sibling struc
		  // directory where the image was written.
		  String text = "<IMG src=\"../struc/"+mname+"\" width=300 height=300 border=1>";
		  // A fieldTexts array shorter than the cell count leaves the later cells without a
		  // caption.
		  if( fieldTexts!=null && fieldTexts.length>i )
			text += "<BR>"+fieldTexts[i];
		  dbg.Tprint( text );
		}
		dbg.Tstop();
		} catch(Exception ex) {
		  // Failures are written into the debug page itself, with the stack trace inside PRE so
		  // its line breaks survive.
		  dbg.println("Exception: "+ex.getMessage());
		  dbg.print("<PRE>");
		  ex.printStackTrace( dbg.getPrintWriter() );
		  dbg.print("</PRE>");
		  return;
		}
	}

	/**
	 * Passes no highlight set, so every kept atom keeps its own element.
	 */
	public static Molecule narrowMol(final Molecule mol, final int[] stereoSubset) {
	  return narrowMol(mol, stereoSubset, null);
	}

	/**
	 * Builds a new molecule holding only the atoms listed in stereoSubset, in that order, plus
	 * every bond whose two ends are both kept; a null stereoSubset returns a full copy and ignores
	 * highlight.
	 */
	public static Molecule narrowMol(final Molecule mol, final int[] stereoSubset, final int[] highlight) {
	  final Molecule nm = new Molecule();
	  if( stereoSubset == null ) {
		mol.clonecopy(nm);
		return nm;
	  }
	  // The code reads invss by original atom index: -1 marks an atom outside the subset, any
	  // other value is that atom's index in nm.
	  final int[] invss = U.genInverse( stereoSubset, mol.getAtomCount() );
	  final int[] invhl;
	  if( highlight==null )
		invhl = null;
	  else
		invhl = U.genInverse( highlight, mol.getAtomCount() );
	  for (int i = 0; i < stereoSubset.length; i++) {
		final int oidx = stereoSubset[i];
		final int atno;
		// An atom counts as highlighted when invhl at its original index is not -1; such atoms are
		// built with atomic number 1 instead of their own element.
		if( invhl!=null && invhl[oidx]!=-1 )
		  atno = 1;
		else
		  atno = mol.getAtom( oidx ).getAtno();
		nm.add(new MolAtom(atno));
	  }
	  
	  for (int i = 0; i < mol.getBondCount(); i++) {
		final MolBond bb = mol.getBond(i);
		// Bond ends are mapped to original indices first, since the atom objects belong to mol and
		// cannot be placed in nm.
		final int bidx1 = mol.indexOf(bb.getAtom1());
		final int bidx2 = mol.indexOf(bb.getAtom2());

		if( invss[bidx1]!=-1 && invss[bidx2]!=-1 ) {
		  final int nidx1 = invss[bidx1];
		  final int nidx2 = invss[bidx2];
		  // Bond flags are copied unchanged from the original bond.
		  nm.add( new MolBond(nm.getAtom(nidx1), nm.getAtom(nidx2), bb.getFlags()) );
		}
	  }
	  return nm;
	}

	public static void place3DApplet(final String header, final Molecule src, final int[] textFields, final double[][][] conformations) {
	  place3DApplet(header, src, textFields, null, conformations, null);
	}
	
	public static void place3DApplet(final String header, final Molecule src, final double[][][] conformations) {
	  place3DApplet(header, src, null, null, conformations, null);
	}
	
	public static void place3DApplet(final String header, final Molecule src, final int[] textFields, final int[] selection1, final double[][][] conformations) {
	  place3DApplet(header, src, textFields, selection1, null, conformations, null);
	}
	
	/**
	 * Unlike the overload above, the trailing int[] here becomes the highlight set, drawn as
	 * atomic number 1, not a coloured atom set.
	 */
	public static void place3DApplet(final String header, final Molecule src, final int[] textFields, final double[][][] conformations, final int[] selection1 ) {
	  place3DApplet(header, src, textFields, null, conformations, selection1);
	}
	
	/**
	 * selection2 is passed on as the highlight set (selection3), and the second coloured atom set
	 * stays empty.
	 */
	public static void place3DApplet(final String header, final Molecule src, final int[] textFields, final int[] selection1, final double[][][] conformations, final int[] selection2 ) {
	  place3DApplet(header, src, textFields, selection1, null, conformations, selection2);
	}
	
	public static void place3DApplet(final String header, final Molecule src) { place3DApplet(header, src, (double[][][])null); }
	
	public static void place3DApplet(
			final String header, final Molecule src, final int[] textFields,
			final int[] selections1, final int[] selections2,
			final double[][][] coords, final int[] selection3
	) {
		place3DApplet(header, src, textFields, selections1, selections2, coords, selection3, null);
	}
	
	public static void place3DApplet(
			final String header, final Molecule src,
			final Vector<double[][]> coordsv, final Vector<String> captions
	) {
		// The Vectors are copied into arrays; captions may differ in length from coordsv, since
		// placeApplet reads captions only for existing cells.
		final double[][][] coords = new double[coordsv.size()][][];
		for(int i=0; i<coords.length; ++i)
			coords[i] = coordsv.get(i);
		final String[] captions2 = new String[captions.size()];
		for(int i=0; i<captions2.length; ++i)
			captions2[i] = captions.get(i);
		place3DApplet(header, src, null, null, null, coords, null, captions2);
	}

	/**
	 * Writes one SDF file per conformation and shows them in one popup; textFields is the atom
	 * subset kept, selection3 the atoms drawn as atomic number 1, and selections1 and selections2
	 * the atom sets coloured in every cell.
	 */
	public static void place3DApplet(
			final String header, final Molecule src, final int[] textFields,
			final int[] selections1, final int[] selections2,
			final double[][][] coords, final int[] selection3,
			final String[] captions2
	) {
		if( CleanArgs.cltracer==null ) return;
		if( !CleanArgs.cltracer.getVisualisationStateWithNotification( 2 ) ) return;
		final debugPrintout dbg = CleanArgs.cltracer.getDebug();
		if( dbg==null ) return;
		// Conformation rows are indexed by the narrowed molecule's atoms, so coords[j][i] sets
		// atom i of m, not of src.
		final Molecule m2d = narrowMol(src, textFields, selection3);
		Molecule m = m2d;
		m.setDim(3);		
		// With no conformations one cell is written using the molecule's existing coordinates.
		final int cellCount = coords==null ? 1 : coords.length;
		final String[] m_names = new String[cellCount];
		String[] selset1 = null;
		String[] selset2 = null;
		if( selections1!=null ) {
			selset1 = new String[cellCount];
			final int[] select_tmp = U.genInverse(textFields, selections1);
			final String sel1 = U.sel(select_tmp);
			// The same selection string is given to every cell, since the coloured atoms do not
			// change between conformations.
			for(int ii=0; ii<cellCount; ++ii) {
				selset1[ii] = sel1;
			}
		}
		if( selections2!=null ) {
			selset2 = new String[cellCount];
			final int[] select_tmp = U.genInverse(textFields, selections2);
			final String sel2 = U.sel(select_tmp);
			for(int ii=0; ii<cellCount; ++ii) {
				selset2[ii] = sel2;
			}
		}
		
		for( int j=0; j<cellCount; ++j) {
			// The one molecule object is reused across cells; atoms beyond coords[j].length keep
			// whatever coordinates the previous cell set.
			if( coords!=null )
				for( int i=0; i<coords[j].length; ++i )
					m.getAtom(i).setXYZ(coords[j][i][0], coords[j][i][1], coords[j][i][2]);
			// The SDF text is taken right after the coordinates are set, so each file holds one
			// conformation.
			final String om = m.toFormat("sdf");
			m_names[j] = storeStructure(om, null, ".sdf");
		}
		
		// header goes in as the button caption and the popup page gets no header; captions2
		// supplies the per-cell texts.
		placeApplet(m_names, null, captions2, selset1, selset2, cellCount, header, dbg);
	}

	/**
	 * Returns the file name relative to DEBUG/struc/, which the page builders prefix with
	 * ../struc/ in links.
	 */
	public static String storeStructure(final String content, final String prefix, final String postfix) {
	  final StringBuffer file_name = new StringBuffer(50);
	  if( prefix!=null ) file_name.append(prefix);
	  file_name.append( Tracer.getNewID() );
	  if( postfix!=null ) file_name.append(postfix);
	  try {
		final PrintStream omfs = new PrintStream( new FileOutputStream("DEBUG/struc/"+file_name.toString()) );
		omfs.print( content );
		omfs.flush();
		omfs.close();
	  } catch(Exception e) {
		System.err.println("Exception");
		e.printStackTrace();
	  }
	  return file_name.toString();
	}

	public static void placeApplet(
			final CallbackIface cbi, final String header,
			final String[] captionFields, final String[] selections, final int rows,
			final String btnCaption
	) {
		if( CleanArgs.cltracer==null ) return;
		if( !CleanArgs.cltracer.getVisualisationStateWithNotification( 2 ) ) return;
		final debugPrintout dbg = CleanArgs.cltracer.getDebug();
		if( dbg==null ) return;
		// The callback result is cast to String and used as one file name under ../struc/.
		final String st = (String) cbi.callback(null, null);
		final String[] struc_names = new String[]{st};
		placeApplet(struc_names, header, captionFields, selections, rows, btnCaption, dbg);
	}
		
	public static void placeApplets(
			final CallbackIface cbi, final String header,
			final String[] captionFields, final String[] selections, final int rows,
			final String btnCaption
	) {
		if( CleanArgs.cltracer==null ) return;
		if( !CleanArgs.cltracer.getVisualisationStateWithNotification( 2 ) ) return;
		final debugPrintout dbg = CleanArgs.cltracer.getDebug();
		if( dbg==null ) return;
		// Here the callback result is cast to a String array of file names, one per cell.
		final String[] struc_names = (String[])cbi.callback(null, null);
		placeApplet(struc_names, header, captionFields, selections, rows, btnCaption, dbg);
	}

	public static void placeApplet(
			final String[] mols, final String header,
			final String[] captionFields, final String[] selections, final int rows,
			final String btnCaption, final debugPrintout dbg
	) {
	  placeApplet(mols, header, captionFields, selections, null, rows, btnCaption, dbg);
	}

	/**
	 * Writes the popup page and places a button that opens it; rows is the number of cells, laid
	 * out three per grid row with at most two rows visible.
	 */
	public static void placeApplet(
			final String[] mols, final String header,
			final String[] captionFields, final String[] selections1, final String[] selections2, final int rows,
			final String btnCaption, final debugPrintout dbg
	) {
		final String applet_id = Tracer.getNewID();
		
		final String applet_loc = applet_id+".html";
		// Example: rows=7 gives gridRows=3, vr=2 and hrows=3, so the applet is 3*300+22=922 by
		// 2*300+42=642 pixels and the popup window 950 by 760.
		final int gridRows = (int)Math.ceil( rows/3.0D );
		int vr = gridRows;
	
		// at most two rows are visible at once
		if( vr>2 ) vr = 2;
		// hrows is the column count: the number of cells, capped at three.
		int hrows = (rows<3) ? rows : 3;
	
		final debugPrintHTML dbg_app = new debugPrintHTML("DEBUG/popup/"+applet_loc);
		dbg_app.print("<CENTER>"+(header==null ? "" : header)+"</CENTER><BR>\n");
		final int html_w = 300*hrows+22;
		final int html_h = 300*vr+42;
	
		dbg_app.print("<!-- fields="+rows+" rows="+gridRows+" cols="+hrows+" vrows="+vr+"-->\n");
		dbg_app.print("<CENTER>");
		dbg_app.print("<script LANGUAGE=\"JavaScript1.1\" SRC=\"marvin/marvin.js\"></script>");
		dbg_app.print("<script LANGUAGE=\"JavaScript1.1\">");
		dbg_app.print("mview_name = \"MView\";");
	
		dbg_app.print("mview_begin(\"marvin\", "+html_w+", "+html_h+"); ");
		dbg_app.print("mview_param(\"preload\",\"SmilesExport,MolExport,Clean2D,Clean3D,Parity\");");
		dbg_app.print("mview_param(\"rows\",\""+gridRows+"\")\n");
		dbg_app.print("mview_param(\"border\",\"1\")\n");
		dbg_app.print("mview_param(\"molbg\",\"#000000\")\n");
		dbg_app.print("mview_param(\"cols\",\""+hrows+"\")\n");
		dbg_app.print("mview_param(\"visibleRows\",\""+vr+"\")\n");
		dbg_app.print("mview_param(\"implicitH\",\"off\")\n");
		dbg_app.print("mview_param(\"navmode\",\"rot3d\")\n");
		dbg_app.print("mview_param(\"atomNumbersVisible\",\"true\")\n");
		dbg_app.print("mview_param(\"atomSize\",\"0.2\")\n");
		dbg_app.print("mview_param(\"layout\",\":2:1:M:1:0:1:1:L:0:0\")\n");
		dbg_app.print("mview_param(\"param\",\":M:300:300:L:10\")\n");
		dbg_app.print("mview_param(\"colorScheme\",\"mono\")\n");
		dbg_app.print("mview_param(\"rendering\",\"wireframe\")\n");
		dbg_app.print("mview_param(\"editable\",2)\n");
		// The set colours are declared only when that selection is given; the per-cell atom sets
		// follow in the loop.
		if( selections1!=null )
			dbg_app.print("mview_param(\"atomSetColor1\",\"#00FF00\")\n");
		if( selections2!=null )
			dbg_app.print("mview_param(\"atomSetColor2\",\"#A0FFA0\")\n");
		for(int i=0; i<rows; ++i) {
			String cell_txt = "";
			if( captionFields!=null && i<captionFields.length )
				cell_txt = captionFields[i];
			// When there are fewer file names than cells, the later cells repeat the last file.
			String mol 	= (mols.length>i) ? mols[i] : mols[mols.length-1];
			// Each cell value holds the relative structure path and the caption text, separated by
			// bars.
			dbg_app.print("mview_param(\"cell"+i+"\",\"|../struc/"+mol+"|"+cell_txt+"\")\n");
			if( selections1!=null && i<selections1.length && selections1[i]!=null )
				dbg_app.print("mview_param(\"atomSet"+i+".1\",\""+selections1[i]+"\")\n");
			if( selections2!=null && i<selections2.length && selections2[i]!=null )
				dbg_app.print("mview_param(\"atomSet"+i+".2\",\""+selections2[i]+"\")\n");
		}
		dbg_app.print("mview_end();");
		dbg_app.print("</script>");
		dbg_app.print("</CENTER>");
		String structints = "Structures: ";
		// Null names are skipped, but the link labels keep the array index.
		for( int i=0; i<mols.length; ++i )
			if( mols[i]!=null ) structints += "<A HREF=\"../struc/"+mols[i]+"\">["+i+"]</a> ";
		dbg_app.print( structints+"<BR>" );
		dbg_app.print("<CENTER><A HREF=\"javascript:self.close()\">Close this window</A></CENTER>");
		dbg_app.close();
		final String html = "<FORM><input type=\"button\" value=\""+btnCaption+
							"\" OnClick=window.open(\"../popup/"+applet_id+".html\",\""+Tracer.getNewID()+"\",\""+
							"directories=no,location=no,menubar=no,resizable=yes,status=no,toolbar=no,scrollbars=yes,width="+(300*hrows+50)+",height="+(300*vr+160)+"\")>"+
							"</FORM>";
		// Callers that pass dbg directly may run without a tracer; then the button goes into that
		// debug printout instead.
		if (CleanArgs.cltracer != null) {
			CleanArgs.cltracer.placeVisualisationContent(2, html);
		}
		else {
			dbg.print( html );
		}
	}
   
}
