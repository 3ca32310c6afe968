/*
 * Holds the parameters of a molecular-dynamics run; each field starts from a public DEFAULT_
 * constant, and setDefaults restores them. MD hands one shared instance to both the engine and its
 * settings panel, and itself overrides coolInternals and resistance during setup. Force fields are
 * chosen through the nested ForceFieldType enum, whose constants each construct and initialize
 * their own force field for a given molecule.
 */
package beldetia.marvin.modelling.newmd;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.modelling.mm.Dreiding;
import beldetia.marvin.modelling.mm.ForceField;
import beldetia.marvin.modelling.mm.mmff94.MMFF94;
import beldetia.marvin.modelling.qm.GaussianForceField;
import beldetia.struc.Molecule;

public class MDSettings extends UserSettings{

	/**
	 * Each constant builds a new force field and initializes it for the molecule. Only MMFF94
	 * overrides the two-argument form that restricts it to core atom indices; the others throw
	 * UnsupportedOperationException there.
	 */
	enum ForceFieldType{
		DREIDING("Cx-Dreiding"){
			@Override public ForceField getForceFiled(Molecule m) {
				ForceField ff = new Dreiding();
				ff.init(m);
				return ff;
			}
		}, 
		MMFF94("MMFF94"){
			@Override public ForceField getForceFiled(Molecule m) {
				ForceField ff = new MMFF94();
				ff.init(m);
				return ff;
			}
			@Override public ForceField getForceField(Molecule m, int[] core) {
				MMFF94 ff = new MMFF94();
				ff.init(m, core);
				return ff;
			}
		},
		GAUSSIAN("Gaussian"){
			@Override public ForceField getForceFiled(Molecule m) {
				ForceField ff = new GaussianForceField();
				ff.init(m);
				return ff;
			}
		}
		
		;
		private final String displayName;
		public String getName(){ return displayName; }
		/**
		 * Abstract factory that every constant implements; the two-argument form below defaults to
		 * unsupported.
		 */
		public abstract ForceField getForceFiled(Molecule m);
		public ForceField getForceField(Molecule m, int[] core){
			throw new UnsupportedOperationException("Partial FF is not supported for forcefield:"+getName());
		}
		private ForceFieldType(String displayName){
			this.displayName = displayName;
		}
		/**
		 * Maps command-line names case-insensitively: mmff to MMFF94, dreiding or newdreiding to
		 * DREIDING, and gaussian to GAUSSIAN. Null yields MMFF94, and anything else, including
		 * display names such as MMFF94 or Cx-Dreiding, throws IllegalArgumentException.
		 */
		public static ForceFieldType getFromString(String name){
			if (name != null){
				if (name.equalsIgnoreCase("mmff")){ return MMFF94; }
				if (name.equalsIgnoreCase("newdreiding")){ return DREIDING;}
				if (name.equalsIgnoreCase("dreiding")){ return DREIDING;}
				if (name.equalsIgnoreCase("gaussian")){ return GAUSSIAN; }
				throw new IllegalArgumentException("Unkown forcefield "+name);
			}
			return MMFF94;
		}
	}

	
	public static final ForceFieldType FF_DREIDING = ForceFieldType.DREIDING;
	public static final ForceFieldType FF_MMFF94 = ForceFieldType.MMFF94;
	public static final ForceFieldType DEFAULT_FF = ForceFieldType.MMFF94;
	
	/**
	 * Integrator codes are positions in DEFAULT_INTEGRATOR_NAMES: 0 is Position Verlet, 1 is
	 * Velocity Verlet, 2 is LeapFrog.
	 */
	public static final int INTEGRATOR_POSITIONVERLET = 0;
	public static final int INTEGRATOR_VELOCITYVERLET = 1;
	public static final int INTEGRATOR_LEAPFROG = 2;
	public static final String[] DEFAULT_INTEGRATOR_NAMES ={
		"Position Verlet",
		"Velocity Verlet",
		"LeapFrog"
	};
	
