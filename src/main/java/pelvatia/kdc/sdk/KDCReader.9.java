package pelvatia.kdc.sdk;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Each UHF method below sends one command through execCommand and decodes the reply. Every method
 * returns null or false when no UHF device is attached.
 */
public class KDCReader implements KDCConnectionObserver.ConnectionStateListenerEx, KDCConnectionObserver.HandleDataListener, KDCConnectionObserver.ScanListener, KDCConnectionObserver.ErrorListener
{
	private KDCDeviceInfo _kdcDeviceInfo;

	/**
	 * Reads the tags found by the RFID engine within the given time, without duplicates.
	 * @param timeout
	 * @param uhfStatus
	 * @return
	 */
	public ArrayList<byte[]> GetUHFTagList(int timeout, UHFStatus uhfStatus)
	{
		// The result stays null when no UHF device is attached, the header check fails, or the
		// reply is shorter than five characters. An empty list means the command succeeded but no
		// tags were found.
		ArrayList<byte[]> tagList = null;
		boolean UHFAttached = _kdcDeviceInfo != null && _kdcDeviceInfo.isUHFAttached();
		// This flag is read before a null uhfStatus is replaced, so a null argument always takes
		// the hex-to-bytes conversion path below.
		boolean isHexFormat = uhfStatus != null && uhfStatus.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL;

		if (uhfStatus == null)
		{
			uhfStatus = new UHFStatus();
		}

		if (UHFAttached)
		{
			// The timeout is turned into a count of 100 ms steps and clamped to 0..255. For
			// example, 3000 gives 30, 30000 gives 300 and is cut to 255, and a negative timeout
			// gives 0.
			int maxCount = (int) (timeout / 100);
			if (maxCount > 255)
			{
				maxCount = 255;
			}
			else if (maxCount < 0)
			{
				maxCount = 0;
			}

			String param = Integer.toString(maxCount);
			// The reply wait is the requested timeout plus 8000, so it always lasts longer than
			// the inventory itself.
			KDCCommandResult commandResult = execCommand(new KDCCommand("GRUK", param).setWaitTime(timeout + 8000));
			
			// A tag list is built only when the header parses and the reported error code is 0.
			if (parseUHFResponseHeader(commandResult, uhfStatus) == true && uhfStatus.GetErrorCode() == 0)
			{
				try
				{
					// The first five characters of the reply are skipped as its header. Only the
					// text after them holds data.
					String resultTemp = commandResult.getResult().substring(5);

					String[] resultArr = resultTemp.split(";");

					// The HashSet drops repeated tag strings, so the order of the returned list
					// does not follow the order of the reply.
					HashSet<String> resultCollection = new HashSet<>();
					Collections.addAll(resultCollection, resultArr);

					tagList = new ArrayList<>();
					String tempTag;

					for(String result : resultCollection)
					{
						tempTag = result;
						// Empty entries are skipped. These come from an empty reply body or from
						// separators next to each other.
						if(tempTag.isEmpty() == false)
						{
							if (isHexFormat)
							{
								// In hex format the tag text is returned as its character bytes.
								// Otherwise it is converted back to raw bytes.
								tagList.add(tempTag.getBytes());
							}
							else
							{
								tagList.add(KDCConverter.ASCIIHexString2HexArray(tempTag));
							}
						}
					}
				}
				catch (IndexOutOfBoundsException e)
				{
					e.printStackTrace();
				}
			}
		}

		return tagList;
	}

