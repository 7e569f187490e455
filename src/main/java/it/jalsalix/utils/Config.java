package it.jalsalix.utils;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * Settings kept in a properties file. Every change is written to the file at once, so it is
 * reused on later runs.
 */
public class Config {

	private final File file;
	private final Properties properties = new Properties();

	public Config(File file) throws IOException {
		this.file = file;
		if (file.exists()) {
			try (Reader reader = new FileReader(file)) {
				properties.load(reader);
			}
		}
	}

	/**
	 * Returns null when the key is not set.
	 */
	public String getString(String key) {
		return properties.getProperty(key);
	}

	/**
	 * Returns 0 when the key is not set.
	 */
	public int getInteger(String key) {
		String value = StringUtils.trimToNull(getString(key));
		return value == null ? 0 : Integer.parseInt(value);
	}

	public void set(String key, String value) {
		properties.setProperty(key, value);
		try (Writer writer = new FileWriter(file)) {
			properties.store(writer, null);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

}
