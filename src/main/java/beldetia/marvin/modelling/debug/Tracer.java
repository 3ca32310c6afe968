package beldetia.marvin.modelling.debug;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;

 /**
  Code offline trace switched on by using option {@code trace}.
  Using option {@code tracehelp} will give detailed informations on
  available restriction options.

  The class can be used in the following application scenario:
  <ul>
  <li>Use instance of Tracer for tracking code activities
  <li>Use trace calls for detail level management:
  <ul>
  <li><code>incDetail(taskID)</code> when entering a level the details are interesting for (detail on)
  <li><code>decDetail()</code> when exiting a level we are interested in the detail (detail off)
  <li>use <code>&lt;name&gt;.getDebug()</code> to get {@link beldetia.marvin.modelling.debug.debugPrintout} instance
  for messaging
  </ul>
  <li>Use restriction parameter to limit logging (some details can be hidden)
  </ul>
 */

public class Tracer {
	 static final int INITIAL_CHAIN_ELEMENTS = 20;
	 DetailDesc [] chain = null;
	 /**
	  * Index of the current level; chain[0] is the root.
	  */
	 int chainIndex = -1;
	 /**
	  * Next nodeID. It increases on every incDetail, so IDs are unique within one Tracer.
	  */
	 int nodeCounter = 0;

	static boolean showStackTraces = true;
	public static boolean isShowStackStraces() {
        return showStackTraces;
    }

    Select levelSelect = null;
	Select msgSelect = null;
	Select visSelect = null;
	Select visLevelSelect = null;
	int defaultVisLevel = 0;
	debugPrintout debugOutput = null;

	//-------------------------------------------------------------------
	/** Retrieves {@link debugPrintout} object for debug messaging.

	    @return a {@link debugPrintout} instance
	*/

  public debugPrintout getDebug() {
		// Returns null on a blind level or when messages are off, so callers must check for null.
		if(chain[chainIndex].blind) return null;

		if(!chain[chainIndex].getMsgShowState()) return null;

		return debugOutput;
	}

	boolean extensiveDebug = false;

  public void setExtensiveDebug(boolean extensive) {
		this.extensiveDebug = extensive;
	}

  public boolean getExtensiveDebug() {
		return extensiveDebug;
	}


  public void close() {
		if(debugOutput != null) {
			debugOutput.close();
		}
	}

  public Tracer() {
		chain = new DetailDesc[INITIAL_CHAIN_ELEMENTS];
		for(int c = 0; c < chain.length; c++) {
			chain[c] = new DetailDesc(-1);
		}
		chainIndex = 0;
		// The root gets nodeID 0 and is the only non-blind element at the start. The other
		// preallocated elements keep nodeID -1 until they are reset.
		chain[chainIndex].reset(nodeCounter++);
		chain[chainIndex].incLabel = "Tracer root";
		chain[chainIndex].blind = false;
		chain[chainIndex].ms_show = DetailDesc.MS_SHOW_MSG;
		// The directories are created relative to the working directory. mkdirs returns false when
		// they already exist, and that result is ignored.
		new File("DEBUG" + File.separator + "htmls").mkdirs();
		new File("DEBUG" + File.separator + "frames").mkdirs();
		new File("DEBUG" + File.separator + "struc").mkdirs();
		new File("DEBUG" + File.separator + "popup").mkdirs();

		debugOutput = new debugPrintout();
		debugOutput.setDebugLevel(999);
		debugOutput.init();
		debugOutput.println("Started in Tracer()");

	}

//###################################################################
//   Command line handler functions
//###################################################################

	/** Checks the command line for <code>tracehelp</code> command. If
	    found, gives out detail help on using <code>trace</code> feature.
	    @param tokens an array of the command line parameters
	*/

  public static void checkTracehelp(String[][] tokens) {

		// Rows without tokens are skipped, and the help is printed once per tracehelp row.
		for(int index = 0; index < tokens.length; index++) {
			if(tokens[index].length < 1) continue;

			if(tokens[index][0].equalsIgnoreCase("tracehelp")) {

				System.err.println(getHelpString());
			}
		}
	}

