package com.quanelix.snapserv.servlet;

import java.util.Enumeration;
import java.util.Hashtable;

/*
 * This is an example ContentHandler class. It inherits from the FileContentHandler
 * Class so that all of the content retrieval methods do not need to be implemented.
 * It can be dropped in as is and used for testing.
 */
public class MetadataFileContentHandler extends FileContentHandler
{
	@Override
	public ContentHandlerResult
			getDocumentContent( ContentHandlerInput pInput )
					throws FlexSnapSIAPIException
	{
		ContentHandlerResult ret = super.getDocumentContent( pInput );
		Hashtable<String, Object> metadataHash = new Hashtable<String, Object>();
		metadataHash.put( "contentClass", this.getClass().getCanonicalName() );

		metadataHash.put( "field1", "red" );
		metadataHash.put( "field2", new Double( 2 ) );
		metadataHash.put( "field3", "yellow" );
		metadataHash.put( "field4", new Integer( 45 ) );
		metadataHash.put( "field5", "green" );

		ret.put( "KEY_METADATA_HASHTABLE",
				metadataHash );
		return ret;
	}

	@Override
	public ContentHandlerResult
			saveDocumentComponents( ContentHandlerInput pInput )
					throws FlexSnapSIAPIException
	{
		Enumeration keyEnum = pInput.keys();
		while (keyEnum.hasMoreElements())
		{
			Object key = keyEnum.nextElement();
			Object value = pInput.get( key );
			System.out.println( "Key: " + key + ", value: " + value );
		}
		return super.saveDocumentComponents( pInput );
	}
}
