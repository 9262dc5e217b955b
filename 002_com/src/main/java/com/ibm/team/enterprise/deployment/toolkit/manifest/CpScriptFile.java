package com.ibm.team.enterprise.deployment.toolkit.manifest;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

/**
 * Writes a shell script that runs the commands in order and stops with status 99 at the first that fails.
 */
public final class CpScriptFile {

	private CpScriptFile() {
	}

	public static void create(String scriptFilePath, List<String> commands) throws IOException {
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(scriptFilePath))) {
			writer.write("#!/bin/sh");
			writer.newLine();
			for (String command : commands) {
				writer.write(command);
				writer.newLine();
				writer.write("if [ $? != 0 ] ; then");
				writer.newLine();
				writer.write("exit 99");
				writer.newLine();
				writer.write("fi");
				writer.newLine();
			}
		}
	}

}
