/*
 * Ant task that checks a plugin zip file with two validators, one built on
 * PluginSchemaDocValidator and one built on PluginCommandValidator. Each validator receives its
 * own freshly opened ZipFile. Any exception from either run is rethrown through
 * Util.newBuildException, which appends the cause's message. Success is logged only after both
 * validators finish without throwing.
 */
package com.torrotix.air.plugin.ant;

import com.torrotix.air.plugin.server.validation.PluginSchemaDocValidator;
import com.torrotix.air.plugin_command.validation.PluginCommandValidator;
import com.torrotix.air.plugin_command.validation.PluginZipValidator;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class ValidateTask extends Task {
	private File plugin;

	public void setPlugin(final File plugin) {
		this.plugin = plugin;
	}

	@Override
	public void execute() throws BuildException {
		final PluginZipValidator serverValidator = getValidatorForServer();
		final PluginZipValidator runtimeValidator = getValidatorForRuntime();
		try {
			ZipFile pluginZip = getZipFile();
			serverValidator.validateAndTransform(pluginZip);
			// Reopens the archive so that the second validator does not reuse the ZipFile the
			// first one already processed.
			pluginZip = getZipFile();
			runtimeValidator.validateAndTransform(pluginZip);
		} catch (final Exception e) {
			// A BuildException from getZipFile is also caught here and wrapped again. For example,
			// the message becomes "Error validating plugin file /p.zip: Error opening plugin file
			// /p.zip: " followed by the IO message.
			throw Util.newBuildException(
					"Error validating plugin file " + plugin.getAbsolutePath(), e);
		}
		log("Plugin " + plugin.getAbsolutePath() + " is valid");
	}

	/**
	 * The two factory methods are package-private, so the validators can be replaced from within
	 * the same package.
	 */
	PluginZipValidator getValidatorForServer() {
		return new PluginZipValidator(
				new PluginSchemaDocValidator());
	}

	PluginZipValidator getValidatorForRuntime() {
		return new PluginZipValidator(new PluginCommandValidator());
	}

	ZipFile getZipFile() {
		try {
			final ZipFile pluginZip = new ZipFile(plugin);
			return pluginZip;
		} catch (final IOException e) {
			throw Util.newBuildException(
					"Error opening plugin file " + plugin.getAbsolutePath(), e);
		}
	}
}
