/*
 * Assigns a numeric type code to each atom of a molecule. Each atom starts from its atomic number
 * and is refined per element by real bond count, charge, aromatic bonds and substructure matches.
 * A molecule must come through the one-argument constructor or setMol before assignAllTypes runs,
 * since those set the atom array, the all-atoms bit mask and the search target that typing reads.
 * assignAllTypes allocates atomTypes and, per atom, calls assignTypeByPattern with SMILES queries
 * in a fixed order; every match overwrites the type, so the last matching query wins. assignedMask
 * records which atoms were typed, and getAtomTypes exposes the result.
 */
package beldetia.marvin.modelling.mm;

import beldetia.formats.MolImporter;
import beldetia.marvin.modules.CommonStructureSearch;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Atom typing in MMFF94 force field
 *
 * TODO make sure setMol is called!!!!
 */
public class MMFF94Types {

    /**
     * Null until assignAllTypes runs; getAtomTypes returns this array itself, not a copy.
     */
    private int[] atomTypes = null; // todo use natural set instead?
    private Molecule molecule = null; // reference to the molecule to be typed
    private MolAtom[] atoms = null; // atom -> MolAtom
    /**
     * Bits come from 1 << i, and Java reduces that shift count modulo 32, so only indices 0 to 31
     * get distinct bits.
     */
    private int assignedMask;// bit "i" is set if "i"th atom had been assigned a type
    /**
     * The value assignedMask is compared with: the low n bits set for n atoms below 32, so 5 atoms
     * give 31 (binary 11111), and -1 (every bit) from 32 atoms up.
     */
    private int allAtomsMask;
    /**
     * Shared by every pattern call: its target is set by the constructor or setMol, and its query
     * is replaced for each pattern.
     */
    private CommonStructureSearch structureSearch = new CommonStructureSearch();
    /**
     * When true, every match that involves the atom logs a line to standard error.
     */
    private boolean verbose = true;

    /**
     * Leaves the molecule, atoms and masks unset; setMol must follow before assignAllTypes, which
     * reads atoms.length.
     */
    public MMFF94Types() {
    }

    /**
     * hydrogenize(true) runs before the atom array is taken, so the array, the mask and the search
     * target all describe the molecule as it is after that call.
     */
    public MMFF94Types(Molecule mol) {
        molecule = mol;
        molecule.hydrogenize(true);
        atoms = mol.getAtomArray();
        allAtomsMask = mol.getAtomArray().length >= 32 ? -1 : (1 << mol.getAtomArray().length) - 1;
        structureSearch.setSSSMode(true);
        structureSearch.setTarget(mol);
        assignedMask = 0;
    }

    /**
     * Prepares the molecule the same way as the one-argument constructor and clears assignedMask,
     * so marks from an earlier molecule do not carry over. atomTypes keeps the old array until
     * assignAllTypes runs again.
     */
    public void setMol(Molecule mol) {
        molecule = mol;
        molecule.hydrogenize(true);
        atoms = mol.getAtomArray();
        allAtomsMask = mol.getAtomArray().length >= 32 ? -1 : (1 << mol.getAtomArray().length) - 1;
        structureSearch.setSSSMode(true);
        structureSearch.setTarget(mol);
        assignedMask = 0;
    }

    public int[] getAtomTypes() {
        return this.atomTypes;
    }

