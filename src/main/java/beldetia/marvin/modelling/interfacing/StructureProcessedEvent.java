package beldetia.marvin.modelling.interfacing;

import beldetia.marvin.modelling.CleanSettings;

/**
 * Callback whose notify method receives a CleanSettings and an int; what it does with them is left
 * to each implementer.
 */
public interface StructureProcessedEvent {

    public void notify(CleanSettings cs, int i);
}