	/**
	 * Selects the tag with the given ID.
	 * @param currentTagID
	 * @param uhfStatus
	 * @return
	 */
	public boolean SelectUHFTag(byte[] currentTagID, UHFStatus uhfStatus)
	{
		boolean uhfSuccess = false;
		boolean deviceAttached = _kdcDeviceInfo != null && _kdcDeviceInfo.isUHFAttached();

		// An empty or null ID returns false before any command is sent.
		if(currentTagID == null || currentTagID.length == 0)
		{
			return uhfSuccess;
		}

		if (uhfStatus == null)
		{
			uhfStatus = new UHFStatus();
		}

		boolean isHexFormat = uhfStatus.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL;

		if (deviceAttached == true)
		{
			String param;
			int halfByteCt;

			if(isHexFormat)
			{
				// In hex format the ID bytes are already hex characters and are used as they are.
				// Otherwise the raw bytes are turned into hex text.
				param = new String(currentTagID);
			}
			else
			{
				param = KDCConverter.ToHexString(currentTagID);
			}

			// The tag ID is padded on the right with '0' up to a whole number of 16-bit words,
			// which is four hex characters each. For example, "ABCDEF" becomes "ABCDEF00".
			halfByteCt = param.length() % 4;

			if(halfByteCt != 0)
			{
				StringBuilder builder = new StringBuilder(param);

				for(int i = halfByteCt;i < 4; ++i)
				{
					builder.append("0");
				}

				param = builder.toString();
			}

			KDCCommandResult result = execCommand(new KDCCommand("GRUT", param).setWaitTime(8000));
			
			if (parseUHFResponseHeader(result, uhfStatus) == true)
			{
				if (uhfStatus.GetErrorCode() == 0)
				{
					uhfSuccess = true;
				}
			}
		}

		return uhfSuccess;
	}

	/**
	 * Reads the memory data of the selected tag.
	 * @param selectedTagID
	 * @param memoryBank
	 * @param offset Tag 메모리 읽을 위치.
	 * @param size 읽을 Tag 메모리의 크기.
	 * @param uhfStatus
	 * @return
	 */
	public byte[] ReadUHFTagMemory(byte[] selectedTagID, KDCConstants.UHFMemoryBank memoryBank, int offset, int size, UHFStatus uhfStatus)
	{
		boolean isDeviceAttached = _kdcDeviceInfo != null && _kdcDeviceInfo.isUHFAttached();
		byte[] byptReadData = null;

		if(selectedTagID == null || selectedTagID.length == 0)
		{
			return byptReadData;
		}

		if (uhfStatus == null)
		{
			uhfStatus = new UHFStatus();
		}

		boolean isHexFormat = (uhfStatus.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL);

		if (isDeviceAttached)
		{
			// The memory bank is sent as its enum ordinal in two hex digits, so reordering
			// UHFMemoryBank changes the value the device receives.
			String bankParam = String.format(Locale.US, "%02X", memoryBank.ordinal() & 0xFF);
			// Offset and size are cut to 16 bits and sent as four hex digits. For example, 70000
			// (0x11170) is sent as "1170".
			String wordAddressParam = String.format(Locale.US, "%04X", offset & 0xFFFF);
			String wordCountParam = String.format(Locale.US, "%04X", size & 0xFFFF);
			String tagIDParam;

			if (isHexFormat)
			{
				tagIDParam = new String(selectedTagID);
			}
			else
			{
				tagIDParam = KDCConverter.ToHexString(selectedTagID);
			}

			// Tag ID is cut or zero-padded to 8 characters.
			if(tagIDParam.length() > 8)
			{
				tagIDParam = tagIDParam.substring(0, 8);
			}
			else if(tagIDParam.length() < 8)
			{
				StringBuilder sb = new StringBuilder(tagIDParam);

				for(int i = tagIDParam.length();i < 8;++i)
				{
					sb.append("0");
				}

				tagIDParam = sb.toString();
			}

			String param = String.format(Locale.US, "%s;%s;%s;%s", tagIDParam, bankParam, wordAddressParam, wordCountParam);

			KDCCommandResult commandResult = execCommand(new KDCCommand("GRUR", param).setWaitTime(8000));

			if (parseUHFResponseHeader(commandResult, uhfStatus) == true)
			{
				if (uhfStatus.GetErrorCode() == 0)
				{
					try
					{
						String resultTemp = commandResult.getResult().substring(5);

						if (isHexFormat)
						{
							// The returned data follows the same format rule as the tag list:
							// character bytes in hex format, raw bytes otherwise.
							byptReadData = resultTemp.getBytes();
						}
						else
						{
							byptReadData = KDCConverter.ASCIIHexString2HexArray(resultTemp);
						}
					}
					catch (IndexOutOfBoundsException e)
					{
						e.printStackTrace();
					}
				}
			}
		}

		return byptReadData;
	}

