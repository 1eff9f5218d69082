package com.pelnotra.lismo3_0.internal;

/**
 * Kind of FlexNet license line a feature came from. Each constant holds the native number.
 */
public enum ConfigType {
	CONFIG_FEATURE(0),
	CONFIG_INCREMENT(1),
	CONFIG_UPGRADE(2),
	CONFIG_PACKAGE(3);

	private final int type;

	ConfigType(int type) {
		this.type = type;
	}

	/**
	 * Throws IllegalArgumentException for any number not listed.
	 */
	public static ConfigType valueOf(int type) {
		for (ConfigType configType : values()) {
			if (configType.type == type) {
				return configType;
			}
		}
		throw new IllegalArgumentException("Unsupported config type: " + type);
	}
}