  public static String getHelpString() {
		String s = "\n" +
"\n" +
"Detailed help on [trace] feature for Clean3D invoked by [tracehelp].\n" +
"\n" +
"Code offline trace switched on by using option [trace]. The code execution will\n" +
"be followed with HTML log files. In order to achieve efficient logging, several\n" +
"restrictive options can be used to alter logging. In general, code execution\n" +
"structured with detail expansions and checkpoint-like task switches. A task ID\n" +
"is assigned to the key points (which are listed below). Some keypoint can have\n" +
"nonnegative integer parameter, which can be interpreted as a slave-ID.\n" +
"\n" +
"Three area can be affected with the restrictive option parameters:\n" +
"  - Detail expansion; implemented as a detailed hierarchical level\n" +
"  - Messages, which are HTML textual printouts\n" +
"  - Visualisations, which can be resource-consuming operations (like exporting\n" +
"    a structure in .mol format and putting a viewer applet)\n" +
"\n" +
"Restrictive parameter format:\n" +
"  {LVM<taskID>} or {LVM<taskID>-<taskParam>}\n" +
"  {LVM<taskID>_<visLevel>} or {LVM<taskID>-<taskParam>_<visLevel>}\n" +
"  where the presence the following characters affects\n" +
"    character L for level open\n" +
"    character V visualisation\n" +
"    character M messages\n" +
"\n" +
"If no parameter given for an area (L,V, or M), all activities will be enabled.\n" +
"If at least one parameter given, only the given taskIDs will be enabled\n" +
"If no taskParam given, all task parameters enabled for that taskID\n" +
"If taskParam given, only task with matching taskID and taskParam enabled\n" +
"\n" +
"Visualisation levels can be handled using optional <visLevel> argument. If it\n" +
"presents, the execution with the preceding <taskID> and if present, <taskParam>\n" +
"parameters will use the given <visLevel> visualisation level. All other execution\n" +
"points will use the default visualisation level.\n" +
"\n" +
"Some dependency relations handled when using L level open restrictions.\n" +
"\n" +
"Task IDs and their dependency relations:\n";
		// Scans every ID below TIDLIMIT and lists only IDs that have a description or a
		// dependency.
		for(int id = 0; id < TIDS.TIDLIMIT; id++) {
			String taskdesc = TIDS.getTaskDesc(id);
			int [] depat = TIDS.getDependency(id);
			if(taskdesc != null || depat != null) {
				s += "  taskID="+id+"\n";
				if(taskdesc != null) {
					s+="      function:   "+taskdesc+"\n";
				}
				s+="      label:      Tracer.TIDS."+TIDS.getTaskLabel(id)+"\n";
				if(depat != null) {
					s+="      depends on: ";
					for(int d = 0; d < depat.length; d++) {
						String depdesc = TIDS.getTaskDesc(depat[d]);
						if(d != 0) s+=", ";
						s+=depat[d];
						if(depdesc != null) {
							s+=" ("+depdesc+")";
						}
					}
					s+="\n";
				}
				s+="\n";
			}
		}
		return s;
	}


  public void parseOptionParameters(String[] args) {
		// Each call replaces the three selectors and drops their earlier entries. visLevelSelect
		// is created once and kept across calls.
		levelSelect = new Select(10);
		levelSelect.maxDepth = 999;


		visSelect = new Select(10);
		visSelect.maxDepth = 999;

		msgSelect = new Select(10);
		msgSelect.maxDepth = 999;

		debugPrintout debug = getDebug();

		if(debug != null) debug.incLevel("Parse tracer settings");

		// Starts at 1, so args[0] is never read as a restriction.
		for(int index = 1; index < args.length; index++) {
			boolean newLevelOpen = false;
			boolean showVisualisations = false;
			boolean enablePrintouts = false;
			int taskID = -1;
			int taskParam = -1;
			int visLevel = -1;

			String arg = args[index];

			for(int p = 0; p < arg.length(); p++) {
				char param = arg.charAt(p);

				if(param == 'L') {
					newLevelOpen = true;
				} else
				if(param == 'V') {
					showVisualisations = true;
				} else
				if(param == 'M') {
					enablePrintouts = true;
				} else
				if(param == '-') {
					taskParam = 0;
				} else
				if(param == '_') {
					visLevel = 0;
				} else {
					// Every character other than L, V, M, '-' and '_' must be a single decimal
					// digit. Anything else makes Integer.parseInt throw NumberFormatException out
					// of this method.
					int dig = Integer.parseInt(String.valueOf(param));
					if(taskID == -1 && visLevel == -1) {
						taskID = dig;
					} else
					if(taskParam == -1 && visLevel == -1) {
						// Digits go to taskID until a '-' or '_' appears, then to taskParam, and
						// after '_' to visLevel. For "LM12-3_4", taskID becomes 1 then 12, '-'
						// sets taskParam to 0 and then 3, and '_' sets visLevel to 0 and then 4.
						// For "V_2", taskID stays -1 and visLevel becomes 2, which sets the
						// default.
						taskID = taskID*10+dig;
					} else
					if(taskParam != -1 && visLevel == -1) {
						taskParam = taskParam*10+dig;
					} else {
						visLevel = visLevel*10+dig;
					}
				}

			}

			if(debug != null) {
				debug.println("Allow/Deny for "+(newLevelOpen ? "LEVEL " : "")+
				(showVisualisations ? "VISUAL " : "")+
				(enablePrintouts ? "MSG " : "")+
				" taskID: "+taskID+" taskParam: "+taskParam);
			}
			if(newLevelOpen) {
				levelSelect.add(taskID,taskParam);
			}

			if(showVisualisations) {
				visSelect.add(taskID,taskParam);
			}

			if(enablePrintouts) {
				msgSelect.add(taskID,taskParam);
			}
			//Visualisation level:
			if(visLevel != -1) {
				if(visLevelSelect == null) {
					visLevelSelect = new Select(10);
					visLevelSelect.maxDepth = 999;
				}
				// A vis level given without a task ID becomes the default for the selector and for
				// the root level.
				if(taskID == -1) {
					//Set default
					visLevelSelect.defIParam = visLevel;
					chain[0].vislevel = visLevel;
					if(debug != null) debug.println("default visLevel : "+visLevel);
				} else {
					visLevelSelect.add(taskID,taskParam,visLevel);
					if(debug != null) debug.println("MaxVisLevels: for ID="+taskID+" P="+taskParam+" : "+visLevel);
				}
			}

		}

		if(debug != null) debug.decLevel();
	}

