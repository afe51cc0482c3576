package beldetia.marvin.util.modules;

import beldetia.marvin.util.MarvinModule;

/** A module for MarvinModuleTest: notes whether loading was in progress while it was built. */
public class Probe extends MarvinModule
{
	public boolean loadingSeen = MarvinModule.isModuleLoadingInProgress();

	public Object modfunc(Object arg)
	{
		return arg;
	}
}
