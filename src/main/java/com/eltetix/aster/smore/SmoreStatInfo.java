package com.eltetix.aster.smore;

public class SmoreStatInfo {

	/*
	 * the id of the affinity group containing the object
	 */
	private String groupId_;
	
	/*
	 * total number of objects on the database
	 */
	private int numOfObjects_;	
	
	/*
	 * total number of bytes of all the objects on the database
	 */
	private long sizeBytes_;

	/*
	 * total number of blocks
	 */
	private long totalBlocks_;

	/*
	 * free number of blocks
	 */
	private long freeBlocks_;

	public SmoreStatInfo( StatInfo statInfo, String groupId )
	{
		groupId_		= groupId;
		numOfObjects_	= statInfo.numOfObjects();
		sizeBytes_		= statInfo.sizeBytes();
		totalBlocks_	= statInfo.totalBlocks();
		freeBlocks_		= statInfo.freeBlocks();
	}
	
	/**
	 * @return the groupId_
	 */
	public String groupId() {
		return groupId_;
	}

	/**
	 * @return the numOfObjects_
	 */
	public int numOfObjects() {
		return numOfObjects_;
	}

	/**
	 * @return the sizeBytes_
	 */
	public long size() {
		return sizeBytes_;
	}

	/**
	 * @return the totalBlocks_
	 */
	public long totalBlocks() {
		return totalBlocks_;
	}

	/**
	 * @return the freeBlocks_
	 */
	public long freeBlocks() {
		return freeBlocks_;
	}
	
	
}