    /**
     * Set the i.th atom's type by a pattern given as an SMILES if it is
     * involved in the query structure
     *
     *
     * @param SMILES the pattern
     * @param atomindex the index of the atom
     * @param type atom type to be set
     */
    boolean assignTypeByPattern(String SMILES, int atomindex, int type) {
        // Each call parses the pattern afresh into a new Molecule and replaces the shared query,
        // then visits every match. It returns false only when the import throws IOException. An
        // import that returns false, or a pattern with no match, still gives true and leaves
        // atomTypes untouched. atomTypes must already be allocated.
        Molecule pattern = new Molecule();
        try {
            boolean res = MolImporter.importMol(SMILES, pattern);

            if (res) {
                structureSearch.setQuery(pattern);
                while (structureSearch.findNext()) {
                    int[] result = structureSearch.getResult();

                    // The atom counts as involved when its index appears at any position of the
                    // match result; repeated matches rewrite the same type.
                    for (int k = 0; k < result.length; k++) {
                        if (result[k] == atomindex) { // if the i.th atom is involved
                            atomTypes[atomindex] = type; // then set its type
                            assignedMask |= (1 << atomindex); // mark the atom as assigned
                            if (verbose) {
                                System.err.println("Atom type of atom #" + k + " has been set using \"" + SMILES + "\"");
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            return false; // todo handle this case
        }
        return true;
    }

    /**
     * Rebuilds atomTypes for the current atoms and overwrites any earlier result. Each atom starts
     * as its atomic number, which also picks the branch. Inside a branch, a default from real bond
     * count or charge may be set, then the pattern calls run in order and a later match overwrites
     * an earlier one. Atoms that no rule changes keep their atomic number, so a phosphorus with
     * two bonds stays 15.
     */
    boolean assignAllTypes() {

        atomTypes = new int[atoms.length];

        for (int i = 0; i < atoms.length; i++) {

            atomTypes[i] = atoms[i].getAtno();

            if (atomTypes[i] == 1) {

                // Hydrogens get no bond-count default and stay 1 unless a pattern matches. The
                // order sets priority: a hydrogen matched by both [HO] and [HOC=O] ends as 103,
                // because the later pattern wins.
                assignTypeByPattern("[HP]", i, 112);
                assignTypeByPattern("[HS]", i, 112);
                assignTypeByPattern("[HO]", i, 101);
                assignTypeByPattern("[HOC]", i, 101);
                assignTypeByPattern("[HOS]", i, 108);
                assignTypeByPattern("[HO+]", i, 111);
                assignTypeByPattern("[HO+(*)*]", i, 110);
                assignTypeByPattern("[HOC=*]", i, 106);
                assignTypeByPattern("[HO=C]", i, 106);
                assignTypeByPattern("[HOc1ccccc1]", i, 106);
                assignTypeByPattern("[HN]", i, 102);
                assignTypeByPattern("[HN=C]", i, 104);
                assignTypeByPattern("[HN=N]", i, 104);
                assignTypeByPattern("[HN=C=O]", i, 105);
                assignTypeByPattern("[HN=C=S]", i, 105);
                assignTypeByPattern("[HNC(*)=C]", i, 105);
                assignTypeByPattern("[HNC=N]", i, 105);
                assignTypeByPattern("[HNN=C]", i, 105);
                assignTypeByPattern("[HNN=N]", i, 105);
                assignTypeByPattern("[HNS]", i, 105);
                assignTypeByPattern("[HN#*]", i, 105);
                assignTypeByPattern("[HN(*)(*)*]", i, 109);
                assignTypeByPattern("O", i, 107);
                assignTypeByPattern("[HOC=O]", i, 103);
                assignTypeByPattern("[H-O-P]", i, 103);

                // The bit is set whether or not any pattern matched, as in every branch below.
                assignedMask |= (1 << i);
            } else if (atomTypes[i] == 6) {
                // Real bond count picks the default. A three-bond carbon then tries patterns in
                // order, so a [C(=O)O-] match gives 608 over an earlier [C=O] match giving 602.
                if (atoms[i].getRealBondCount() == 1) { //CSP
                    atomTypes[i] = 610;
                } else if (atoms[i].getRealBondCount() == 2) { // CSP2
                    atomTypes[i] = 603;
                } else if (atoms[i].getRealBondCount() == 3) { // CSP3

                    atomTypes[i] = 601;

                    assignTypeByPattern("[C=S]", i, 602);
                    assignTypeByPattern("[C=O]", i, 602); // C
                    assignTypeByPattern("[C=N]", i, 602); // C
                    assignTypeByPattern("[C=P]", i, 602); // C


                    assignTypeByPattern("[C(=O)O-]", i, 608); // CO2
                    assignTypeByPattern("[C(=S)S-]", i, 608); //  carboxilate ion

                    assignTypeByPattern("[C1=CCC1]", i, 606); // csp3 in a 4-memberd ring
                    assignTypeByPattern("[C1=CC=C1]", i, 606);

                    assignTypeByPattern("[H2NC(NH2)NH2+]", i, 609); // C-guanidium
                    assignTypeByPattern("[NC=N+]", i, 609);

                    // if atom pertains to an aromatic ring
                    if (atoms[i].hasAromaticBond()) {
                        // An aromatic bond replaces whatever the patterns above set with 607, so
                        // only the five-member ring patterns that follow can change it.
                        atomTypes[i] = 607; // CA

                        assignTypeByPattern("[c1****1]", i, 613); // 5 member ring
                        assignTypeByPattern("[c1n**n1+]", i, 614); // 5 member ring
                        assignTypeByPattern("[c1n***1]", i, 611); // 5 member ring
                        assignTypeByPattern("[c1s***1]", i, 611); // 5 member ring
                        assignTypeByPattern("[c1o***1]", i, 611); // 5 member ring
                        assignTypeByPattern("[c1*n**1]", i, 612); // 5 member ring
                        assignTypeByPattern("[c1*s**1]", i, 612); // 5 member ring
                        assignTypeByPattern("[c1*o**1]", i, 612); // 5 member ring

                    }
                } else { // CSP3, 3 or 4 member ring

                    // Carbons with zero, or four or more, real bonds get no default and keep 6
                    // unless a ring pattern matches. [C1CC1] runs last, so its 605 wins over a 604
                    // match.
                    assignTypeByPattern("[C1CCC1]", i, 604); // 4 member ring
                    assignTypeByPattern("[C1CC1]", i, 605); // 3 member ring

                }
                assignedMask |= (1 << i);

            // nitrogen types
            } else if (atomTypes[i] == 7) {

                // Four real bonds give 723, or 703 when the charge is exactly +1.
                if (atoms[i].getRealBondCount() == 4) { // NSP3, N+
                    atomTypes[i] = 723;
                    if (atoms[i].getCharge() == 1) {
                        atomTypes[i] = 703; // NR+
                    }
                } else if (atoms[i].getRealBondCount() == 1) {
                    atomTypes[i] = 707; // N=
                    assignTypeByPattern("[*=N2]", i, 711); // =N-O
                } else if (atoms[i].getRealBondCount() == 2) { // NSP2 , N, N-
                    // Two-bond nitrogens get no default and keep 7 if nothing below matches.
                    assignTypeByPattern("[N=C]", i, 701); // = N
                    assignTypeByPattern("[N=N]", i, 701); // = N


                    assignTypeByPattern("[N=O]", i, 710); // NO2 in QM calc



                    // todo NO2-? type 710
                    assignTypeByPattern("[N=S=O]", i, 712);

                    // These two patterns run only for atoms that are not terminal, after the
                    // general ones, so they can override 701, 710 or 712.
                    if (!atoms[i].isTerminalAtom()) {

                        assignTypeByPattern("[*=N2]", i, 713); // in double bond with N => 713
                        assignTypeByPattern("[N#C]", i, 718); //  (=N-)

                    }

                    // A charge of -1 overrides every pattern result above with 719. An aromatic
                    // bond then overrides that with 704, so an aromatic anion ends at 704 or one
                    // of the ring types.
                    if (atoms[i].getCharge() == -1) {
                        atomTypes[i] = 719; // NS-
                    }

                    // aromatic nitrogens
                    if (atoms[i].hasAromaticBond()) {
                        atomTypes[i] = 704; //NCNN

                        assignTypeByPattern("[n1****1]", i, 705); // NCNN
                        assignTypeByPattern("[n1****1-]", i, 725); // NCNN-
                        assignTypeByPattern("[n1n***1]", i, 720); // NCNO
                        assignTypeByPattern("[n1o***1]", i, 720); // NCNO
                        assignTypeByPattern("[n1s***1]", i, 720); // NCNO
                        assignTypeByPattern("[n1*n**1]", i, 721); // NN(C+)C, NOC, NSC
                        assignTypeByPattern("[n1*o**1]", i, 721); // NOC
                        assignTypeByPattern("[n1*s**1]", i, 721); // NSC


                    }
                } else { // 3 bonds

                    // This branch is reached for three real bonds and also for zero or five or
                    // more. The 702, 706, 708 and 709 patterns run in that order, and a later
                    // match wins.
                    assignTypeByPattern("[NC=O]", i, 702); // = N-
                    assignTypeByPattern("[NC=S]", i, 702); // = N-
                    assignTypeByPattern("[NN=C]", i, 702); // = N-
                    assignTypeByPattern("[NN=N]", i, 702); // = N-

                    assignTypeByPattern("[NC=C]", i, 706); // =C- N,N-

                    assignTypeByPattern("[NC=N]", i, 706); // =C- N,N-
                    assignTypeByPattern("[NC=P]", i, 706); // =C- N,N- todo nem MMFF typus
                    assignTypeByPattern("[NC#C]", i, 706); // =C- N,N- todo nem MMFF típus

                    assignTypeByPattern("[NS=O]", i, 708); // amid, lactam
                    assignTypeByPattern("[NC#N]", i, 708); // lactim


                    assignTypeByPattern("[N=O]", i, 709);

                    // [N=O] is tried again for 722 only when getHybridizationState returns 3,
                    // replacing the 709 it may have just set.
                    if (atoms[i].getHybridizationState() == 3) { // todo nem minden sp-ra
                        assignTypeByPattern("[N=O]", i, 722);
                    }

                    if (atoms[i].hasAromaticBond()) {
                        assignTypeByPattern("[n1****1]", i, 726);
                    }

                    // nitrogens with charge not 0
                    if (atoms[i].getCharge() != 0) {
                        // Any non-zero charge discards the results above in favour of 717, then
                        // the charged patterns run; [C(=N)(N)N+] is last and takes priority.
                        atomTypes[i] = 717; // N+
                        assignTypeByPattern("[N1****1]", i, 727); // aromatic Nitrogen
                        assignTypeByPattern("[n1cncc1+]", i, 727); // C-guanidine
                        assignTypeByPattern("[N=C]", i, 714); // FORMAMIDINIUM
                        assignTypeByPattern("[N=N]", i, 714);
                        assignTypeByPattern("[N=CN]", i, 715); // FORMAMIDINIUM
                        assignTypeByPattern("[C(=N)(N)N+]", i, 716); // C-guanidine
                    }

                }

                assignedMask |= (1 << i);

            } else if (atomTypes[i] == 8) {

                // Three real bonds give 804, whatever the charge.
                if (atoms[i].getRealBondCount() == 3) {
                    atomTypes[i] = 804; // OH2
                } else if (atoms[i].getRealBondCount() == 1) { // O

                    // A single-bonded oxygen with charge 0 gets no default and keeps 8 unless a
                    // pattern matches. The 802 patterns run after the 801 ones and win when both
                    // match.
                    if (atoms[i].getCharge() == -1) {
                        atomTypes[i] = 803; // O-
                    } else if (atoms[i].getCharge() == 0) {
                        assignTypeByPattern("[C=O]", i, 801); // O=C
                        assignTypeByPattern("[N=O]", i, 801); //  O = N
                        assignTypeByPattern("[S=O]", i, 801); //  O == S

                        // -OH, N-OH, S-OH
                        assignTypeByPattern("[SO]", i, 802);
                        assignTypeByPattern("[PO]", i, 802);
                        assignTypeByPattern("[NO]", i, 802);
                    } else {
                        // Any other charge, such as +1 or -2, gives 802.
                        atomTypes[i] = 802; // OR
                    }
                } else {
                    // For zero, two, or four or more bonds, a +1 charge gives 805; otherwise the
                    // pattern calls decide.
                    if (atoms[i].getCharge() == 1) {
                        atomTypes[i] = 805; // O+
                    } else {
                        assignTypeByPattern("O", i, 807); // O
                        // The ring pattern runs after the plain one, so 806 overrides 807 when
                        // both match.
                        if (atoms[i].hasAromaticBond()) {
                            assignTypeByPattern("[o1****1]", i, 806); // O
                        }
                    }
                }

                this.assignedMask |= (1 << i);

            } else if (atomTypes[i] == 15) {
                // Only three-bond phosphorus gets a default; phosphorus with any other bond count
                // keeps 15.
                if (atoms[i].getRealBondCount() == 3) {
                    atomTypes[i] = 1501;

                    // nem egzol a szabalyban
                    assignTypeByPattern("[C=P]", i, 1502); // S, "C" in pattern
                }

                this.assignedMask |= (1 << i);

            } else if (atomTypes[i] == 16) {
                // One bond defaults to 1605 before [S=C] is tried, four bonds give 1603 with no
                // pattern, and three bonds keep 16 unless a pattern matches.
                if (atoms[i].getRealBondCount() == 1) {
                    atomTypes[i] = 1605; // folos beallitas
                    assignTypeByPattern("[S=C]", i, 1601); // C-S
                } else if (atoms[i].getRealBondCount() == 4) {
                    atomTypes[i] = 1603;
                } else if (atoms[i].getRealBondCount() == 3) {
                    assignTypeByPattern("[SO2-]", i, 1606);
                    assignTypeByPattern("[SSO-]", i, 1606);
                    assignTypeByPattern("[S=C]", i, 1602); // C-S
                    assignTypeByPattern("[S=N]", i, 1602); // C-S

                } else {
                    // aromatic S?
                    if (atoms[i].hasAromaticBond()) {
                        // Reached for zero, two, or five or more bonds. [*=S=O] runs after this
                        // aromatic check, so 1607 overrides 1604 when both match.
                        assignTypeByPattern("[s1****1]", i, 1604);
                    }

                    // -S=O, S
                    assignTypeByPattern("[*=S=O]", i, 1607);
                }

                this.assignedMask |= (1 << i);
            } else {

                // The remaining elements are keyed by atomic number. Each case marks the atom, and
                // unlisted elements fall to default and keep their atomic number as the type.
                switch (atomTypes[i]) {
                    // Fluorine
                    case 9:
                        if (atoms[i].getCharge() != 0) {
                            atomTypes[i] = 901;
                        }
                        this.assignedMask |= (1 << i);
                        break;

                    // CHLORINE
                    case 17:
                        if (atoms[i].getCharge() != 0) {
                            atomTypes[i] = 1702;
                        }
                        // The bond-count test runs after the charge test, so a charged chlorine
                        // with four real bonds ends as 1701.
                        if (atoms[i].getRealBondCount() == 4) {
                            atomTypes[i] = 1701;
                        }
                        this.assignedMask |= (1 << i);
                        break;
                    // Iron
                    case 26:
                        // Only charges strictly above the limit change the type: iron needs +3 or
                        // more, and copper +2 or more.
                        if (atoms[i].getCharge() > 2) {
                            atomTypes[i] = 2601;
                        }
                        this.assignedMask |= (1 << i);
                        break;

                    // copper
                    case 29:
                        if (atoms[i].getCharge() > 1) {
                            atomTypes[i] = 2901;
                        }
                        this.assignedMask |= (1 << i);
                        break;

                    // BROMINE
                    case 35:
                        if (atoms[i].getCharge() != 0) {
                            atomTypes[i] = 3501;
                        }
                        this.assignedMask |= (1 << i);
                        break;

                    // iodine
                    case 53:
                        if (atoms[i].getCharge() != 0) {
                            atomTypes[i] = 5301;
                        }
                        this.assignedMask |= (1 << i);
                        break;

                    default:
                        this.assignedMask |= (1 << i);
                }

            } // else
        } // for

        // Every branch above sets bit i, so the loop leaves the masks equal for any atom count,
        // including zero, where both are 0.
        if (this.assignedMask == this.allAtomsMask) {
            return true;
        } else {
            return false;
        }
    }
}
