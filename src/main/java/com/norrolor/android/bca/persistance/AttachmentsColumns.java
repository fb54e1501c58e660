/*
 * Column names that Attachments uses for its schema, projections and where clauses; because
 * Attachments implements this interface, it can use them unqualified.
 */
package com.norrolor.android.bca.persistance;

@SuppressWarnings("deprecation")
interface AttachmentsColumns
{
	/**
	 * The constant is named AID, but the stored column is "activityid", which is declared as TEXT
	 * in the table schema.
	 */
	public static final String AID				  = "activityid";
	public static final String ATTACHID             = "attachid";
	public static final String NAME            = "name";
	public static final String SIZE              = "size";
	public static final String MIME              = "mime";
	public static final String TYPE              = "type";    		  	  //e.g. "file", "image", "video"
	public static final String URL                = "url";
	public static final String THUMBURL            = "thumburl";
	public static final String HANDLE              = "handle";
	public static final String ROTATION           = "rotation";                 //amount image was rotated
	public static final String STATE        = "state";
}