	/**
	 * When index is past the end, the array grows to index plus 20 entries. Otherwise the slot is
	 * reused and reset to blind with the given ID.
	 */
	void ensureChainElement(int index, int nodeID) {
		if(chain.length <= index) {
			DetailDesc [] nchain = new DetailDesc[index+INITIAL_CHAIN_ELEMENTS];
			for(int c = 0; c < chain.length; c++) {
				nchain[c] = chain[c];
			}
			chain = nchain;
			chain[index] = new DetailDesc(nodeID);
		} else if(chain[index] == null) {
			// slots past the old length stay empty after growing
			chain[index] = new DetailDesc(nodeID);
		} else {
			chain[index].reset(nodeID);
		}
	}

	//-------------------------------------------------------------------
	/** For extension purposes: Prints out details of the actual
	    {@link beldetia.marvin.modelling.debug.Tracer} instance (used restrictions) hierarchically
	    on the given printout stream. (Depth not limited)(for debugging )

	    @param printout a {@link beldetia.marvin.modelling.debug.debugPrintout} stream for printouts
	*/

  public void printout(debugPrintout printout) {
		// Reads the three selectors, so parseOptionParameters must have run first.
		if(printout == null || !printout.getWillPrint()) return;

		printout.incLevel("State of tracer");
		printout.println("Chainp="+chainIndex);
		printout.printHR();
		for(int c = 0; c <= chainIndex; c++) {
			printout.printB("Chain element "+c);
			printout.println("blind: "+chain[c].blind);
			printout.println("ms_show: "+chain[c].ms_show);
			printout.println("getMsgShowState: "+chain[c].getMsgShowState());
			printout.println("getVisualisationsState: "+chain[c].getVisualisationsState());
		}
		printout.printHR();
		printout.printB("newLevelOpen selector");
		levelSelect.printout(printout);
		printout.printHR();
		printout.printB("showVisualisations selector");
		visSelect.printout(printout);
		printout.printHR();
		printout.printB("enablePrintouts selector");
		msgSelect.printout(printout);
		printout.decLevel();
	}

//###################################################################
//   Function customisers
//###################################################################
	//-------------------------------------------------------------------
	/** Entering subfunction (on logging level).

	    This function increases the nesting level with its parameter individual
	    task ID tag and task parameter tag.

	    @param taskID individual task ID
	    @param taskParam individual task parameter
	    @return <code>true</code> means you can use debug printouts, <code>false</code> otherwise
	*/

  public boolean incDetail(int taskID,int taskParam) {
		// The slot for the new level is reset to blind with a fresh nodeID before chainIndex
		// moves. A level only becomes visible after the checks below pass.
		ensureChainElement((chainIndex+1),nodeCounter++);

		boolean pblind = chain[chainIndex].blind;
		// The depth grows even when this method returns false, so every incDetail call needs a
		// matching decDetail whatever it returned.
		chainIndex++;


		// A blind parent makes every child blind without consulting any selector.
		if(pblind) return false;
		// The selectors are null until parseOptionParameters runs, and until then every level
		// opens.
		if(levelSelect != null) {
			if(!levelSelect.allows(chain, chainIndex,taskID,taskParam)) {
					String msg = "incDetail";
					String title = "";
					if(taskID != -1) {
						msg +=" to ID "+taskID+" ";
						String desc = TIDS.getTaskDesc(taskID);
						if(desc != null) {
							msg+="("+desc+")";
							title+=desc;
						}
						if(taskParam != -1) {
							msg+=" param: "+taskParam;
							title+=" "+taskParam;
						}
					}

				debugOutput.print(
				"<TABLE border=0 width=100% BGCOLOR=lightgrey>\n"+
				"  <TR><TD><img border=1 width=30 height=15 src=\"img/incDetail-notFollow.gif\" title=\""+msg+"\">"+
				"</TD>\n"+
				"  <TD width=100%>"+title+"</TD></TR>\n"+
				"</TABLE>");

				return false;
			}
		}
		DetailDesc d = chain[chainIndex];
		d.setNonBlind();

		// Error reports are always on, stack traces follow the static flag, and the other bits
		// follow the selectors. With everything on, ms_show is 1|2|4|8 = 15.
		d.ms_show =
		(showStackTraces ? DetailDesc.MS_SHOW_STACKTRACE : 0)|
		((visSelect == null || visSelect.allows(chain, chainIndex,taskID,taskParam)) ? DetailDesc.MS_SHOW_VISUALISATION : 0)|
		((msgSelect == null || msgSelect.allows(chain, chainIndex,taskID,taskParam)) ? DetailDesc.MS_SHOW_MSG : 0)|
		DetailDesc.MS_SHOW_ERROR_REPORT;

		d.vislevel =
		(visLevelSelect == null) ? defaultVisLevel
		: visLevelSelect.getIParam(taskID,taskParam);

		if(debugOutput != null && debugOutput.getWillPrint()) {
			String msg = "incDetail";
			String title = "";

			if(taskID != -1) {
				msg +=" to ID "+taskID+" ";
				String desc = TIDS.getTaskDesc(taskID);
				if(desc != null) {
					msg+="("+desc+")";
					title+=desc;
				}
				if(taskParam != -1) {
					msg+=" param: "+taskParam;
					title+=" "+taskParam;
				}
			}
			// levelPrintout lets closeLevel undo the incLevel below. returnPrintout on the parent
			// lets arriveBack close the table cell opened here. Blind levels have both set to null
			// by reset, so closing them writes nothing.
			d.levelPrintout = debugOutput;
			chain[chainIndex-1].returnPrintout = debugOutput;


			debugOutput.print(
			"<TABLE border=0 width=100% BGCOLOR=lightgrey>\n"+
			"  <TR><TD><img border=1 width=30 height=15 src=\"img/incDetail.gif\" title=\""+msg+"\">"+
			"</TD>\n"+
			"  <TD width=100%>");
			debugOutput.incLevel(title);
		}

		return true;
	}
	//-------------------------------------------------------------------
	/** Switch task ID on same level (on logging level).
	    This method tells switching among tasks on logging level. It is entered with a
	    taskID parameter, which is compared to the selection list - if it passes the
	    test the showVisualisation, enablePrintout states are switched accordingly.

	    @param taskID individual task ID
	    @param taskParam individual task parameter*/

