// Stand-in of Bukkit's InvalidConfigurationException: a file that is not a YAML mapping.
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
	public InvalidConfigurationException(Throwable cause) {
		super(cause);
	}
}