	/**
	 * Thermostat codes index DEFAULT_THERMOSTAT_NAMES the same way; MD.main selects NOSE_HOOVER
	 * (2) explicitly.
	 */
	public static final int THERMOSTAT_NONE = 0;
	public static final int THERMOSTAT_FORCED = 1;
	public static final int THERMOSTAT_NOSE_HOOVER = 2;
	public static final String[] DEFAULT_THERMOSTAT_NAMES ={
		"None",
		"Forced",
		"Nose-Hoover"
	};
	public static final int DEFAULT_INTEGRATOR = INTEGRATOR_VELOCITYVERLET;
	public static final int DEFAULT_THERMOSTAT = THERMOSTAT_NOSE_HOOVER;

	public static final double DEFAULT_THERMOSTAT_TIME_CONSTANT = 10.0;
	
	public static final double DEFAULT_STEPSIZE = .5; // femtosecond
	
	public static final boolean DEFAULT_COOLINTERNALS = true;
	public static final boolean DEFAULT_COOLSTRETCH = true;
	
	public static final boolean DEFAULT_COOLANGLE = true;
	public static final boolean DEFAULT_ANGLESELECETION = true;
	
	public static final boolean DEFAULT_NATURALS = true;
	
	public static final boolean DEFAULT_COOLTRANSLATIONROTATION = true;
	
	public static final boolean DEFAULT_COLLECTCONFORMATIONS = false;
		
	public static final boolean DEFAULT_RESISTANCE = false;
	public static final double DEFAULT_RESISTANCECOEFFICIENT = 100 ;
	
  public static final double DEFAULT_MD_TEMPERATURE = 5000.0; // in K
	public static final double DEFAULT_MD_TEMPERATUREGRADIENT = 1;
	
	private ForceFieldType forceFieldType 	= DEFAULT_FF;
	
	private int integratorType 				= DEFAULT_INTEGRATOR;
	/**
	 * Starts as the shared default array itself, not a copy, and the setters store whatever array
	 * they are given; thermostatNames behaves the same.
	 */
	private String[] integratorNames 		= DEFAULT_INTEGRATOR_NAMES;
	
	private int thermostat 					= DEFAULT_THERMOSTAT;
	private double thermostatTimeConstant 	= DEFAULT_THERMOSTAT_TIME_CONSTANT;
	private String[] thermostatNames 		= DEFAULT_THERMOSTAT_NAMES;
	
	private double stepSize 				= DEFAULT_STEPSIZE;
	
	/**
	 * MD clears this when the first engine build fails, and the -nc option clears it from the
	 * command line.
	 */
	private boolean coolInternals			= DEFAULT_COOLINTERNALS;
	private boolean coolStrech				= DEFAULT_COOLSTRETCH;
	private boolean coolAngle				= DEFAULT_COOLANGLE;
	private boolean coolTranslationRotation	= DEFAULT_COOLTRANSLATIONROTATION;
	private boolean naturals				= DEFAULT_NATURALS;
	private boolean angleSelection			= DEFAULT_ANGLESELECETION;	
	
	private String  trajectoryFileName 		= null;
	
	private boolean collectConformations 	= DEFAULT_COLLECTCONFORMATIONS; 
	private String  conformationsFileName	= null;

	/**
	 * MD.initDynamics sets this to false after the settings panel closes, whatever it held before.
	 */
	private boolean resistance 				= DEFAULT_RESISTANCE;
	private double resistanceCoefficient 	= DEFAULT_RESISTANCECOEFFICIENT;
	
	/**
	 * Set by the -T option in MD.main.
	 */
	private double temperature				= DEFAULT_MD_TEMPERATURE;
	
	public MDSettings(){
		super();
	}
	
	/**
	 * Restores only the fields declared in this class to their DEFAULT_ constants; this method
	 * does not touch anything held by UserSettings.
	 */
	public void setDefaults() {
		this.forceFieldType		 	= DEFAULT_FF;
		this.integratorType 		= DEFAULT_INTEGRATOR;
		this.integratorNames 		= DEFAULT_INTEGRATOR_NAMES;
		this.thermostat 			= DEFAULT_THERMOSTAT;
		this.thermostatTimeConstant	= DEFAULT_THERMOSTAT_TIME_CONSTANT;
		this.thermostatNames		= DEFAULT_THERMOSTAT_NAMES;
		this.stepSize 				= DEFAULT_STEPSIZE;
		this.coolInternals 			= DEFAULT_COOLINTERNALS;
		this.coolStrech 			= DEFAULT_COOLSTRETCH;
		this.coolAngle 				= DEFAULT_COOLANGLE;
		this.coolTranslationRotation= DEFAULT_COOLTRANSLATIONROTATION;
		this.naturals				= DEFAULT_NATURALS;
		this.angleSelection 		= DEFAULT_ANGLESELECETION;
		this.trajectoryFileName 	= null;
		this.collectConformations 	= DEFAULT_COLLECTCONFORMATIONS; 
		this.conformationsFileName	= null;
		this.resistance 			= DEFAULT_RESISTANCE;
		this.resistanceCoefficient 	= DEFAULT_RESISTANCECOEFFICIENT;
		this.temperature			= DEFAULT_MD_TEMPERATURE;
	}