  public void changeTaskID(int taskID,int taskParam) {
		// Does nothing on a blind level or under a blind parent. Only the message and
		// visualisation bits and vislevel change here; blindness stays as it is and the level
		// selector is not consulted.
		if(chainIndex != 0 && chain[chainIndex-1].blind) return;
		if(chain[chainIndex].blind) return;

		DetailDesc d = chain[chainIndex];

		boolean showVisualisations = (visSelect == null || visSelect.allows(chain, chainIndex,taskID,taskParam));
		boolean enablePrintouts = (msgSelect == null || msgSelect.allows(chain, chainIndex,taskID,taskParam));

		d.ms_show =
		(showStackTraces ? DetailDesc.MS_SHOW_STACKTRACE : 0)|
		(showVisualisations ? DetailDesc.MS_SHOW_VISUALISATION : 0)|
		(enablePrintouts ? DetailDesc.MS_SHOW_MSG : 0)|
		DetailDesc.MS_SHOW_ERROR_REPORT;

		d.vislevel =
		(visLevelSelect == null) ? defaultVisLevel
		: visLevelSelect.getIParam(taskID,taskParam);

		if(debugOutput != null && debugOutput.getWillPrint()) {
			String msg = "change task";
			String title = "";

			if(taskID != -1) {
				msg +=" to ID "+taskID+" ";
				String desc = TIDS.getTaskDesc(taskID);
				if(desc != null) {
					msg+="("+desc+")";
					title+=desc;
				}
				if(taskParam != -1) {
					msg+=" param: "+taskParam;
					title+=" "+taskParam;
				}
			}

			debugOutput.print(
			"<TABLE border=0 width=100% BGCOLOR=#B0B0B0>\n"+
			"  <TR><TD><img border=1 width=30 height=15 src=\"img/switchTask.gif\" title=\""+msg+"\">"+
			"</TD>\n"+
			"  <TD width=100%>"+title+"</TD></TR>\n"+
			"</TABLE>");

		}

	}
	//-------------------------------------------------------------------
	/** Switch task ID on same level (on logging level).
	    {@link #changeTaskID}.
	    @param taskID individual task ID (no parameter)
	*/

  public void changeTaskID(int taskID) {
		changeTaskID(taskID,-1);
	}
	//-------------------------------------------------------------------
	/** Leaving subfunction (on logging level).

	    This function closes all open subfunctions, which were opened
	    between current nesting level and the nesting level defined by
	    nodeID (parameter).

	    @param nodeID unique node ID of given subfunction level (node ID got as the result of {@link Tracer#getNodeID})
	*/

  public void decDetail(int nodeID) {
		if(nodeID != -1) {
			// Closes the levels above the one whose nodeID matches and leaves that level current.
			// If no element has the ID, the loop stops at the root with an error and leaves
			// chainIndex at 0.
			while(chainIndex >= 0 && chain[chainIndex].nodeID != nodeID) {
				if(chainIndex == 0) {
					reportError(0,"Tried to close top level");
					return;
				}

				chain[chainIndex--].closeLevel();
				chain[chainIndex].arriveBack();

			}
			return;
		}

		// The root at index 0 is never popped.
		if(chainIndex <= 0) {
			reportError(0,"Tried to close top level");
		} else {
			// Under a blind parent the current level is blind too and has no printouts, so it is
			// just popped.
			if(!chain[chainIndex - 1].blind) {
				chain[chainIndex--].closeLevel();
				chain[chainIndex].arriveBack();
			} else {
				chainIndex--;
			}
		}
	}
	//-------------------------------------------------------------------
	/** Entering subfunction (on logging level).
	    This one is a shorthand function without task ID parameters.

	    @return <code>true</code> means you can use debug printouts, <code>false</code> otherwise*/

