/*
 * Keeps a registry of java.util.logging loggers, keyed first by tool identifier and then by class
 * name. Each tool logs either to one console handler shared by all tools or to its own file
 * handler set by setup. setup and teardown swap the handler on every logger already created for
 * that tool. getLogger attaches the tool's current handler to new loggers, and to existing loggers
 * that have none.
 */
package com.pelnotra.lismo3_0.internal;

import com.pelnotra.lismo3_0.api.Lismo;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class LismoLogger {

	/**
	 * 5 * 1024 * 1024 = 5,242,880 bytes per log file.
	 */
	private static final int MAX_LOG_FILE_SIZE = 1024 * 1024 * 5;

	private static final int MAX_NUMBER_OF_LOG_FILES = 1;

	public static final String CLIENT_LOG_FILE_NAME = "lismo.client.log";
	
	public static final String DEFAULT_TOOL_IDENTIFIER = "default-pre-2.4";

	/**
	 * Maps tool identifier to a map from class name to logger. Entries are created lazily by
	 * getLoggersForTool.
	 */
	private static final Map<String, Map<String, Logger>> loggerRegistry = new HashMap<String, Map<String, Logger>>();

	private static Map<String, Handler> configuredFileHandlers = new HashMap<>();
	/**
	 * Created lazily by addDefaultHandlerToLogger. Until then it is null, and teardown attaches
	 * nothing.
	 */
	private static Handler defaultConsoleHandler = null;

	protected LismoLogger() {
	}

	public static void setup(String absoluteLogDirectoryPath, String logFileName) throws IOException {
		setup(DEFAULT_TOOL_IDENTIFIER, absoluteLogDirectoryPath, logFileName);
	}

	public static void setup(String toolIdentifier, String absoluteLogDirectoryPath, String logFileName) throws IOException {
		// teardown runs first so a repeated setup closes the previous file handler instead of
		// leaving two attached. It also re-adds the console handler, which addHandler below
		// removes again while attaching the file handler.
		teardown(toolIdentifier);
		
		File directory = new File(absoluteLogDirectoryPath);
		if (!directory.exists()) {
			directory.mkdirs();
		}

		File logFile = new File(directory, logFileName);
		Handler handler = createHandler(logFile);
		configuredFileHandlers.put(toolIdentifier, handler);
		addHandler(getLoggersForTool(toolIdentifier), handler);
	}

	private static Map<String, Logger> getLoggersForTool(String toolIdentifier) {
		Map<String, Logger> loggers = loggerRegistry.get(toolIdentifier);
		if(loggers == null) {
			loggers = new HashMap<>();
			loggerRegistry.put(toolIdentifier, loggers);
		}
		return loggers;
	}

	public static void teardown(String toolIdentifier) {
		Map<String, Logger> loggers = getLoggersForTool(toolIdentifier);
		
		Handler handler = configuredFileHandlers.get(toolIdentifier);
		if (handler != null) {
			handler.close();
			removeHandler(loggers, handler);
			configuredFileHandlers.remove(toolIdentifier);
		}
		
		// Loggers return to console output after the file handler is detached.
		addHandler(loggers, defaultConsoleHandler);
	}

	private static void addHandler(Map<String, Logger> loggers, Handler handler) {
		if(handler == null) {
			return;
		}
		
		for (Logger logger : loggers.values()) {
			// When a logger lacks the handler, its console handlers are removed first, so the new
			// handler replaces console output instead of duplicating it.
			if (!contains(logger, handler)) {
				removeConsoleHandlers(logger);
				logger.addHandler(handler);
			}
		}
	}

	private static boolean contains(Logger logger, Handler handler) {
		// Any ConsoleHandler counts as a match for a console handler, so a logger never gets a
		// second console handler.
		boolean checkConsole = handler instanceof ConsoleHandler;
		for (Handler it : logger.getHandlers()) {
			if (it.equals(handler)) {
				return true;
			} else if (checkConsole && it instanceof ConsoleHandler) {
				return true;
			}
		}
		return false;
	}

	private static void removeConsoleHandlers(Logger logger) {
		for (Handler handler : logger.getHandlers()) {
			if (handler instanceof ConsoleHandler) {
				logger.removeHandler(handler);
			}
		}
	}

	private static void removeHandler(Map<String, Logger> loggers, Handler handler) {
		for (Logger logger : loggers.values()) {
			logger.removeHandler(handler);
		}
	}

	public static Logger getLogger(Class<?> clazz, String toolIdentifier) {
		Map<String, Logger> loggers = getLoggersForTool(toolIdentifier);
		Logger logger = loggers.get(clazz.getName());
		if (logger != null) {
			// A logger left without handlers gets the tool's current default handler again before
			// it is returned.
			if (logger.getHandlers().length < 1) {
				addDefaultHandlerToLogger(logger, toolIdentifier);
			}
			return logger;
		} else {
			Logger newLogger = createLogger(toolIdentifier, clazz);
			addDefaultHandlerToLogger(newLogger, toolIdentifier);
			loggers.put(clazz.getName(), newLogger);
			return newLogger;
		}
	}

	private static Logger createLogger(String toolIdentifier, Class<?> clazz) {
		// Logger.getLogger returns the same instance for the same "tool/class" name. With parent
		// handlers off, output goes only to handlers attached here.
		Logger logger = Logger.getLogger(toolIdentifier + "/" + clazz.getName());
		logger.setUseParentHandlers(false);
		logger.setLevel(Level.INFO);
		return logger;
	}

	private static void addDefaultHandlerToLogger(Logger logger, String toolIdentifier) {
		// Uses the tool's file handler once setup has succeeded, and the shared console handler
		// otherwise.
		if (!configuredFileHandlers.containsKey(toolIdentifier)) {
			if (defaultConsoleHandler == null) {
				defaultConsoleHandler = new ConsoleHandler();
			}
			logger.addHandler(defaultConsoleHandler);
		} else {
			logger.addHandler(configuredFileHandlers.get(toolIdentifier));
		}
	}

	private static Handler createHandler(File logFile) throws IOException {
		// Append mode keeps earlier log content when the same file is opened again.
		FileHandler handler = new FileHandler(logFile.getAbsolutePath(), MAX_LOG_FILE_SIZE, MAX_NUMBER_OF_LOG_FILES,
				true);
		handler.setFormatter(new SimpleFormatter());
		return handler;
	}

	public static Logger initLoggerForLismoClass(String toolIdentifier, String absoluteLogDirectoryPath) {
		Logger logger;
		// A null directory ignores toolIdentifier and uses the default tool's logger.
		if (null == absoluteLogDirectoryPath) {
			logger = LismoLogger.getLogger(Lismo.class, DEFAULT_TOOL_IDENTIFIER);
		} else {
			try {
				LismoLogger.setup(toolIdentifier, absoluteLogDirectoryPath, LismoLogger.CLIENT_LOG_FILE_NAME);
				logger = LismoLogger.getLogger(Lismo.class, toolIdentifier);
			} catch (IOException e) {
				// If setup fails after teardown, no file handler is registered, so this logger
				// falls back to console output and the failure is logged to it.
				logger = LismoLogger.getLogger(Lismo.class, toolIdentifier);
				logger.warning("Failed to initialize logging: " + e.toString());
			}
		}
		return logger;
	}
}
