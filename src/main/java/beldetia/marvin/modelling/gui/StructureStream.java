/*
 * Declares a contract for an object that is both a Runnable and an Iterator of Molecule objects.
 * It is configured through setters for a canceller, a molecule, user settings and a debug level,
 * and it also has visibility, label and exit methods.
 */
package beldetia.marvin.modelling.gui;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.modelling.util.Canceller;
import beldetia.struc.Molecule;

import java.util.Iterator;

public interface StructureStream extends Runnable,Iterator<Molecule> {
	public abstract void setVisible(boolean visible);	
	public abstract boolean isVisible();
	public abstract void exit();
	public abstract void setCanceller(Canceller canceller);
	public abstract void setMolecule(Molecule mol);
	public abstract void setUserSettings(UserSettings settings);
	public abstract String getLabel();
	public abstract void setDebugLevel(int number, String string);
}
