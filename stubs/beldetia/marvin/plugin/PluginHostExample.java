package beldetia.marvin.plugin;

import beldetia.formats.MolImporter;
import beldetia.marvin.calculations.MolecularDynamicsPlugin;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.Properties;

/**
 * Plain stand-in for the host program's part in running the MD calculator plug-in: it creates the plug-in, gives
 * it the parameters and the first molecule of a molfile/SDF, and runs it, printing what happens.
 * <p>
 * Usage: {@code PluginHostExample file.sdf [name=value ...]} (plug-in parameters such as {@code forcefield=mmff94}).
 * Exit status 0 if the run ends with results, 1 if the plug-in refuses or fails, 2 for an unreadable file.
 */
public class PluginHostExample {

    public static void main(String[] args) {
        if (args.length == 0) {
            System.err.println("Usage: PluginHostExample file.sdf [name=value ...]");
            System.exit(2);
        }
        Molecule mol;
        try (MolImporter mi = new MolImporter(args[0])) {
            mol = mi.read();
        } catch (IOException e) {
            System.err.println(args[0] + ": " + e.getMessage());
            System.exit(2);
            return;
        }
        if (mol == null) {
            System.err.println(args[0] + ": no molecule");
            System.exit(2);
        }
        Properties params = new Properties();
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq < 1) {
                System.err.println("not a parameter name=value: " + args[i]);
                System.exit(2);
            }
            params.setProperty(args[i].substring(0, eq), args[i].substring(eq + 1));
        }

        MolecularDynamicsPlugin plugin = new MolecularDynamicsPlugin();
        try {
            plugin.setParameters(params);
            System.out.println("setParameters: taken " + params);
            plugin.setMolecule(mol);
            System.out.println("setMolecule: taken " + mol.getName() + " (" + mol.getAtomCount() + " atoms, "
                    + mol.getDim() + "D)");
            plugin.run();
            System.out.println("run: " + plugin.getStructureCount() + " structures");
        } catch (PluginException e) {
            System.out.println("refused: " + e.getMessage());
            System.exit(1);
        }
    }
}
