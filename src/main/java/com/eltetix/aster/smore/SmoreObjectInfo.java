package com.eltetix.aster.smore;

import org.apache.log4j.Logger;

/**
 * 
 * creates a smoreObjectInfo ready to be created or updated or deleted. 
 * Provides service functions to set up object options (such as the group, id
 * and versions) to be used.
 * 
 */
public class SmoreObjectInfo {


    private static final Logger Log = Logger
    .getLogger(SmoreObjectInfo.class);



	/**
	 * Constructs SmoreObjectInfo object with no group, id or version set.
	 */
	public SmoreObjectInfo ()
	{
		reset ();
	}

	/**
	 * Requires a group to have been set. With group_ null, this call throws NullPointerException.
	 */
	public String groupId ()
	{
		return group_.groupId();
	}

	public SmoreGroup group ()
	{
		return group_;
	}

	public String objectId ()
	{
		return objectId_;
	}

	public long version()
	{
		return version_;
	}

	/** Specifies the object group. 
	 */
	public void groupIs (SmoreGroup group)
	{
		// The flag is set even when group is null. Later, groupExists() reports true while group()
		// returns null.
		groupExists_ = true;
		group_ = group;
	}

	/** Specifies the object ID.
	 */
	public void objectIdIs (String objectId)
	{
		// The flag is set even when objectId is null.
		objectIdExists_ = true;
		objectId_ = objectId;
	}

	/** Specifies the object version.
	 */
	public void versionIs (long version)
	{
		// The guard skips building the message string when debug logging is off.
		if(Log.isDebugEnabled())
		{
			Log.debug("Object id=" + objectId_ + " has version=" + version);
		}

		versionExists_ = true;
		version_ = version;
	}

	/** Specifies whether a group has been provided.
	 */
	public boolean groupExists()
	{
		return groupExists_;
	}

	/** Specifies whether an object id has been provided.
	 */
	public boolean objectIdExists()
	{
		return objectIdExists_;
	}

	/** Specifies whether a version has been provided.
	 */
	public boolean versionExists()
	{
		return versionExists_;
	}

	/**
	 * The creation token has no exists flag, and reset() does not clear it. It stays 0 until set.
	 */
	public void creationTokenIs(long creationToken){
		creationToken_ = creationToken;
	}

	public long creationToken(){
		return creationToken_;
	}

	public void smoreObjectLocationIs (SmoreObjectLocation smoreObjLocation)
	{
		// The location is not cleared by reset(). It stays null until set.
		smoreObjLocation_ = smoreObjLocation;
	}

	public SmoreObjectLocation smoreObjectLocation() {
		return smoreObjLocation_;	
	}

	public void bytesWrittenIs(long bytesWritten){
		bytesWritten_ = bytesWritten;
	}

	public long bytesWritten(){
		return bytesWritten_;
	}

	public Long crc32(){
		return crc32_;
	}

	public void crc32Is(long c){
		// The value is boxed so that null can mean "no checksum". For example, crc32Is(0) stores
		// 0, which is different from absent.
		crc32_ = new Long(c);
	}


	@Override
	public String  toString (){
		return "Smore Object Info object=" + objectId_ +
		" group=" + group_;
	}

	/**
	 * Clears every "exists" flag together with its value. Creation token and location are left at
	 * their field defaults.
	 */
	private void reset ()
	{
		objectIdExists_ = false;
		objectId_ = null;

		groupExists_ = false;
		group_ = null;

		versionExists_ = false;
		version_ = 0L;

		bytesWritten_ = 0L;

		crc32_ = null;
	}

	private SmoreGroup group_;
	private boolean groupExists_;

	private String objectId_;
	private boolean objectIdExists_;

	private long version_;
	private boolean versionExists_;

	private SmoreObjectLocation smoreObjLocation_;
	private long creationToken_;

	private long bytesWritten_;

	private Long crc32_;
}