  public boolean incDetail() {
		return incDetail(-1,-1);
	}
	//-------------------------------------------------------------------
	/** Entering subfunction (on logging level).
	    This one is a shorthand function without task parameter.

	    @param taskID a task ID parameter*/

  public boolean incDetail(int taskID) {
		// Takes a fresh value from the shared ID counter as taskParam. A selector entry with an
		// explicit param then matches only the call that drew that number, while a wildcard entry
		// matches every call.
		return incDetail(taskID,getNewIntID());
	}
	//-------------------------------------------------------------------
	/** Leaving subfunction (on logging level).
	    Shorthand function without no additional parameters.*/

  public void decDetail() {
		decDetail(-1);
	}
	//-------------------------------------------------------------------
	/** Get the actual node ID tag. These values can be used for
	    return functions {@link #decDetail(int)} */

  public int getNodeID() {
		// An ID taken here before incDetail lets decDetail(int) come back to this level from any
		// depth.
		return chain[chainIndex].nodeID;
	}
	//-------------------------------------------------------------------
	/** Switch debug levels. Choose the corresponding debugPrintout instance
	    according to the actual tracer settings

	    @param ifShown returned if the actual level wants to be debugged
	    @param ifHidden returned if actual level is not given by restriction options
	*/

  public debugPrintout switchDebug(debugPrintout ifShown, debugPrintout ifHidden) {
		if(getMsgShowState()) {
			return ifShown;
		} else {
			return ifHidden;
		}
	}

	//-------------------------------------------------------------------
	/** Determines if previous level functions has "blinded" current
	    level. This applies if the user's selector on the previous
	    function level refused the passage.

	    @return <code>true</code> if current level is blinded, <code>false</code> otherwise
	*/

  public boolean isBlind() {
		return chain[chainIndex].blind;
	}
	//-------------------------------------------------------------------
	/** Have the actual execution environment be visualised

	    @return <code>true</code> if the current visualisation parameters want to show visualisation, <code>false</code> otherwise
	*/

  public boolean getVisualisationState() {
		return (!chain[chainIndex].blind && chain[chainIndex].getVisualisationsState());
	}
	//-------------------------------------------------------------------
	/** Have the actual execution environment be visualised (returns true if current vislevel (depending on taskdesc) is greater or equals to the parameter)
	    @param levelID a level index

	    @return <code>true</code> if the actual visualisation levels want to show visualisation, <code>false</code> otherwise
	*/

  public boolean getVisualisationState(int levelID) {
		return (!chain[chainIndex].blind && chain[chainIndex].getVisualisationState(levelID));
	}
	/** Have the actual execution environment be visualised (returns true if current vislevel (depending on taskdesc) is greater or equals to the parameter)

		Returns with value and places a message if there is no visualisation allowed

	    @return <code>true</code> if the actual visualisation levels want to show visualisation, <code>false</code> otherwise	*/

  public boolean getVisualisationStateWithNotification(int levelID) {
		if(chain[chainIndex].blind) return false;

		boolean ret = getVisualisationState(levelID);

		if(!ret && debugOutput != null && debugOutput.willPrint){
			String msg = "Visualisation not shown for level ID "+levelID+" (current="+chain[chainIndex].vislevel+")";

			debugOutput.print(
			"<TABLE border=0 width=100% BGCOLOR=#F0F0FF>\n"+
			"  <TR><TD><img border=1 width=30 height=15 src=\"img/incLevel-noinfovis.gif\" title=\""+msg+"\">"+
			"</TD>\n"+
			"  <TD width=100%>"+"no visualisation"+"</TD></TR>\n"+
			"</TABLE>");

		}

		return ret;
	}

	/** Places a visualisation with an id to the gui
	*/

  public void placeVisualisationContent(int levelID, String s) {
		if(chain[chainIndex].blind) return;

		if(debugOutput != null && debugOutput.willPrint){
			String msg = "Visualisation shown for level ID "+levelID;

			debugOutput.print(
			"<TABLE border=0 width=100% BGCOLOR=#F0F0FF>\n"+
			"  <TR><TD><img border=1 width=30 height=15 src=\"img/incLevel-infovis.gif\" title=\""+msg+"\">"+
			"</TD>\n"+
			"  <TD width=100%>"+s+"</TD></TR>\n"+
			"</TABLE>");

		}
	}

	/**
	 * Shared by all Tracer instances and by both getNewID and getNewIntID, so names and task
	 * params come from one sequence.
	 */
	static int IDcounter = 0;
	public static String getNewID() {
		String s = "trid_"+IDcounter;
		IDcounter++;
		return s;
	}

	public static int getNewIntID() {
		int ret = IDcounter;
		IDcounter++;
		return ret;
	}


