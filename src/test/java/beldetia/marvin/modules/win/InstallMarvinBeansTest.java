/*
 * Checks the installer's main: given a source URI, it copies every file in beansfiles into a lib
 * folder under the user home, and a second run refetches only the files whose length changed.
 * user.home is pointed into the temporary folder for the run and restored afterwards.
 */
package beldetia.marvin.modules.win;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstallMarvinBeansTest
{
	@TempDir
	Path tmp;

	@Test
	void fetchesAllFilesThenOnlyThoseWhoseLengthDiffers() throws Exception
	{
		Path src = tmp.resolve("codebase");
		for (String name : InstallMarvinBeans.beansfiles) {
			write(src.resolve(name), "server " + name);
		}
		String home = System.getProperty("user.home");
		// Redirects the install to tmp/home; the finally block restores the property so later
		// tests see the real home.
		System.setProperty("user.home", tmp.resolve("home").toString());
		try {
			String[] args = {src.toUri().toString()};
			InstallMarvinBeans.main(args);
			Path lib = tmp.resolve("home/.beldetia/lib/marvinbeans");
			for (String name : InstallMarvinBeans.beansfiles) {
				assertEquals("server " + name, Files.readString(lib.resolve(name)));
			}

			write(src.resolve("aloe.jar"), "longer server aloe.jar");
			// Same length as the first version but different content, so the second run must keep
			// the old copy.
			write(src.resolve("chart.jar"), "SERVER chart.jar");
			InstallMarvinBeans.main(args);
			assertEquals("longer server aloe.jar", Files.readString(lib.resolve("aloe.jar")));
			assertEquals("server chart.jar", Files.readString(lib.resolve("chart.jar")));
		} finally {
			System.setProperty("user.home", home);
		}
	}

	private static void write(Path file, String text) throws IOException
	{
		Files.createDirectories(file.getParent());
		Files.writeString(file, text);
	}
}
