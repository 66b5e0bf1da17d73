/*
 * Base of every parsed meter reply. It keeps the raw received frames as int arrays and renders
 * them as comma-separated text in one of two ways: every value of every frame, or only each
 * frame's inner values with the first two and last two dropped.
 */
package com.velveria.pclinklibrary.meter.record;

import java.util.Arrays;
import java.util.List;

public abstract class AbstractRecord {

	/**
	 * The list passed in is stored without copying, and the getter hands back that same list.
	 */
	private List<int[]> rawRxCmdList;

	public AbstractRecord(List<int[]> rawRxCmdList) {
		this.rawRxCmdList = rawRxCmdList;
	}

	public final List<int[]> getRawRxCmdList() {
		return this.rawRxCmdList;
	}

	/**
	 * Frames are joined with a comma between them and no trailing comma. For example, {1,2} and
	 * {3} give "1,2,3", and an empty list gives "".
	 */
	public final String convertrawRxCmdListToString() {
		StringBuilder rawRxSb = new StringBuilder();
		for (int i = 0; i < rawRxCmdList.size(); i++) {
			int[] rawRxCmd = rawRxCmdList.get(i);
			if (i != (rawRxCmdList.size() - 1)) {
				rawRxSb.append(convertRawRxCmdToFormatString(rawRxCmd));
				rawRxSb.append(",");
			}
			else {
				rawRxSb.append(convertRawRxCmdToFormatString(rawRxCmd));
			}

		}

		return rawRxSb.toString();
	}

	/**
	 * remove the velveria bus header, length, CRC, end sign and convert the int
	 * array to string.
	 * @return string
	 */
	public final String trimVelveriaBusHeaderAndTailFromrawRxCmdListAndConvertToString() {
		StringBuilder sbRxCmdList = new StringBuilder("");
		for (int[] rawRxCmd : rawRxCmdList) {
			// Frame {a,b,c,d,e,f} contributes "c,d,". A frame of four or fewer values contributes
			// nothing.
			for (int i = 2; i < rawRxCmd.length - 2; i++) {
				sbRxCmdList.append(rawRxCmd[i]).append(",");
			}

		}
		// This cuts the final trailing comma. If nothing was appended, the length is 0, so
		// substring(0, -1) throws StringIndexOutOfBoundsException.
		return sbRxCmdList.substring(0, sbRxCmdList.length() - 1);
	}

	private String convertRawRxCmdToFormatString(int[] rawRxCmd) {
		// Arrays.toString yields "[1, 2]", and stripping the brackets and spaces leaves "1,2".
		return Arrays.toString(rawRxCmd).replace("[", "").replace("]", "").replaceAll(" ", "");
	}
}