	/**
	 * Writes to the tag memory.
	 * @param selectedTagID
	 * @param memoryBank
	 * @param offset
	 * @param size
	 * @param tagData
	 * @param uhfStatus
	 * @return
	 */
	public boolean WriteUHFTagMemory(byte[] selectedTagID, KDCConstants.UHFMemoryBank memoryBank, int offset, int size, byte[] tagData, UHFStatus uhfStatus)
	{
		boolean isDeviceAttached = _kdcDeviceInfo != null && _kdcDeviceInfo.isUHFAttached();
		boolean uhfSuccess = false;

		// Both the ID and the data must be non-empty, or nothing is sent.
		if(selectedTagID == null || tagData == null || selectedTagID.length == 0 || tagData.length == 0)
		{
			return uhfSuccess;
		}

		if (uhfStatus == null)
		{
			uhfStatus = new UHFStatus();
		}

		boolean isHexFormat = (uhfStatus.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL);

		if (isDeviceAttached)
		{
			String tagIDParam;
			String tagDataParam;

			int wordCount = size;

			if (isHexFormat)
			{
				tagIDParam = new String(selectedTagID);
			}
			else
			{
				tagIDParam = KDCConverter.ToHexString(selectedTagID);
			}

			if (isHexFormat)
			{
				tagDataParam = new String(tagData);
			}
			else
			{
				tagDataParam = KDCConverter.ToHexString(tagData);
			}

			// Bank and offset are encoded the same way as in ReadUHFTagMemory: the ordinal in two
			// digits and the low 16 bits in four digits.
			String bankParam = String.format(Locale.US, "%02X", memoryBank.ordinal() & 0xFF);
			String wordAddressParam = String.format(Locale.US, "%04X", offset & 0xFFFF);

			// The tag ID is cut or zero-padded to exactly 8 characters, as in the other tag
			// commands.
			if(tagIDParam.length() > 8)
			{
				tagIDParam = tagIDParam.substring(0, 8);
			}
			else if(tagIDParam.length() < 8)
			{
				StringBuilder sb = new StringBuilder(tagIDParam);

				for(int i = tagIDParam.length();i < 8;++i)
				{
					sb.append("0");
				}

				tagIDParam = sb.toString();
			}

			// The data is padded on the right with '0' up to whole 16-bit words. For example,
			// "12345" becomes "12345000".
			int halfByteCt = tagDataParam.length() % 4;

			if(halfByteCt != 0)
			{
				StringBuilder builder = new StringBuilder(tagDataParam);

				for (int i = halfByteCt; i < 4; ++i)
				{
					builder.append("0");
				}

				tagDataParam = builder.toString();
			}

			// A word count of 0 sends the padded data unchanged with a count of 0000. Otherwise
			// the data is cut to size*4 characters, or the count is lowered to the words actually
			// present. For example, "12345000" with size 1 becomes "1234", and with size 3 the
			// count drops to 2.
			if(wordCount != 0)
			{
				int maxDataLength = wordCount * 4;

				if(maxDataLength < tagDataParam.length())
				{
					tagDataParam = tagDataParam.substring(0, maxDataLength);
				}
				else if(maxDataLength > tagDataParam.length())
				{
					wordCount = tagDataParam.length() / 4;
				}
			}

			String wordCountParam = String.format(Locale.US, "%04X", wordCount & 0xFFFF);

			String param = String.format(Locale.US, "%s;%s;%s;%s;%s", tagIDParam, bankParam, wordAddressParam, wordCountParam, tagDataParam);
			KDCCommandResult result = execCommand(new KDCCommand("GRUW", param).setWaitTime(8000));

			if (parseUHFResponseHeader(result, uhfStatus) == true)
			{
				if (uhfStatus.GetErrorCode() == 0)
				{
					uhfSuccess = true;
				}
			}
		}

		return uhfSuccess;
	}

