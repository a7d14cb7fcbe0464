package com.eltetix.aster.smore;

import com.eltetix.aster.net.EventDriver;

import java.io.IOException;

/**
 *
 * Introduction/Overview @ce class SmoreObject @ce represents an object<br>
 * availble in Smore. Smore client uses the java constructs to read/write<br>
 * data to various objects.<br>
 * 
 */
public class SmoreObject
{


	/**
	 * Constructor for SmoreObject
	 * @throws Exception 
	 */
	public SmoreObject (EventDriver ed, SmoreClient sc) throws Exception
	{
		ed_ = ed;
		smoreObjectInfo_ = new SmoreObjectInfo ();
		smoreClient_ = sc;
	}

	/**
	 * short description of SmoreObject
	 */
	@Override
	public String toString ()
	{
		// This throws NullPointerException if no group has been set, because groupId() reads
		// through the group.
		return "Smore object id=" + objectId () + " group=" + groupId ();
	}

	/***************************************************************************
	 * Group
	 **************************************************************************/

	/**
	 * Gets the group id of this object.
	 * @post None
	 * @uc None
	 */
	public String groupId ()
	{
		return smoreObjectInfo_.groupId ();
	}

	/**
	 * Gets the SmoreGroup object to which this object belongs to.
	 * @post None
	 * @uc None
	 */
	public SmoreGroup group ()
	{
		return smoreObjectInfo_.group ();
	}


	/***************************************************************************
	 * Prune
	 **************************************************************************/

	/**
	 * Deletes this object. 
	 * @post None
	 * @uc None
	 */
	public void deleteObject () throws Exception
	{
		// A group must be set first. The group object performs the delete, not this object.
		group ().deleteObject (this);
	}

	/***************************************************************************
	 * Object Id
	 **************************************************************************/

	/**
	 * Gets the id of the object.
	 * @post None
	 * @uc None
	 */
	public String objectId ()
	{
		return smoreObjectInfo_.objectId ();
	}

	/**
	 * Gets the version of this object.
	 * @post None
	 * @uc None
	 */
	public long version ()
	{
		return smoreObjectInfo_.version ();
	}


	/***************************************************************************
	 * Group Id
	 **************************************************************************/


	/**
	 * Sets the group of this object.
	 * 
	 * @param group        [input] group of this object
	 * @return None
	 * @pre None
	 * @uc None
	 */
	public void groupIs (SmoreGroup group)
	{
		smoreObjectInfo_.groupIs (group);
	}


	/**
	 * Sets the SmoreGroup from a group id.
	 * The SmoreGroup will be connected to the same EventDriver
	 * and server as the current SmoreObject
	 * 
	 * @param groupId      [input] groupId of this object
	 * @return None
	 * @pre None
	 * @uc None
	 */
	public void groupIdIs (String groupId) throws Exception
	{		
		// The new group shares this object's event driver and client. It replaces any group set
		// earlier.
		SmoreGroup group = new SmoreGroup (ed_, smoreClient_);
		group.groupIdIs (groupId);
		groupIs (group);
	}


	/***************************************************************************
	 * Object Id
	 **************************************************************************/


	/**
	 * Sets the id of this object.
	 * 
	 * @param objectId     [input] Id of this object
	 * @return None
	 * @pre None
	 * @uc None
	 */
	public void objectIdIs (String objectId)
	{
		smoreObjectInfo_.objectIdIs (objectId);
	}



	/***************************************************************************
	 * Object Version
	 **************************************************************************/

	/**
	 * Sets the version of this object.
	 * 
	 * @param versionNumber     [input] version of this object
	 * @return None
	 * @pre None
	 * @uc None
	 */
	public void versionIs (long versionNumber)
	{
		smoreObjectInfo_.versionIs (versionNumber);
	}

	/**
	 * Determnines whether the specified group exists.
	 * 
	 * @return             true if the group has been defined. false otherwise
	 * @pre None
	 * @uc None
	 */
	public boolean groupExists ()
	{
		return smoreObjectInfo_.groupExists ();
	}

	/**
	 * Determnines whether the specified object id exists.
	 * 
	 * @return             true if the object id has been defined. false otherwise
	 * @pre None
	 * @uc None
	 */
	public boolean objectIdExists ()
	{
		return smoreObjectInfo_.objectIdExists ();
	}

	/**
	 * Determnines whether the specified version number exists.
	 * 
	 * @return             true if the version number has been defined. false otherwise
	 * @pre None
	 * @uc None
	 */
	public boolean versionExists ()
	{
		return smoreObjectInfo_.versionExists ();
	}

	/**
	 * Sets the creation token received from the server for this particular
	 * object.
	 * @post None
	 * @uc None
	 * @param  creationToken
	 * @return None
	 */
	public void creationTokenIs (long creationToken)
	{

		smoreObjectInfo_.creationTokenIs (creationToken);

	}

	/**
	 * Gets the creation token received from the server for this particular
	 * object.
	 * @pre None
	 * @uc None
	 * @return object creation token
	 */
	public long creationToken ()
	{


		return smoreObjectInfo_.creationToken ();


	}

	/**
	 * Gets the location of the smore object as specified by the filepath, offset in the load file, number of bytes as part of the
	 * object and, the ip address and the port of the node on which the smore object got allocated.
	 * @pre None
	 * @uc None
	 * @return object location
	 */
	public SmoreObjectLocation smoreObjectLocation ()
	{

		return smoreObjectInfo_.smoreObjectLocation ();

	}

