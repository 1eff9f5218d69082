/*
 * Loads the native licensing library once, when the class is initialized, and exposes it as a
 * synchronized proxy in INSTANCE. getLibraryPath picks the file in a fixed order: a directory
 * named by a system property, then a copy extracted from the classpath into a per-user or
 * temporary directory, and finally the bare library name resolved on the system search path.
 * Per-user directories depend on the platform and on APPDATA or user.home.
 */
package com.pelnotra.lismo3_0.internal;

import com.sun.jna.Native;
import com.sun.jna.Platform;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class FlexeraApiAccess {

	private static final String NATIVE_LIBRARY_VERSION = "3.5";
	
	private static final String FLEXERA_API = "FlexeraApi";
	private static final String FLEXERA_API_DLL = FLEXERA_API + ".dll";
	private static final String FLEXERA_API_SO = "lib" + FLEXERA_API + ".so";

	/**
	 * Each call through the synchronized proxy holds one library-wide lock, so native calls from
	 * different threads never overlap. A failed load surfaces as an error when this class is first
	 * used.
	 */
	static final FlexeraApi INSTANCE = (FlexeraApi) Native.synchronizedLibrary(
			Native.loadLibrary(getLibraryPath(), FlexeraApi.class));

	/**
	 * This is a compile-time constant, so getLibraryPath can read it even though it is declared
	 * after INSTANCE is initialized.
	 */
	public static final String NATIVE_LIBRARY_PATH_VAR = "lismoNativeLibraryPath";

	private static String getLibraryPath() {
		String suggestedLibraryFileName = null;
		// On any other platform the name stays null and the method falls through to the bare
		// library name.
		if (Platform.isWindows()) {
			suggestedLibraryFileName = FLEXERA_API_DLL;
		} else if (Platform.isLinux()) {
			suggestedLibraryFileName = FLEXERA_API_SO;
		}

		if (suggestedLibraryFileName != null) {
			String path = System.getProperty(NATIVE_LIBRARY_PATH_VAR);
			// The property names a directory. Its file is used only if it exists as a regular
			// file; otherwise the bundled resource is tried next.
			if (path != null) {
				File libFile = new File(path, suggestedLibraryFileName).getAbsoluteFile();
				if (libFile.isFile()) {
					return libFile.getPath();
				}
			}

			try (InputStream in = FlexeraApiAccess.class.getClassLoader().getResourceAsStream(suggestedLibraryFileName)) {
				if (in != null) {
					Path targetPath = null;
					Path libraryDir = getLismoLibraryDirectory();
					if (libraryDir != null) {
						File file = libraryDir.toFile();
						// The mkdirs result is not checked. If the directory still is missing,
						// Files.copy throws an IOException, and that leads to the bare-name
						// fallback.
						if (!file.isDirectory())
							file.mkdirs();
						targetPath = libraryDir.resolve(suggestedLibraryFileName);
					} else {
						Path tempDir = Files.createTempDirectory("lismoNatives");
						// deleteOnExit deletes in reverse order of registration, so the library
						// file, registered second, goes first and the now-empty directory can then
						// be removed.
						tempDir.toFile().deleteOnExit();
						targetPath = tempDir.resolve(suggestedLibraryFileName);
						targetPath.toFile().deleteOnExit();
					}
					// An existing file is reused, not overwritten. Because the directory name
					// includes NATIVE_LIBRARY_VERSION, a different version goes to a different
					// directory.
					if (!targetPath.toFile().isFile()) {
						Files.copy(in, targetPath, StandardCopyOption.REPLACE_EXISTING);
					}

					return targetPath.toAbsolutePath().toString();
				}
			} catch (IOException e) {
				return FLEXERA_API;
			}
		}

		// fall back to loading the library by name from the system search path
		return FLEXERA_API;
	}

	/**
	 * For example, on Linux with home /home/u this yields /home/u/.mes/lismo/3.5. It returns null
	 * on other platforms or when no home directory is known.
	 */
	public static Path getLismoLibraryDirectory() {
		if (getUserHome() != null) {
			if (Platform.isWindows()) {
				return Paths.get(getUserHome(), "MES", "LISMO", NATIVE_LIBRARY_VERSION);
			}
			if (Platform.isLinux()) {
				return Paths.get(getUserHome(), ".mes", "lismo", NATIVE_LIBRARY_VERSION);
			}
		}
		return null;
	}

	/**
	 * One level above the versioned library directory, for example /home/u/.mes/lismo. It is null
	 * whenever the library directory is null.
	 */
	public static Path getGlobalLicenseConfigDirectory() {
		Path libraryDirectory = getLismoLibraryDirectory();
		if (libraryDirectory == null) {
			return null;
		}
		return libraryDirectory.getParent();
	}

	/**
	 * On Windows a missing or blank APPDATA falls back to user.home, which may itself be null.
	 */
	private static String getUserHome() {
		String userHome = null;
		if (Platform.isWindows()) {
			userHome = System.getenv("APPDATA");
		}
		if (userHome == null || userHome.trim().isEmpty()) {
			userHome = System.getProperty("user.home");
		}
		return userHome;
	}

	private FlexeraApiAccess() {
		/*
		 * Utility class
		 */
	}

	/**
	 * Both callbacks are registered library-wide. Callers must keep their references so JNA's
	 * native trampolines are not garbage-collected.
	 */
	public static void registerReconnectCallbacks(ReconnectCallback reconnect, ReconnectDoneCallback reconnectDone) {
		INSTANCE.registerReconnectCallback(reconnect);
		INSTANCE.registerReconnectDoneCallback(reconnectDone);
	}
};