	public void dumpObject(int levelID, Serializable ser, String hrName) {
		if(!getVisualisationStateWithNotification(levelID)) return;

		String newid = Tracer.getNewID();
		// The object file is written to the working directory, not under DEBUG. The button opens
		// newid.html, which this method does not write.
		String objectfilename = newid+".serbin";
		try {
			ObjectOutputStream outS = new ObjectOutputStream(new FileOutputStream(objectfilename));
			outS.writeObject(ser);
			outS.close();

			String s = "<script type=\"text/javascript\">\n"+
			"<!--\n"+
			"function NewWindow_"+newid+"( ){\n"+
			"xx=window.open(\""+newid+".html\",\"xname\",\"directories=no,location=no,menubar=no,resizable=yes,status=no,toolbar=no,scrollbars=yes,width=350,height=420\");\n"+
			"}\n"+
			"// -->\n"+
			"</script>\n"+
			"<FORM><input type=\"button\" value=\""+hrName+"\" OnClick=\"NewWindow_"+newid+"()\")\"></FORM>\n";

			placeVisualisationContent(levelID, hrName+": "+s);

		} catch(Exception e) {
			reportError(20,"Failed dumpObject(): "+e.getMessage());
			e.printStackTrace();

		}

	}
	//-------------------------------------------------------------------
	/** Determines if messaging is being allowed for actual level

	    @return <code>true</code> if messaging is allowed for this level, <code>false</code> otherwise
	 */

  public boolean getMsgShowState() {
		return chain[chainIndex].getMsgShowState();
	}
	//-------------------------------------------------------------------
	/** Sets text label for detail level. This text will be bolded
	    at the top of the messages of this detail level. Prefered
	    formatting of the text may contain plain text, but no HTML tags.
	    @param incLabel the text label to be set*/

  public void detailLabel(String incLabel) {
		if(!chain[chainIndex].blind) chain[chainIndex].incLabel = incLabel;
	}
	//-------------------------------------------------------------------
	/** Prints text in actual detail level.
	    @param text the text to be shown
	*/

  public void println(String text) {
		chain[chainIndex].println(text);
	}
	//-------------------------------------------------------------------
	/** Reports error into traces.
	 *
	 *  @param severity integer severity of this report
	 *  @param info a significant information message
	 */

  public void reportError(int severity, String info) {
		// Always printed to standard error, even on a blind level.
		System.err.println("Error message: "+info);
		debugPrintout debug = getDebug();
		if(debug != null && debug.getWillPrint()) {

			debug.print(
			"<TABLE border=0 width=100% BGCOLOR=#FFB0B0>\n"+
			"  <TR><TD><img border=1 width=30 height=15 src=\"img/reportError.gif\" title=\"Error reported: "+info+" Severity="+severity+"\">"+
			"</TD>\n"+
			"  <TD width=100%>("+severity+") "+info+"</TD></TR>\n"+
			"</TABLE>");

		}
	}

	//-------------------------------------------------------------------
	/** Exception is reported (stack trace shown).
	*/

  public void reportException(Exception e) {
		// The console output always happens. The HTML part is written only when messages are shown
		// at the current level.
		System.err.println("Exception reported. Message: "+e.getMessage());
		e.printStackTrace();

		debugPrintout debug = getDebug();
		if(debug == null) return;

		debug.reportError("Exception");
		try {
			debug.printHR();
			debug.println("Runtime exception caught: ");
			debug.println(e.getMessage());
			debug.print("<PRE>");
			e.printStackTrace(debug.getPrintWriter());
			debug.println("</PRE>");
			// The trace is written twice: once at the current nesting level, then again at level
			// 0.
			debug.setLevel(0);
			debug.printHR();
			debug.println("Runtime exception caught: ");
			debug.println(e.getMessage());
			debug.print("<PRE>");
			e.printStackTrace(debug.getPrintWriter());
			debug.println("</PRE>");
		} catch(Exception excep) {
			System.err.println(excep.getMessage());
			excep.printStackTrace();
		}
	}

	/**
	 * State of one nesting level. Elements start blind and are reused when the chain shrinks and
	 * grows again.
	 */
	public static class DetailDesc {
			public int taskID = -1;
			public int nodeID = -1;
			public int iParam = -1;
			 boolean blind = true;
			/**
			 * Bit flags combined in ms_show: 1 messages, 2 stack traces, 4 error reports, 8
			 * visualisations.
			 */
			public static final int MS_SHOW_MSG = 1<<0;
			public static final int MS_SHOW_STACKTRACE = 1<<1;
			public static final int MS_SHOW_ERROR_REPORT = 1<<2;
			public static final int MS_SHOW_VISUALISATION = 1<<3;
			public int ms_show = 0;
			public int vislevel = -1;
			debugPrintout levelPrintout = null;
			debugPrintout returnPrintout = null;
			public String incLabel = null;

			public DetailDesc(int nodeID) {blind = true; this.nodeID = nodeID;}
			public void reset(int nodeID) {blind = true; this.nodeID = nodeID; levelPrintout = null;returnPrintout = null;}
			public void setNonBlind() {blind = false;}
			public void println(String s) {}
			/**
			 * Only sets bits; none is ever cleared here.
			 */
			public void setMsgShowStatus(int msgstate) {ms_show |= msgstate;}
			public void closeLevel() {
				if(levelPrintout != null) levelPrintout.decLevel();

			}
			public void arriveBack() {
				if(returnPrintout != null) {
					returnPrintout.print(
					"</TD></TR>\n"+
					"</TABLE>");
				}
		  	}
			public boolean getVisualisationsState() {
				return !blind ? (ms_show & MS_SHOW_VISUALISATION) != 0 : false;
			}

