/*
 * Records the outcome of an alignment or optimization run as a bit set of flags, an optional
 * stack-trace text and a score. Flags only accumulate through setStatus until reset clears them.
 * isOk treats the limit-reached, no-more-solution and reoptimization flags as non-errors. toString
 * turns each set flag into a message line, followed by the stack trace and the score.
 */
package beldetia.marvin.modelling.alignment;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class Status implements Serializable {
    /**
     * Bit set of the status flags.
     */
    protected int status = 0;

    /**
     * Each constant is a distinct single bit, so several can be combined with OR in status, and a
     * flag is tested with (status & FLAG) == FLAG.
     */
    public static final int
        DOESNOTMATCH	  	= 1<<0,
        BUG					= 1<<2,
        MOLISNOT3D			= 1<<3,
        PHARMACOPHORERR		= 1<<4,
        MOLISONEFRAGMENT	= 1<<5,
        MOLISRIGID			= 1<<6,
        PATHISRIGID			= 1<<7,
        BADRESULTSTRUCTURE	= 1<<8,
        LINEARBONDANGLE		= 1<<9,
        NOMORESOLUTION		= 1<<10,
        STEPCOUNTLIMITREACHED	= 1<<11,
        RUNTIMELIMITREACHED	= 1<<12,
        REOPTIMIZED			= 1<<13;

    String stacktrace = "";

    /**
     * -1 means no score was set; toString prints the score only when it is above -1.
     */
    double score = -1D;

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public void setStatus(int statusCode) {
        // ORs the code in, so earlier flags are kept and a flag can only be removed by reset.
        status |= statusCode;
    }

    /**
     * The score is left unchanged.
     */
    public void reset() {
        stacktrace = "";
        status = 0;
    }

    private static void printBits(int status) {
        int i;
        int a;
        // Prints bits 0 through 30, lowest first, so a status of 5 prints 101 followed by 28
        // zeros.
        for (i=0; i<31; ++i) {
            a = 1<<i;
            if ((status & a) == a)
                System.out.print("1");
            else
                System.out.print("0");
        }
        System.out.println("");
    }

    public boolean isOk() {
        // flags that do not count as errors
        int checkmask = 0 |
                            NOMORESOLUTION|
                            STEPCOUNTLIMITREACHED|
                            RUNTIMELIMITREACHED|
                            REOPTIMIZED;
        // ORing in the mask and then XORing it out clears exactly the mask bits; for example
        // NOMORESOLUTION|REOPTIMIZED gives 0 and returns true, while adding BUG leaves the BUG bit
        // set and returns false.
        if ((((int)status | checkmask) ^ checkmask) == 0) {
            return true;
        }
        return false;
    }


    public void setStacktrace(String stacktrace) {
        this.stacktrace = stacktrace;
    }

    public String toString() {
        String rot = "";

        // Messages are appended in this fixed order, not in bit order, and DOESNOTMATCH has no
        // message here.
        if ((status & MOLISONEFRAGMENT) == MOLISONEFRAGMENT) {
            rot += "one fragment molecule is requested\n";
        }

        if ((status & MOLISNOT3D) == MOLISNOT3D) {
            rot += "3D molecule is requested\n";
        }

        if ((status & MOLISRIGID) == MOLISRIGID) {
            rot += "molecule is rigid\n";
        }

        if ((status & BUG) == BUG) {
            rot += "Program bug, please send bug report.";
        }

        if ((status & NOMORESOLUTION) == NOMORESOLUTION) {
            rot += "ring try limit reached\n";
        }

        if ((status & PATHISRIGID) == PATHISRIGID) {
            rot += "the path between selected atoms is rigid\n";
        }
        if ((status & PHARMACOPHORERR) == PHARMACOPHORERR) {
            rot += "User error: wrong definition of distace constraints\n";
        }
        if ((status & STEPCOUNTLIMITREACHED) == STEPCOUNTLIMITREACHED) {
            rot += "optimization step count limit reached\n";
        }
        if ((status & RUNTIMELIMITREACHED) == RUNTIMELIMITREACHED) {
            rot += "optimization runtime limit reached\n";
        }
        if ((status & BADRESULTSTRUCTURE) == BADRESULTSTRUCTURE) {
            rot += "bad structure\n";
        }
        if ((status & LINEARBONDANGLE) == LINEARBONDANGLE) {
            rot += "linear bondangle found, cannot calculate dihedral\n";
        }

        if ((status & REOPTIMIZED) == REOPTIMIZED) {
            rot += "reoptimization with proximity constraints was necessary\n";
        }

        if (!stacktrace.equals("")) {
            rot += stacktrace+"\n";
        }

		if (score>-1D) {
			// Formats the score with three decimals, so 0.12345 prints as 0.123.
			NumberFormat f = new DecimalFormat("0.000");
			rot+="Score: "+f.format(score);
		}
        return rot;
    }
}
