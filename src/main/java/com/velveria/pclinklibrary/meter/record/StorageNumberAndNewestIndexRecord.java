/*
 * Pairs a user with a storage number and a newest index, both ints set once in the constructor,
 * plus the raw frames. No relation between the two numbers is checked here.
 */
package com.velveria.pclinklibrary.meter.record;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;

import java.util.List;

public class StorageNumberAndNewestIndexRecord extends AbstractRecord {

	private PCLinkLibraryEnum.User user;
	private int storageNumber;
	private int newestIndex;

	public StorageNumberAndNewestIndexRecord(List<int[]> rawRxCmdList, PCLinkLibraryEnum.User user, int storageNumber, int newestIndex) {
		super(rawRxCmdList);
		this.user = user;
		this.storageNumber = storageNumber;
		this.newestIndex = newestIndex;
	}

	public PCLinkLibraryEnum.User getUser() {
		return user;
	}

	public int getStorageNumber() {
		return storageNumber;
	}

	public int getNewestIndex() {
		return newestIndex;
	}
}