	/**
	 * Sets the location of the allocated smore object as specified by the filepath, offset in the load file, number of bytes as part of the
	 * object and, the ip address and the port of the node on which the smore object got allocated.
	 * @pre None
	 * @uc None
	 * @param  smoreObjLocation
	 * @return None
	 */
	public void smoreObjectLocationIs (SmoreObjectLocation smoreObjLocation)
	{
		smoreObjectInfo_.smoreObjectLocationIs (smoreObjLocation);
	}

	/**
	 * Gets the bytes written as part of the object.
	 * @pre None
	 * @uc None
	 * @return bytes written
	 */
	public long bytesWritten ()
	{

		return smoreObjectInfo_.bytesWritten ();

	}

	/**
	 * Sets the bytes written as part of the object.
	 * @pre None
	 * @uc None
	 * @param  bytesWritten
	 * @return None
	 */
	public void totalBytesWrittenIs (long bytesWritten)
	{
		// This stores the value as bytes written. There is no separate running total.
		smoreObjectInfo_.bytesWrittenIs (bytesWritten);
	}

	/**
	 * Gets the complete smoreObject
	 * @pre None
	 * @uc None
	 * @return object
	 */
	public SmoreObjectInfo smoreObjectInfo ()
	{

		// Returns the live info object, not a copy. Changes made through it affect this object.
		return smoreObjectInfo_;

	}

	/**
	 * Gets the crc-32 checksum of the object bytes.
	 * @pre None
	 * @uc None
	 * @return crc32
	 */
	public Long crc32 ()
	{

		// Null when no checksum has been set.
		return smoreObjectInfo_.crc32 ();

	}

	/**
	 * Sets the crc-32 checksum of the object bytes.
	 * @pre None
	 * @uc None
	 * @param  c
	 * @return None
	 */
	public void crc32Is (long c)
	{

		smoreObjectInfo_.crc32Is (c);

	}

	/**
	 * Verifies the checksum with the smore object checksum.
	 * @pre None
	 * @uc None
	 * @param  crc
	 * @return true if the checksum matches the smore object checksum, false if the smore checksum is absent
	 *         or verification is disabled
	 * @throws IOException if the checksums differ
	 */
	public boolean verifyCrc (long crc) throws IOException
	{
		// Boolean.getBoolean is true only when the system property equals "true", ignoring case.
		// Verification is therefore on unless that property is explicitly set.
		boolean verify = !Boolean.getBoolean("com.eltetix.aster.smore.no_verify_crc");

		Long checksum = crc32 ();

		// A null checksum means none was ever recorded with crc32Is. In that case nothing is
		// compared and the result is false.
		if ((null != checksum) && (verify == true))
		{
			if (checksum.longValue () != crc) 
			{
				// The object's node is reported to the client before the exception is thrown, so a
				// mismatch is always reported.
				smoreClient_.reportObjectNode(smoreObjectInfo_);

				String msg = "Checksum error detected. " +
				"Object=" + checksum + " calculated=" + crc;
				throw new IOException (msg);
			}

			return true;
		}


		return false;
	}

	/**
	 * accessObject opens a read-only session to the smore server. After the session is opened, the client
	 * can then read the data bytes from the smore node.
	 */
	public void accessObject (SmoreOpDoneCallback accessDoneCb) throws IOException, Exception
	{
		smoreClient_.accessObject (smoreObjectInfo_, accessDoneCb);
	}

	/**
	 * beginWriteObject opens a read-write session to the smore server.
	 */
	public void beginWriteObject (SmoreOpDoneCallback beginWriteDoneCb) throws IOException, Exception
	{
		smoreClient_.beginWriteObject (smoreObjectInfo_, beginWriteDoneCb);
	}

	/**
	 * endWriteObject closes a read-write session to the smore server. On completion the object's
	 * version is updated and the given callback is queued on the event driver.
	 */
	public void endWriteObject (SmoreOpDoneCallback endWriteDoneCb) throws IOException, Exception
	{		
		// The caller's callback is wrapped so that this object's version is updated before that
		// callback is queued.
		EndWriteWrapper callback = new EndWriteWrapper(endWriteDoneCb);
		smoreClient_.endWriteObject (smoreObjectInfo_, callback);
	}

	private EventDriver ed_;
	private SmoreObjectInfo smoreObjectInfo_;
	private SmoreClient smoreClient_;

	
	/**
	 * Runs when the end-write finishes. It copies the returned version onto this object and passes
	 * any error to the caller's callback. The callback is queued on the event driver rather than
	 * run directly.
	 */
	private class EndWriteWrapper extends SmoreEndWriteCallback
	{
		public EndWriteWrapper(SmoreOpDoneCallback cb){cb_ = cb;}
		@Override
		public Void invoke() throws IOException
		{
			// When no object info comes back, the version stays as it was.
			if (null != objectInfo()){
				SmoreObject.this.versionIs(objectInfo().version());
			}
			if (hasError())
			{
				cb_.errorIs(error());
			}		
			// The callback is queued on both success and error. The caller checks hasError() to
			// tell them apart.
			SmoreObject.this.ed_.addEvent(cb_);
			return null;
		}
		private SmoreOpDoneCallback cb_;		
	}
	
	
}
