package beldetia.marvin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.marvin.util.modules.Probe;

import org.junit.jupiter.api.Test;

class MarvinModuleTest
{
	private int hourglass;

	private final HourglassHandler owner = new HourglassHandler() {
		public void beginHourglass() { hourglass++; }
		public void endHourglass() { hourglass--; }
	};

	@Test
	void namesMapToModulesPackages()
	{
		assertEquals("beldetia.marvin.sketch.swing.modules.TemplateFrame",
			MarvinModule.getClassName("sketch.swing.TemplateFrame"));
		assertEquals("beldetia.marvin.modules.CreateImage", MarvinModule.getClassName("CreateImage"));
	}

	@Test
	void loadsModuleUnderHourglass()
	{
		Object m = MarvinModule.load("util.Probe", owner);
		assertTrue(m instanceof Probe);
		assertTrue(((Probe)m).loadingSeen);
		assertEquals(0, hourglass);
		assertFalse(MarvinModule.isModuleLoadingInProgress());
	}

	@Test
	void missingModuleGivesNull()
	{
		assertNull(MarvinModule.load("util.NoSuchModule", owner));
		assertEquals(0, hourglass);
		assertFalse(MarvinModule.isModuleLoadingInProgress());
	}
}