	/**
	 * Sends a lock command for the selected tag with a 24-bit access mask. It returns false for an
	 * empty ID, when no UHF device is attached, or when the reply reports an error.
	 */
	public boolean SetUHFTagLock(byte[] selectedTagID, int accessMask, UHFStatus uhfStatus)
	{
		boolean isDeviceAttached = _kdcDeviceInfo != null && _kdcDeviceInfo.isUHFAttached();
		boolean uhfSuccess = false;

		if(selectedTagID == null || selectedTagID.length == 0)
		{
			return uhfSuccess;
		}

		if (uhfStatus == null)
		{
			uhfStatus = new UHFStatus();
		}

		boolean isHexFormat = (uhfStatus.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL);

		if (isDeviceAttached)
		{
			String tagIDParam;
			String accessMaskParam;

			if (isHexFormat)
			{
				tagIDParam = new String(selectedTagID);
			}
			else
			{
				tagIDParam = KDCConverter.ToHexString(selectedTagID);
			}

			if(tagIDParam.length() > 8)
			{
				tagIDParam = tagIDParam.substring(0, 8);
			}
			else if(tagIDParam.length() < 8)
			{
				StringBuilder sb = new StringBuilder(tagIDParam);

				for(int i = tagIDParam.length();i < 8;++i)
				{
					sb.append("0");
				}

				tagIDParam = sb.toString();
			}

			// The access mask keeps only its low 24 bits and is sent as six hex digits.
			accessMaskParam = String.format(Locale.US, "%06X", accessMask & 0xFFFFFF);
			String param = String.format(Locale.US, "%s;%s", tagIDParam, accessMaskParam);

			KDCCommandResult result = execCommand(new KDCCommand("GRUL", param).setWaitTime(8000));

			if (parseUHFResponseHeader(result, uhfStatus) == true)
			{
				if (uhfStatus.GetErrorCode() == 0)
				{
					uhfSuccess = true;
				}
			}
		}

		return uhfSuccess;
	}

	/**
	 * Kill tag.
	 * @param selectedTagID
	 * @param uhfStatus
	 * @return
	 */
	public boolean KillUHFTag(byte[] selectedTagID, UHFStatus uhfStatus)
	{
		boolean isDeviceAttached = _kdcDeviceInfo != null && _kdcDeviceInfo.isUHFAttached();
		boolean uhfSuccess = false;

		if(selectedTagID == null || selectedTagID.length == 0)
		{
			return uhfSuccess;
		}

		if (uhfStatus == null)
		{
			uhfStatus = new UHFStatus();
		}

		boolean isHexFormat = (uhfStatus.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL);

		if (isDeviceAttached)
		{
			String tagIDParam;

			if (isHexFormat)
			{
				tagIDParam = new String(selectedTagID);
			}
			else
			{
				tagIDParam = KDCConverter.ToHexString(selectedTagID);
			}

			if(tagIDParam.length() > 8)
			{
				tagIDParam = tagIDParam.substring(0, 8);
			}
			else if(tagIDParam.length() < 8)
			{
				StringBuilder sb = new StringBuilder(tagIDParam);

				for(int i = tagIDParam.length();i < 8;++i)
				{
					sb.append("0");
				}

				tagIDParam = sb.toString();
			}

			KDCCommandResult result = execCommand(new KDCCommand("GRUZ", tagIDParam).setWaitTime(8000));

			if (parseUHFResponseHeader(result, uhfStatus) == true)
			{
				if (uhfStatus.GetErrorCode() == 0)
				{
					uhfSuccess = true;
				}
			}
		}

		return uhfSuccess;
	}

