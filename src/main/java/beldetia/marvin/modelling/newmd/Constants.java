/*
 * Holds SI prefix multipliers and unit conversion factors as static constants for length, energy,
 * amount and temperature scaling; none of them depend on other classes.
 */
package beldetia.marvin.modelling.newmd;

public class Constants {
  public static final double femto = 1.E-15;
  public static final double pico = 1.E-12;
  public static final double nano = 1.E-9;
  public static final double micro = 1.E-6;
  public static final double milli = 1.E-3;

  public static final double kilo = 1.E+3;
  public static final double mega = 1.E+6;
  public static final double giga = 1.E+9;

  /**
   * 1 &Aring; = 1.0E-10 m
   */
  public static final double angstrom = 1.E-10;

  /** 1 kcal = 4186.8 J */
  public static final double kcal2joule = 4186.80;
  /**
   * Each reverse factor here and for bohr is computed as one over its forward factor, so changing
   * the forward value keeps the pair consistent.
   */
  public static final double joule2kcal = 1.0/kcal2joule;
  /** 1 hartree = 627.51 kcal/mol */
  public static final double hartree2kcal = 627.51;
  public static final double avogadro = 6.02214199E23;
  /** k<sub>B</sub> = 1.3806505e-23 [J/K] */
  public static final double boltzman = 1.3806505E-23;

  /** 1 bohr = 0.52918 &Aring; */
  public static final double bohr2angstrom = 0.52918;
  public static final double angstrom2bohr = 1.0/bohr2angstrom;
}