	public ForceFieldType getForceFieldType() {
		return forceFieldType;
	}

	public void setForceFieldType(ForceFieldType forceFieldType) {
		this.forceFieldType = forceFieldType;
	}

	public int getThermostat() {
		return thermostat;
	}

	/**
	 * No range check: values other than the THERMOSTAT_ codes are stored as given.
	 */
	public void setThermostat(int thermostat) {
		this.thermostat = thermostat;
	}

	public String[] getThermostatNames() {
		return thermostatNames;
	}

	public void setThermostatNames(String[] thermostatNames1) {
		this.thermostatNames = thermostatNames1;
	}

	public double getStepSize() {
		return stepSize;
	}

	/**
	 * Step length in the unit of DEFAULT_STEPSIZE (femtoseconds); not validated.
	 */
	public void setStepSize(double stepSize) {
		this.stepSize = stepSize;
	}

	public boolean isCoolInternals() {
		return coolInternals;
	}

	public void setCoolInternals(boolean coolInternals) {
		this.coolInternals = coolInternals;
	}

	public boolean isCoolStrech() {
		return coolStrech;
	}

	public void setCoolStrech(boolean coolStrech) {
		this.coolStrech = coolStrech;
	}

	public boolean isCoolAngle() {
		return coolAngle;
	}

	public void setCoolAngle(boolean coolAngle) {
		this.coolAngle = coolAngle;
	}

	public boolean isCoolTranslationRotation() {
		return coolTranslationRotation;
	}

	public void setCoolTranslationRotation(boolean coolTranslationRotation) {
		this.coolTranslationRotation = coolTranslationRotation;
	}

	public boolean isAngleSelection() {
		return angleSelection;
	}

	public void setAngleSelection(boolean angleSelection) {
		this.angleSelection = angleSelection;
	}

	public String getTrajectoryFileName() {
		return trajectoryFileName;
	}

	public void setTrajectoryFileName(String trajectoryFileName) {
		this.trajectoryFileName = trajectoryFileName;
	}

	public boolean isCollectConformations() {
		return collectConformations;
	}

	public void setCollectConformations(boolean collectConformations) {
		this.collectConformations = collectConformations;
	}

	public String getConformationsFileName() {
		return conformationsFileName;
	}

	public void setConformationsFileName(String conformationsFileName) {
		this.conformationsFileName = conformationsFileName;
	}

	public boolean isResistance() {
		return resistance;
	}

	public void setResistance(boolean resistance) {
		this.resistance = resistance;
	}

	public double getResistanceCoefficient() {
		return resistanceCoefficient;
	}

	public void setResistanceCoefficient(double resistanceCoefficient) {
		this.resistanceCoefficient = resistanceCoefficient;
	}

	public double getTemperature() {
		return temperature;
	}

	public void setTemperature(double temperature) {
		this.temperature = temperature;
	}

	public int getIntegratorType(){ return integratorType; }
	public void setIntegratorType(int integratorType){ this.integratorType = integratorType; }

	public String[] getIntegratorNames(){ return integratorNames; }
	public void setIntegratorNames(String[] integratorNames){ this.integratorNames = integratorNames; }

	public double getThermostatTimeConstant(){ return thermostatTimeConstant; }
	public void setThermostatTimeConstant(double thermostatTimeConstant){ 
		this.thermostatTimeConstant = thermostatTimeConstant; 
	}

	public boolean isNaturals() { return naturals; }
	public void setNaturals(boolean useNaturals){ this.naturals = useNaturals; }
	
}