	/**
	 * Gen2 Tag를 Untraceable 시키는 함수.
	 * @param CP4
	 * @param CP3
	 * @param CP2
	 * @param CP1
	 * @param CP0
	 * @param selectedTagID
	 * @param uhfStatus err 체크용 : status bit 체크용이 아닌
	 * @return
	 */
	public boolean SetUHFUntraceable(int CP4, int CP3, int CP2, int CP1, int CP0, byte[] selectedTagID, UHFStatus uhfStatus)
	{
		boolean isDeviceAttached = _kdcDeviceInfo != null && _kdcDeviceInfo.isUHFAttached();
		boolean uhfSuccess = false;
		List<Integer> listSegment = new ArrayList<>();

		if(selectedTagID == null || selectedTagID.length == 0)
		{
			return uhfSuccess;
		}

		if (uhfStatus == null)
		{
			uhfStatus = new UHFStatus();
		}

		boolean isHexFormat = uhfStatus.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL;

		// The order CP4 to CP0 is the order of the fields in the command.
		listSegment.add(CP4);
		listSegment.add(CP3);
		listSegment.add(CP2);
		listSegment.add(CP1);
		listSegment.add(CP0);

		if (isDeviceAttached)
		{
			String tagIDParam;
			StringBuilder sb = new StringBuilder();

			for(Integer segment : listSegment)
			{
				// Each segment keeps only its low 8 bits. Every segment is followed by ';', and
				// the tag ID comes last.
				sb.append(KDCConverter.ToHexString(segment & 0xFF));
				sb.append(";");
			}

			if (isHexFormat)
			{
				tagIDParam = new String(selectedTagID);
			}
			else
			{
				tagIDParam = KDCConverter.ToHexString(selectedTagID);
			}

			if(tagIDParam.length() > 8)
			{
				tagIDParam = tagIDParam.substring(0, 8);
			}
			else if(tagIDParam.length() < 8)
			{
				StringBuilder stringBuilder = new StringBuilder(tagIDParam);

				for(int i = tagIDParam.length();i < 8;++i)
				{
					stringBuilder.append("0");
				}

				tagIDParam = stringBuilder.toString();
			}

			sb.append(tagIDParam);

			KDCCommandResult result = execCommand(new KDCCommand("GRUS", sb.toString()).setWaitTime(8000));

			if (parseUHFResponseHeader(result, uhfStatus) == true)
			{
				if (uhfStatus.GetErrorCode() == 0)
				{
					uhfSuccess = true;
				}
			}
		}

		return uhfSuccess;
	}