			/**
			 * Visualisation at level N is shown only when vislevel >= N, so vislevel 2 shows
			 * levels 0, 1 and 2 but not 3.
			 */
			public boolean getVisualisationState(int level) {
				return getVisualisationsState() && vislevel >= level;
			}


			/**
			 * A blind level never shows messages, whatever bits ms_show holds.
			 */
			public boolean getMsgShowState() {
				return !blind ? (ms_show & MS_SHOW_MSG) != 0 : false;
			}
	};
	//-------------------------------------------------------------------
	/** Detail limiting option:
	    This class collects information needed for the detail
	    on/detail off framework. Reading of option arguments results in
	    a sequence of taskIDs, task parameters and message enable
	    booleans, which applies to a given detail level. When entering
	    a detail level, this class checks if the requested taskID (task
	    parameter, message enable) belongs to the actual profile. If
	    yes, it applies the new message enable state, otherwise is
	    keeps the previous one.
	*/

	static public class Select {
		public int maxDepth = 0;
		public int [] allowedTaskIDs = null;
		public int [] allowedTaskParams = null;
		public int allowedTaskIDcount = 0;
		public int defIParam = 0;
		public int [] iParams = null;


		public Select(int width) {
			allowedTaskIDs = new int [width];
			allowedTaskParams = new int [width];
			iParams = new int [width];

		}

		/**
		 * Grows all three arrays together to twice the requested index. From width 10, adding the
		 * eleventh entry gives 20.
		 */
		void ensureCapacity(int index) {
			if(allowedTaskIDs.length <= index) {
				int [] nAllowedTaskIDs = new int [index*2];
				int [] nAllowedTaskParams = new int [index*2];
				int [] niParams = new int [index*2];
				for(int c = 0; c < allowedTaskIDs.length; c++) {
					nAllowedTaskIDs [c] = allowedTaskIDs[c];
					nAllowedTaskParams [c] = allowedTaskParams[c];
					niParams[c] = iParams[c];
				}
				allowedTaskIDs = nAllowedTaskIDs;
				allowedTaskParams = nAllowedTaskParams;
				iParams = niParams;

			}
		}

		public void add(int taskID, int taskParam, int iParam) {
			ensureCapacity(allowedTaskIDcount);
			allowedTaskIDs[allowedTaskIDcount] = taskID;
			allowedTaskParams[allowedTaskIDcount] = taskParam;
			iParams[allowedTaskIDcount] = iParam;
			allowedTaskIDcount++;
		}

		public void add(int taskID, int taskParam) {
			add(taskID, taskParam, defIParam);
		}

		public void add(int taskID) {
			add(taskID,-1);

		}

		/**
		 * Requires at least one entry.
		 */
		public void setLastIParam(int iParam) {
			iParams[allowedTaskIDcount-1] = iParam;
		}

		public int getIParam()
		{
			return defIParam;
		}

		/**
		 * Returns the first wildcard entry for taskID; entries bound to a specific param are
		 * ignored here.
		 */
		public int getIParam(int taskID) {
			if(taskID == -1) return defIParam;
			final int idl = allowedTaskIDcount;

			for(int c = 0; c < idl; c++) {
				if(allowedTaskIDs[c] == taskID) {
					if(allowedTaskParams[c] == -1) {
						return iParams[c];
					}
				}
			}

			return defIParam;
		}

		/**
		 * An entry matching both taskID and taskParam returns at once. Otherwise the last wildcard
		 * entry (param -1) for that taskID wins, and failing that, defIParam. With entries
		 * (5,-1,2) and (5,7,4), param 7 gives 4, param 3 gives 2, and taskID 6 gives defIParam.
		 */
		public int getIParam(int taskID, int taskParam)
		{
			if(taskParam == -1) return getIParam(taskID);

			final int idl = allowedTaskIDcount;
			int ret = defIParam;

			for(int c = 0; c < idl; c++) {
				if(allowedTaskIDs[c] == taskID) {
					if(allowedTaskParams[c] == taskParam) {
						return iParams[c];
					}
					if(allowedTaskParams[c] == -1) ret = iParams[c];
				}
			}

			return ret;
		}


	  public void printout(debugPrintout printout) {
			printout.println("Max depth: "+maxDepth);
			printout.println("Allowed id count: "+allowedTaskIDcount);
			final int idl = allowedTaskIDcount;
			for(int c = 0; c < idl; c++) {
				String s = "ID"+c+" "+allowedTaskIDs[c]+" ("+TIDS.getTaskDesc(allowedTaskIDs[c]) + ")";
				if(allowedTaskParams != null) {
					printout.println(s+" param: "+allowedTaskParams[c]);
				}
			}
		}

