package beldetia.marvin.util;

/**
 * A part of the program loaded by name when it is first needed. The name "a.b.C" stands for the
 * class beldetia.marvin.a.b.modules.C, and "C" for beldetia.marvin.modules.C; the class needs a
 * public no-argument constructor.
 */
public abstract class MarvinModule {
	private static int loading = 0;

	public MarvinModule() {
	}

	/**
	 * The module's function; what the argument and the answer hold is up to each module.
	 */
	public abstract Object modfunc(Object arg);

	/**
	 * Returns the class name that a module name stands for.
	 */
	static String getClassName(String name) {
		int i = name.lastIndexOf('.');
		return "beldetia.marvin." + name.substring(0, i + 1) + "modules." + name.substring(i + 1);
	}

	/**
	 * Creates an instance of the named module, showing the owner's hourglass meanwhile. Returns
	 * null, after printing the cause, if the class cannot be loaded or instantiated.
	 */
	public static Object load(String name, HourglassHandler owner) {
		synchronized(MarvinModule.class) {
			loading++;
		}
		if(owner != null) owner.beginHourglass();
		try {
			return Class.forName(getClassName(name)).getConstructor().newInstance();
		} catch(ReflectiveOperationException | LinkageError e) {
			System.err.println("Cannot load module "+name+": "+e);
			return null;
		} finally {
			if(owner != null) owner.endHourglass();
			synchronized(MarvinModule.class) {
				loading--;
			}
		}
	}

	/**
	 * Tells whether a module is being loaded in any thread.
	 */
	public static synchronized boolean isModuleLoadingInProgress() {
		return loading > 0;
	}
}
