package com.quanelix.clientcontentserver;

import java.io.InputStream;
import java.net.URL;

/**
 * Provides an abstraction for the parsing of parameters in the ContentService.
 * 
 */
public interface ContentServerParameterReader {
	/**
	 * Get the value of a parameter
	 * 
	 * @param param
	 *            The name of the parameter to read
	 * @return The value of the parameter
	 */
	public String getParameter(String param);

	/**
	 * Parse the value for a given parameter as an int
	 * 
	 * @param def
	 *            The default value to return if the parameter does not exist
	 * @param param
	 *            The name of the parameter to read
	 * @return The value of the parameter as an int
	 */
	public int parseIntParam(int def, String param);

	/**
	 * Parse the value for a given parameter as a double
	 * 
	 * @param def
	 *            The default value to return if the parameter does not exist
	 * @param param
	 *            The name of the parameter to read
	 * @return The value of the parameter as a double
	 */
	public double parseDoubleParam(double def, String param);

	/**
	 * Parse the value for a given parameter as a boolean
	 * 
	 * @param def
	 *            The default value to return if the parameter does not exist
	 * @param param
	 *            The name of the parameter to read
	 * @return The value of the parameter as a boolean
	 */
	public boolean parseBooleanParam(boolean def, String param);

	/**
	 * Parse the value for a given parameter as a String
	 * 
	 * @param defaultValue
	 *            The default value to return if the parameter does not exist
	 * @param parameterName
	 *            The name of the parameter to read
	 * @return The value of the parameter as a String
	 */
	public String parseStringParam(String defaultValue, String parameterName);

	/**
	 * Provide the ability to get resources from the implementation.
	 * 
	 * @param pathname
	 *            The path to the resource
	 * @return An input stream containing the resource, if it exists
	 */
	public InputStream getResourceAsStream(String pathname);

	/**
	 * Provide the ability to get resources from the implementation.
	 * 
	 * @param pathname
	 *            The path to the resource
	 * @return The URL pointing to the resource, if it exists
	 */
	public URL getResource(String pathname);
}