		/**
		 * An empty select counts as containing every task.
		 */
		boolean containsTask(int taskID) {
			if(allowedTaskIDcount <= 0)	return true;
			final int idl = allowedTaskIDcount;

			for(int c = 0; c < idl; c++) {
				if(allowedTaskIDs[c] == taskID) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Repeats passes until no dependency is missing, adding each missing task as a wildcard
		 * entry that carries defIParam. For MAKECOORDS_STEPDONE alone, the first pass appends
		 * MAKECOORD, STARTCLEAN and MODFUNC, because the loop rereads the count. A second pass
		 * finds nothing to add. The passes end because containsTask sees every added ID, so no ID
		 * is added twice.
		 */
		public void checkDependency(boolean debug) {
			if(debug) System.err.println("Checking dependency");
			if(allowedTaskIDcount <= 0)	return;

			boolean canExitCycle = false;
			while(!canExitCycle) {
				canExitCycle = true;
				// entries added during the pass are checked in the same pass
				for(int c = 0; c < allowedTaskIDcount; c++) {
					int taskID = allowedTaskIDs[c];
					int [] dependency = TIDS.getDependency(taskID);
					if(dependency == null) continue;
					for(int d = 0; d < dependency.length; d++) {
						if(!containsTask(dependency[d])) {
							if(debug) System.err.println("  "+TIDS.getTaskDesc(taskID)+" requires to add "+TIDS.getTaskDesc(dependency[d]));
							add(dependency[d]);
							canExitCycle = false;
						}
					}
				}
			}


		}

		/**
		 * Depths at or beyond maxDepth are rejected, so with 999 only depths 0 to 998 pass. An
		 * empty select allows every task. Otherwise an entry matches when its taskID is equal and
		 * its param is -1 or equal. Entries with taskID -1 match calls made without a task ID.
		 */
		boolean allows(DetailDesc [] dd, int depth, int taskID, int taskParam) {
			if(maxDepth <= depth) return false;
			if(allowedTaskIDcount <= 0)	return true;
			final int idl = allowedTaskIDcount;

			for(int c = 0; c < idl; c++) {
				if(allowedTaskIDs[c] == taskID
				&& (allowedTaskParams == null || allowedTaskParams[c] == -1 || allowedTaskParams[c] == taskParam))
				{
					return true;
				}
			}

			return false;
		}
	};


	public static class TIDS {
		public static final int TIDLIMIT = 10000;
		public static String getTaskLabel(int taskID) {
			// Finds the constant's name by reflection over the public int fields. TIDLIMIT is one
			// of those fields, but the help loop stays below it. If two constants shared a value,
			// the name returned would depend on the order getFields gives.
			Field [] fields = TIDS.class.getFields();
			if(fields == null || fields.length == 0) return null;
			for(int c = 0; c < fields.length; c++) {
				 try {
					 if(fields[c].getInt(null) == taskID) return fields[c].getName();
				 } catch(Exception e){}
			 }
			 return null;
		}

		public static String getTaskDesc(int taskID) {
			switch(taskID) {
				case MODFUNC:
					return "modfunc()";
				case STARTCLEAN:
					return "startClean()";
				case MAKECOORD:
					return "makeCoord()";
				case MAKECOORDS_STEPDONE:
					return "inside makeCoord() step done";
				case FUSESTEP:
					return "fuse step";
				case FUSE_STARTPLACE:
					return "start placement";
				case FUSE_START_SELECTION:
					return "start selection";
				case FUSE_SEQ_GEN:
					return "fuse sequence generation";
				case OPTIMIZATION:
					return "optimization";
				case FUSEBUILDER_INVOKECLEAN:
					return "Invoke clean";
				case DREIDINGENERGY:
					return "Calc Dreiding energy";
				default:
					return null;
			}
		}

		/**
		 * Dependencies form chains that end at MODFUNC or FUSESTEP. For example, FUSE_SEQ_GEN
		 * pulls in MAKECOORD and through it STARTCLEAN and MODFUNC.
		 */
		public static int [] getDependency(int taskID) {
			switch(taskID) {
				case MAKECOORD:
					return new int[]{STARTCLEAN};
				case STARTCLEAN:
					return new int[]{MODFUNC};
				case MAKECOORDS_STEPDONE:
					return new int[]{MAKECOORD};
				case FUSESTEP:
					return null;
				case FUSE_STARTPLACE:
					return new int[]{FUSESTEP};
				case FUSE_START_SELECTION:
					return new int[]{FUSESTEP};
				case FUSE_SEQ_GEN:
					return new int[]{MAKECOORD};

				default:
					return null;
			}
		}

		public static final int MODFUNC = 1;
		public static final int STARTCLEAN = 2;
		public static final int MAKECOORD = 3;
		public static final int MAKECOORDS_STEPDONE = 4;
		public static final int FUSESTEP = 5;
		public static final int FUSE_STARTPLACE = 6;
		public static final int FUSE_START_SELECTION = 7;
		public static final int FUSE_SEQ_GEN = 8;
		public static final int OPTIMIZATION = 9;
		public static final int FUSEBUILDER_INVOKECLEAN = 10;
		public static final int DREIDINGENERGY = 11;
	}

}