	/**
	 * Select 파라미터 설정 함수.
	 * @param selectTarget
	 * @param actionField
	 * @param memoryBank
	 * @param bitPointer
	 * @param maskLengths
	 * @param maskByteArray
	 * @param truncField
	 * @param uhfStatus err 체크용 : status bit 체크용 아님
	 * @return
	 */
	public boolean SetUHFSelectParameter(int selectTarget, int actionField, KDCConstants.UHFMemoryBank memoryBank, int bitPointer, int maskLengths, byte[] maskByteArray, boolean truncField, UHFStatus uhfStatus)
	{
		boolean isDeviceAttached = _kdcDeviceInfo != null && _kdcDeviceInfo.isUHFAttached();
		boolean uhfSuccess = false;
		StringBuilder sb = new StringBuilder();
		int maxBitCount;

		if(uhfStatus == null)
		{
			uhfStatus = new UHFStatus();
		}

		boolean isHexFormat = uhfStatus.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL;

		// These arguments are checked only after uhfStatus is set, so a call rejected here still
		// returns false without contacting the device.
		if(memoryBank == null || maskByteArray == null)
		{
			return uhfSuccess;
		}
		else
		{
			if(isHexFormat)
			{
				// This limit is checked against the array length. In both formats it allows at
				// most 64 hex characters: 64 characters as is, or 32 raw bytes, each written as
				// two characters.
				maxBitCount = 64;
			}
			else
			{
				maxBitCount = 32;
			}

			if(maskByteArray.length > maxBitCount)
			{
				return uhfSuccess;
			}
		}

		if (isDeviceAttached)
		{
			String maskParam;

			if(isHexFormat)
			{
				maskParam = new String(maskByteArray);
			}
			else
			{
				maskParam = KDCConverter.ToHexString(maskByteArray);
			}

			// Mask 는 만약 홀수 자리가 왔을 때 0을 하나 붙여준다.
			int halfByteCt = maskParam.length() % 2;

			if(halfByteCt != 0)
			{
				sb.setLength(0);
				sb.trimToSize();
				sb.append(maskParam);

				for(int i = halfByteCt;i < 2; ++i)
				{
					sb.append("0");
				}

				maskParam = sb.toString();
			}

			// The mask length is in bits and is turned into hex characters by rounding up to whole
			// bytes. For example, 12 bits gives 2 bytes, which is 4 characters.
			int maskCharLengthFromMaskLengthParam = maskLengths / 8;

			if(maskLengths % 8 != 0)
					++maskCharLengthFromMaskLengthParam;

			maskCharLengthFromMaskLengthParam *= 2;

			if(maskCharLengthFromMaskLengthParam != 0)
			{
				// If the mask is shorter than the bit length asks for, the length is lowered to
				// match it. For example, "ABCD" gives 16 bits. If the mask is longer, it is cut. A
				// length of 0 sends the whole mask with a length field of 0.
				if(maskCharLengthFromMaskLengthParam > maskParam.length())
				{
					maskLengths = maskParam.length() * 8 / 2;
				}
				else if(maskCharLengthFromMaskLengthParam < maskParam.length())
				{
					maskParam = maskParam.substring(0, maskCharLengthFromMaskLengthParam);
				}
			}

			sb.setLength(0);
			sb.trimToSize();
			sb.append(KDCConverter.ToHexString(selectTarget & 0xFF));
			sb.append(";");
			sb.append(KDCConverter.ToHexString(actionField & 0xFF));
			sb.append(";");
			sb.append(KDCConverter.ToHexString(memoryBank.ordinal() & 0xFF));
			sb.append(";");
			sb.append(KDCConverter.ToHexString(KDCConverter.To4ByteArray(bitPointer)));
			sb.append(";");
			// Only the low 8 bits of the mask length are sent, so lengths of 256 bits or more wrap
			// around.
			sb.append(KDCConverter.ToHexString(maskLengths & 0xFF));
			sb.append(";");
			sb.append(maskParam);
			sb.append(";");
			// The truncate flag is sent as 1 or 0.
			sb.append(KDCConverter.ToHexString((truncField == true ? 1 : 0)));

 			KDCCommandResult commandResult = execCommand(new KDCCommand("GRUES", sb.toString()).setWaitTime(8000));
			if (parseUHFResponseHeader(commandResult, uhfStatus) == true)
			{
				if (uhfStatus.GetErrorCode() == 0)
				{
					uhfSuccess = true;
				}
			}
		}

		return uhfSuccess;
	}

	/**
	 * Select 파라미터 불러오기 함수.
	 * @param uhfStatus err 체크용 : status bit 체크용 아님
	 * @return
	 */
	public UHFResult GetUHFSelectParameter(UHFStatus uhfStatus)
	{
		boolean isDeviceAttached = _kdcDeviceInfo != null && _kdcDeviceInfo.isUHFAttached();
		UHFResult uhfResult = null;

		if(uhfStatus == null)
		{
			uhfStatus = new UHFStatus();
		}

		boolean isHexFormat = uhfStatus.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL;

		if (isDeviceAttached)
		{
			KDCCommandResult commandResult = execCommand(new KDCCommand("GRUEG").setWaitTime(8000));

			if (parseUHFResponseHeader(commandResult, uhfStatus) == true)
			{
				if (uhfStatus.GetErrorCode() == 0)
				{
					try
					{
						String resultStr = commandResult.getResult().substring(5);
						String[] returnValuesStr = resultStr.split(";");

						// Fewer than seven fields gives a null result. Any fields after the
						// seventh are ignored.
						if(returnValuesStr.length < 7)
						{
							return uhfResult;
						}

						int selectTarget = Integer.valueOf(returnValuesStr[0], 16);
						int actionField = Integer.valueOf(returnValuesStr[1], 16);
						KDCConstants.UHFMemoryBank memoryBank = KDCConstants.UHFMemoryBank.getMemoryBank(Integer.valueOf(returnValuesStr[2], 16));
						int bitPointer = Integer.valueOf(returnValuesStr[3], 16);
						int maskLengths = Integer.valueOf(returnValuesStr[4], 16);
						byte[] maskByte;
						boolean truncField = KDCConverter.ToBoolean(returnValuesStr[6].getBytes());

						if(isHexFormat)
						{
							maskByte = returnValuesStr[5].getBytes();
						}
						else
						{
							maskByte = KDCConverter.ASCIIHexString2HexArray(returnValuesStr[5]);
						}

						uhfResult = new UHFResult();
						uhfResult.setSelectParameter(new UHFResult.SelectParameter(selectTarget, actionField, memoryBank, bitPointer, maskLengths, maskByte, truncField));
					}
					catch (NumberFormatException | NullPointerException e)
					{
						e.printStackTrace();
					}
				}
			}
		}

		return uhfResult;
	}

