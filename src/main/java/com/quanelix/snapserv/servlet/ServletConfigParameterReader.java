/*
 * Adapts a servlet's configuration to the content server's parameter-reader contract: resources
 * come from the servlet context and parameters from the servlet's init parameters. The typed parse
 * methods return the caller's default only when the parameter is absent.
 */
package com.quanelix.snapserv.servlet;

import com.quanelix.clientcontentserver.ContentServerParameterReader;
import com.quanelix.common.utils.Logger;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.ServletConfig;

public class ServletConfigParameterReader implements ContentServerParameterReader
{

	public ServletConfigParameterReader(ServletConfig pServletConfig) {
		this.mServletConfig = pServletConfig;
	}	
	/**
	 * Holds value of property mServletConfig.
	 */
	private ServletConfig mServletConfig;

	public InputStream getResourceAsStream( String pResourcePath ) {
		return mServletConfig.getServletContext().getResourceAsStream(pResourcePath);
	}	
	
	public URL getResource( String pResourcePath ) {
		try
		{
			URL retVal = mServletConfig.getServletContext().getResource(pResourcePath);
			// A missing resource is logged with the context's real root path to help locate it,
			// then null is returned.
			if (retVal == null)
			{
				Logger.getInstance().log(Logger.INFO, "Resource: " + pResourcePath + " not found. Context Root is " + mServletConfig.getServletContext().getRealPath("/"));
			}
			return retVal;
		}
		catch (MalformedURLException mfue)
		{
			// the exception is not rethrown; null is returned instead
			mfue.printStackTrace();
			return null;
		}		
	}	
	
	public String getParameter(String pName)
	{
		String param = mServletConfig.getInitParameter(pName);
		return param;
	}
	
	public ServletConfig getServletConfig()
	{
		return mServletConfig;
	}	
	public int parseIntParam(int pDefaultParam, String pParam) {
        String paramstr = getParameter( pParam );
        if(paramstr != null) {
            // A present but malformed value such as "12a" throws NumberFormatException rather than
            // falling back to the default.
            return Integer.parseInt( paramstr );
        }
		
		return pDefaultParam;
	}
	
	public double parseDoubleParam(double pDefaultParam, String pParam) {
        String paramstr = getParameter( pParam );
        if(paramstr != null) {
            return Double.parseDouble( paramstr );
        }
		
		return pDefaultParam;
	}
	
	public boolean parseBooleanParam(boolean pDefaultParam, String pParam) {
        String paramstr = getParameter( pParam );
        if(paramstr != null) {
            // Any value other than "true" in any letter case yields false, not the default; "yes"
            // gives false.
            return Boolean.valueOf(paramstr);
        }
		
		return pDefaultParam;
	}
	
	public String parseStringParam(String pDefaultParam, String pParam) {
        String paramstr = getParameter( pParam );
        // A present but empty value is returned as is rather than replaced by the default.
        if(paramstr != null) {
            return paramstr;
        }
		
		return pDefaultParam;
	}
}