	/**
	 * Query 파라미터 설정 함수.
	 * @param DR
	 * @param M
	 * @param TREXT
	 * @param sel
	 * @param session
	 * @param target
	 * @param qField
	 * @param uhfStatus err 체크용 : status bit 체크용이 아닌
	 * @return
	 */
	public boolean SetUHFQueryParameter(int DR, int M, int TREXT, int sel, int session, int target, int qField, UHFStatus uhfStatus)
	{
		boolean isDeviceAttached = _kdcDeviceInfo != null && _kdcDeviceInfo.isUHFAttached();
		boolean uhfSuccess = false;

		if(uhfStatus == null)
		{
			uhfStatus = new UHFStatus();
		}

		if (isDeviceAttached)
		{
			String DRasHex = KDCConverter.ToHexString(DR & 0xFF);
			String MasHex = KDCConverter.ToHexString(M & 0xFF);
			String TREXTasHex = KDCConverter.ToHexString(TREXT & 0xFF);
			String selasHex = KDCConverter.ToHexString(sel & 0xFF);
			String sessionasHex = KDCConverter.ToHexString(session & 0xFF);
			String targetasHex = KDCConverter.ToHexString(target & 0xFF);
			String qFieldasHex = KDCConverter.ToHexString(qField & 0xFF);
			String param = DRasHex + ";" + MasHex + ";" + TREXTasHex + ";" + selasHex + ";"
					+ sessionasHex + ";" + targetasHex + ";" + qFieldasHex;

			KDCCommandResult commandResult = execCommand(new KDCCommand("GRUYS", param).setWaitTime(8000));
			if (parseUHFResponseHeader(commandResult, uhfStatus) == true)
			{
				if (uhfStatus.GetErrorCode() == 0)
				{
					uhfSuccess = true;
				}
			}
		}

		return uhfSuccess;
	}

	/**
	 * Query 파라미터 불러오기 함수.
	 * @param uhfStatus err 체크용 : status bit 체크용 아님
	 * @return
	 */
	public UHFResult GetUHFQueryParameter(UHFStatus uhfStatus)
	{
		boolean isDeviceAttached = _kdcDeviceInfo != null && _kdcDeviceInfo.isUHFAttached();
		UHFResult uhfResult = null;

		if(uhfStatus == null)
		{
			uhfStatus = new UHFStatus();
		}

		if (isDeviceAttached)
		{
			KDCCommandResult commandResult = execCommand(new KDCCommand("GRUYG").setWaitTime(8000));

			if (parseUHFResponseHeader(commandResult, uhfStatus) == true)
			{
				if (uhfStatus.GetErrorCode() == 0)
				{
					try
					{
						int DR, M, TREXT, sel, session, target, qField;
						String resultStr = commandResult.getResult().substring(5);
						String[] returnValuesStr = resultStr.split(";");

						// All seven query fields must be present. Each one is parsed as hex.
						if(returnValuesStr.length < 7)
						{
							return uhfResult;
						}

						DR = Integer.parseInt(returnValuesStr[0], 16);
						M = Integer.parseInt(returnValuesStr[1], 16);
						TREXT = Integer.parseInt(returnValuesStr[2], 16);
						sel = Integer.parseInt(returnValuesStr[3], 16);
						session = Integer.parseInt(returnValuesStr[4], 16);
						target = Integer.parseInt(returnValuesStr[5], 16);
						qField = Integer.parseInt(returnValuesStr[6], 16);

						uhfResult = new UHFResult();
						uhfResult.setQueryParameter(new UHFResult.QueryParameter(DR, M, TREXT, sel, session, target, qField));
					}
					catch (NumberFormatException | NullPointerException e)
					{
						e.printStackTrace();
					}
				}
			}
		}

		return uhfResult;
	}

	/**
	 * Gen2 Tag를 Authentication 시켜주는 함수.
	 * @param messageType
	 * @param csi
	 * @param cdlf
	 * @param messageLengths
	 * @param challenge
	 * @param uhfStatus err 체크용 : status bit 체크용 아님
	 * @return
	 */
	public byte[] AuthenticateUHFTag(int messageType, int csi, int cdlf, int messageLengths, byte[] challenge, UHFStatus uhfStatus)
	{
		boolean isDeviceAttached = _kdcDeviceInfo != null && _kdcDeviceInfo.isUHFAttached();
		byte[] authenticateReply = null;
		StringBuilder sb = new StringBuilder();

		if(challenge == null || challenge.length == 0)
		{
			return authenticateReply;
		}

		if(uhfStatus == null)
		{
			uhfStatus = new UHFStatus();
		}

		boolean isHexFormat = uhfStatus.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL;

		if(isDeviceAttached)
		{
			String challengeAsHex = "";

			if(isHexFormat)
			{
				challengeAsHex = new String(challenge);
			}
			else
			{
				challengeAsHex = KDCConverter.ToHexString(challenge);
			}

			int halfByteCt = challengeAsHex.length() % 2;

			if(halfByteCt != 0)
			{
				sb.setLength(0);
				sb.trimToSize();
				sb.append(challengeAsHex);

				for(int i = halfByteCt;i < 2; ++i)
				{
					sb.append("0");
				}

				challengeAsHex = sb.toString();
			}

			// The message length is in bits and uses the same rule as the select mask: round up to
			// whole bytes, then two hex characters per byte.
			int maskCharLengthFromMaskLengthParam = messageLengths / 8;

			if(messageLengths % 8 != 0)
				++maskCharLengthFromMaskLengthParam;

			maskCharLengthFromMaskLengthParam *= 2;

			if(maskCharLengthFromMaskLengthParam != 0)
			{
				// A challenge shorter than the bit length lowers the length to match it. A longer
				// challenge is cut to that length.
				if (maskCharLengthFromMaskLengthParam > challengeAsHex.length())
				{
					messageLengths = challengeAsHex.length() * 8 / 2;
				}
				else if (maskCharLengthFromMaskLengthParam < challengeAsHex.length())
				{
					challengeAsHex = challengeAsHex.substring(0, maskCharLengthFromMaskLengthParam);
				}
			}

			sb.setLength(0);
			sb.trimToSize();

			sb.append(String.format(Locale.US, "%02X", messageType & 0xFF));
			sb.append(";");
			sb.append(String.format(Locale.US, "%02X", csi & 0xFF));
			sb.append(";");
			sb.append(String.format(Locale.US, "%02X", cdlf & 0xFF));
			sb.append(";");
			// The message length goes out as four hex digits, so only its low 16 bits are kept.
			sb.append(String.format(Locale.US, "%04X", messageLengths & 0xFFFF));
			sb.append(";");
			sb.append(challengeAsHex);

			KDCCommandResult commandResult = execCommand(new KDCCommand("GRUN", sb.toString()).setWaitTime(8000));
			if(parseUHFResponseHeader(commandResult, uhfStatus) == true)
			{
				if(uhfStatus.GetErrorCode() == 0)
				{
					try
					{
						String resultTemp = commandResult.getResult().substring(5);

						// The reply is returned as character bytes in hex format and as raw bytes
						// otherwise.
						if (isHexFormat)
						{
							authenticateReply = resultTemp.getBytes();
						}
						else
						{
							authenticateReply = KDCConverter.ASCIIHexString2HexArray(resultTemp);
						}
					}
					catch (IndexOutOfBoundsException e)
					{
						e.printStackTrace();
					}
				}
			}
		}

		return authenticateReply;
	}
}
