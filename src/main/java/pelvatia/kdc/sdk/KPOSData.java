/*
 * Decodes one binary frame from a device into typed fields (track, PIN block, barcode, NFC,
 * tag-list, account and encryption data) and carries the decoded result between Android components
 * as a Parcelable. The package-private byte constructor takes the command and event codes from the
 * frame header, remaps two generic event codes for two command codes, and keeps the rest of the
 * frame in _rawData. ParseData must then be called to decode that payload by event code; it hands
 * any embedded encryption block to ParseEncryptionData, and both write straight into the shared
 * instance fields. The public getters only read those fields, so before ParseData succeeds they
 * return defaults such as zero lengths, all-zero fixed buffers or null. writeToParcel and
 * readFromParcel move every field through one Bundle keyed by field name, and CREATOR rebuilds
 * instances from a Parcel without parsing again.
 */
package pelvatia.kdc.sdk;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import java.util.Arrays;

/**
 * Each instance holds the outcome of one frame; no method here clears fields between parses, so
 * values from earlier steps stay until overwritten.
 */
public class KPOSData implements Parcelable {
   /**
    * Read from frame bytes 10-11 and possibly remapped in the constructor; it alone selects which
    * ParseData branch decodes _rawData.
    */
   private short _eventCode;
   private short _commandCode;
   private byte[] _eventData;
   /**
    * Payload of the frame after its 12-byte header, minus the frame's last two bytes; stays null
    * when the frame is 14 bytes or shorter.
    */
   private byte[] _rawData;
   /**
    * Hex text of the UID bytes from event 268; the reversed field holds the same bytes in the
    * opposite order.
    */
   private String _nfcUID;
   private String _nfcUIDReversed;
   private String _nfcData;
   private byte[] _nfcRawData;
   private byte[] _barcodeData;
   private short _nfcType;
   /**
    * Fixed 256-byte track buffers; event 259 caps the lengths at 79, 40 and 107, so every copy
    * fits and the bytes past the track stay zero.
    */
   private byte[] _track1Data = new byte[256];
   private byte[] _track2Data = new byte[256];
   private byte[] _track3Data = new byte[256];
   private byte[] _pinblockData;
   private byte[] _ksnPINBlock;
   private short _errorCode;
   private byte[] _deviceSerialNumber;
   /**
    * The initializer gives 1, but initialize resets it to 0 for objects built from bytes; events
    * 276, 278, 281-286 then overwrite it from the payload.
    */
   private short _encryptionSpec = 1;
   private short _encryptionType;
   /**
    * Only tested for being above zero to decide whether an encryption block is parsed; it is not
    * used to bound that block.
    */
   private int _encryptedDataSize;
   private byte[] _ksnCardData;
   private short _unencryptedTrack1Length;
   private short _unencryptedTrack2Length;
   private short _unencryptedTrack3Length;
   private short _unencryptedPANLength;
   private byte[] _maskedTrack1Data = new byte[256];
   private byte[] _maskedTrack2Data = new byte[256];
   private byte[] _maskedTrack3Data = new byte[256];
   private short _encryptedTrack1Length;
   private short _encryptedTrack2Length;
   private short _encryptedTrack3Length;
   private short _encryptedPANLength;
   /**
    * 512-byte buffers; spec-1 lengths are masked to 0..255, so any encrypted segment copy fits.
    */
   private byte[] _encryptedTrack1Data = new byte[512];
   private byte[] _encryptedTrack2Data = new byte[512];
   private byte[] _encryptedTrack3Data = new byte[512];
   private byte[] _encryptedPANData = new byte[512];
   private short _digestType;
   private short _track1DigestLength;
   private short _track2DigestLength;
   private short _track3DigestLength;
   private short _panDigestLength;
   /**
    * 128-byte digest buffers; a spec-1 digest length above 128 makes the copy throw, which
    * ParseEncryptionData catches and turns into false.
    */
   private byte[] _track1Digest = new byte[128];
   private byte[] _track2Digest = new byte[128];
   private byte[] _track3Digest = new byte[128];
   private byte[] _panDigest = new byte[128];
   /**
    * Starts at 144 and is replaced only by event 259 (when the payload is long enough) or event
    * 278.
    */
   private short _posEntryMode = 144;
   private byte[] _valueEntered;
   private boolean _isAutoAppSelection;
   private short _numberOfAIDs;
   private KPOSEMVApplication[] _emvApps;
   private KPOSEMVTagList _tagList;
   private short _emvResultCode;
   /**
    * Stays -1 unless event 291 supplies a value; GetKTCEMVFallbackType maps -1 to 0.
    */
   private short _emvFallbackType = -1;
   private char _keyPressed;
   private short _batteryStatus;
   private short _paypassUIRequestDataLength;
   /**
    * Fixed 128-byte buffers; events 283 and 284 copy into them only after checking the length byte
    * against 128.
    */
   private byte[] _paypassUIRequestData = new byte[128];
   private short _paypassOutcomeDataLength;
   private byte[] _paypassOutcomeData = new byte[128];
   private short _paypassDataRecordLength;
   private KPOSEMVTagList _paypassDataRecord;
   private short _paypassDiscretionaryDataLength;
   private KPOSEMVTagList _paypassDiscretionaryData;
   private short _paywaveTransactionResult;
   /**
    * Filled only by spec-2 encryption data, always exactly 32 bytes.
    */
   private byte[] _SSG_encodedPanData = new byte[32];
   private KPOSCardDataEncSpec2[] _cardDataEncSpec2List;
   private short _numberOfAccounts;
   private KPOSICCashAccount[] _icCashAccounts;
   private KPOSICCashCard _icCashCard;
   private short _selectItemIdx;
   /**
    * Required by the Parcelable contract; createFromParcel goes through the parcel constructor,
    * which restores the fields without calling ParseData.
    */
   public static final Parcelable.Creator<KPOSData> CREATOR = new Parcelable.Creator<KPOSData>() {
      public KPOSData createFromParcel(Parcel inl) {
         return new KPOSData(inl);
      }

      public KPOSData[] newArray(int size) {
         return new KPOSData[size];
      }
   };

   /**
    * Gives byte-built objects their starting state; the parcel constructor never calls it, because
    * readFromParcel sets every one of these fields from the Bundle.
    */
   private void initialize() {
      this._encryptionSpec = 0;
      this._encryptionType = 0;
      this._digestType = 1;
      this._emvFallbackType = -1;
      this._posEntryMode = 144;
   }

   /**
    * Field initializers run first, but readFromParcel then replaces every field, so a key missing
    * from the Bundle yields the Bundle default (0, false or null), even for the fixed-size
    * buffers.
    */
   KPOSData(Parcel inl) {
      this.readFromParcel(inl);
   }

   /**
    * Splits a raw frame of size bytes into header codes and payload; it does not decode the
    * payload, which is left for ParseData.
    */
   KPOSData(byte[] data, int size) {
      this.initialize();
      // A frame under 14 bytes leaves both codes at 0 and _rawData null, so ParseData later falls
      // to its default branch and returns false.
      if (size >= 14) {
         byte[] buf = new byte[2];
         System.arraycopy(data, 8, buf, 0, 2);
         // Bytes 8-9 become the command code and bytes 10-11 the event code, both in whatever byte
         // order KDCConverter.ToShort uses; buf is reused for the second read.
         this._commandCode = KDCConverter.ToShort(buf);
         System.arraycopy(data, 10, buf, 0, 2);
         this._eventCode = KDCConverter.ToShort(buf);
         // remap generic events to command-specific event codes
         if (this._eventCode == 257) {
            // Worked case: event 257 with command 20483 becomes 513, with command 20485 becomes
            // 769, and with any other command stays 257; 258 maps to 514 or 770 the same way.
            // ParseData accepts all six codes without reading payload.
            if (this._commandCode == 20483) {
               this._eventCode = 513;
            } else if (this._commandCode == 20485) {
               this._eventCode = 769;
            }
         } else if (this._eventCode == 258) {
            if (this._commandCode == 20483) {
               this._eventCode = 514;
            } else if (this._commandCode == 20485) {
               this._eventCode = 770;
            }
         }

         // The payload length is size minus 14 but copying starts at offset 12, so bytes 12
         // through size-3 are kept; for a 20-byte frame, 6 bytes from offsets 12-17 land in
         // _rawData.
         size -= 14;
         if (size > 0) {
            this._rawData = new byte[size];
            System.arraycopy(data, 12, this._rawData, 0, size);
         }
      }

   }

   /**
    * Decodes _rawData according to _eventCode into the instance fields; returns true on success
    * and false for an unknown event, a payload below the event's minimum, or any exception. Fields
    * assigned before a failure stay assigned, so a false result can leave a partly filled object.
    * Cases that read _rawData.length throw on a null payload, and that exception is caught and
    * reported as false.
    */
   boolean ParseData() {
      byte track1Len = 0;
      byte _track2Len = 0;
      byte _track3Len = 0;
      short _tsize = 0;
      // Shared read cursor for the variable-length layouts; each case that uses it resets it
      // first, or starts from its initial 0.
      int os = 0;
      byte[] buf = new byte[2];
      byte[] sbuf = new byte[2];

      try {
         switch (this._eventCode) {
            // Codes that carry no payload to decode are accepted as they stand.
            case 257:
            case 258:
            case 513:
            case 514:
            case 769:
            case 770:
               break;
            case 259:
               // Event 259 needs a fixed 243-byte block: three length bytes, then three track
               // slots.
               if (this._rawData.length < 243) {
                  return false;
               }

               track1Len = this._rawData[0];
               _track2Len = this._rawData[1];
               _track3Len = this._rawData[2];
               // The length bytes are read signed, so a byte of 0x80 or more becomes negative,
               // passes this check and skips its copy below, leaving that track buffer zero.
               if (track1Len > 79 || _track2Len > 40 || _track3Len > 107) {
                  return false;
               }

               if (track1Len > 0) {
                  try {
                     // Track slots are 3..82 (80 bytes), 83..130 (48 bytes) and 131..242 (112
                     // bytes), so each maximum of 79, 40 and 107 fits within its slot.
                     System.arraycopy(this._rawData, 3, this._track1Data, 0, track1Len);
                  } catch (Exception e) {
                     return false;
                  }
               }

               if (_track2Len > 0) {
                  try {
                     System.arraycopy(this._rawData, 83, this._track2Data, 0, _track2Len);
                  } catch (Exception e) {
                     return false;
                  }
               }

               if (_track3Len > 0) {
                  try {
                     System.arraycopy(this._rawData, 131, this._track3Data, 0, _track3Len);
                  } catch (Exception e) {
                     return false;
                  }
               }

               // The entry mode byte is read only when the payload has at least 246 bytes: length
               // 246 gives 244 > 243 and reads index 243, while length 245 keeps the 144 default.
               if (this._rawData.length - 2 > 243) {
                  this._posEntryMode = (short)(this._rawData[243] & 255);
               }
               break;
            case 260:
               if (this._rawData.length < 2) {
                  return false;
               }

               // Event 260 payload: a flag byte (only exactly 1 counts as true), a count byte,
               // then one record per application.
               this._isAutoAppSelection = this._rawData[0] == 1;
               // The count byte is signed, so zero or a byte of 0x80 and above leaves _emvApps
               // null and NumberOfAIDs zero or negative.
               this._numberOfAIDs = (short)this._rawData[1];
               os = 2;
               if (this._numberOfAIDs > 0) {
                  this._emvApps = new KPOSEMVApplication[this._numberOfAIDs];

                  // Each record is index, priority, name length, name; for bytes [1, 2, 5, 1, 3,
                  // 'A', 'B', 'C', 6, 2, 0] two apps are built, the first named "ABC", the second
                  // with no name, and the cursor ends at 11.
                  for(int i = 0; i < this._numberOfAIDs; ++i) {
                     this._emvApps[i] = new KPOSEMVApplication();
                     this._emvApps[i].SetIndex((short)this._rawData[os++]);
                     this._emvApps[i].SetPriority((short)this._rawData[os++]);
                     _tsize = (short)this._rawData[os++];
                     // A zero or negative name length does not move the cursor, so the next record
                     // starts right after the length byte.
                     if (_tsize > 0) {
                        byte[] nbuf = new byte[_tsize];
                        System.arraycopy(this._rawData, os, nbuf, 0, _tsize);
                        this._emvApps[i].SetName(nbuf);
                        os += _tsize;
                     }
                  }
               }
               break;
            case 262:
               // The error code is optional: a payload under 2 bytes still succeeds and leaves
               // _errorCode at 0.
               if (this._rawData.length >= 2) {
                  try {
                     System.arraycopy(this._rawData, 0, sbuf, 0, 2);
                  } catch (Exception e) {
                     return false;
                  }

                  this._errorCode = KDCConverter.ToShort(sbuf);
               }
               break;
            case 263:
               // Event 263 payload: 16-byte PIN block, a KSN length byte at offset 16, then the
               // KSN from offset 17.
               if (this._rawData.length < 17) {
                  return false;
               }

               this._pinblockData = new byte[16];

               try {
                  System.arraycopy(this._rawData, 0, this._pinblockData, 0, 16);
               } catch (Exception e) {
                  return false;
               }

               // If the KSN length runs past the payload, the copy throws, the outer catch returns
               // false, and _pinblockData stays filled.
               _tsize = (short)this._rawData[16];
               if (_tsize > 0) {
                  this._ksnPINBlock = new byte[_tsize];
                  System.arraycopy(this._rawData, 17, this._ksnPINBlock, 0, _tsize);
               }
               break;
            case 264:
               // Returns before the common true at the end, leaving every field untouched.
               return true;
            case 267:
               if (this._rawData.length < 4) {
                  return false;
               }

               // Bytes 0-1 of the barcode payload are not read; the length comes from bytes 2-3
               // through KDCConverter.ToInt.
               buf[0] = this._rawData[2];
               buf[1] = this._rawData[3];
               int _bsize = KDCConverter.ToInt(buf);
               // The range check keeps the copy inside the payload: a 10-byte payload accepts
               // lengths 1 to 6; anything else leaves _barcodeData null yet the parse still
               // succeeds.
               if (_bsize > 0 && _bsize <= this._rawData.length - 4) {
                  this._barcodeData = new byte[_bsize];
                  System.arraycopy(this._rawData, 4, this._barcodeData, 0, _bsize);
               }
               break;
            case 268:
               // Event 268 has a 16-byte header: type byte, UID length byte, a 12-byte UID slot at
               // 2..13, and a data length at 14-15.
               if (this._rawData.length < 16) {
                  return false;
               }

               this._nfcType = (short)this._rawData[0];
               byte _size = (byte)this._rawData[1];
               // UIDs longer than 12 bytes or with non-positive length leave both UID strings
               // null.
               if (_size > 0 && _size <= 12) {
                  byte[] nbuf = new byte[_size];
                  System.arraycopy(this._rawData, 2, nbuf, 0, _size);
                  this._nfcUID = KDCConverter.ToHexString(nbuf);
                  // Reverse is called without using a return value, so the forward hex string has
                  // to be taken before this call.
                  KDCConverter.Reverse(nbuf);
                  this._nfcUIDReversed = KDCConverter.ToHexString(nbuf);
               }

               // The NFC data length is bounded by the payload after the 16-byte header, so a
               // 40-byte payload accepts at most 24 data bytes.
               buf[0] = this._rawData[14];
               buf[1] = this._rawData[15];
               int _nsize = KDCConverter.ToInt(buf);
               if (_nsize > 0 && _nsize <= this._rawData.length - 16) {
                  this._nfcRawData = new byte[_nsize];
                  System.arraycopy(this._rawData, 16, this._nfcRawData, 0, _nsize);
                  this._nfcData = KDCConverter.ToHexString(this._nfcRawData);
               }
               break;
            case 269:
               if (this._rawData.length < 1) {
                  return false;
               }

               // Stores the first byte sign-extended, so bytes 0x80 and above come out negative.
               this._selectItemIdx = (short)this._rawData[0];
               break;
            case 270:
               if (this._rawData.length < 1) {
                  return false;
               }

               // Read signed, so only lengths 1 to 127 copy anything; a larger byte is negative
               // and leaves _valueEntered null.
               byte _vsize = (byte)this._rawData[0];
               if (_vsize > 0 && _vsize <= 255) {
                  this._valueEntered = new byte[_vsize];
                  System.arraycopy(this._rawData, 1, this._valueEntered, 0, _vsize);
               }
               break;
            // Event 276 payload: 16-byte PIN block, KSN length and KSN, 2-byte tag-list length and
            // tag list, then an optional encryption block.
            case 276:
               if (this._rawData.length < 22) {
                  return false;
               }

               this._pinblockData = new byte[16];
               System.arraycopy(this._rawData, 0, this._pinblockData, 0, 16);
               _tsize = (short)this._rawData[16];
               os = 17;
               if (_tsize > 0) {
                  this._ksnPINBlock = new byte[_tsize];
                  System.arraycopy(this._rawData, 17, this._ksnPINBlock, 0, _tsize);
                  os += _tsize;
               }

               // The cursor now sits after the KSN; with a 10-byte KSN the tag-list length is at
               // 27-28, and a 30-byte tag list moves the cursor to 59.
               buf[0] = this._rawData[os++];
               buf[1] = this._rawData[os++];
               short _tcsize = KDCConverter.ToShort(buf);
               if (_tcsize > 0) {
                  byte[] nbuf = new byte[_tcsize];
                  System.arraycopy(this._rawData, os, nbuf, 0, _tcsize);
                  this._tagList = new KPOSEMVTagList(nbuf, _tcsize);
                  os += _tcsize;
               }

               // The encryption block needs at least its spec byte and 2-byte size after the
               // cursor: with the cursor at 59, the payload must hold 62 bytes or more.
               if (this._rawData.length - 2 > os) {
                  this._encryptionSpec = (short)this._rawData[os++];
                  buf[0] = this._rawData[os++];
                  buf[1] = this._rawData[os++];
                  this._encryptedDataSize = KDCConverter.ToInt(buf);
                  if (this._encryptedDataSize > 0) {
                     // The result of ParseEncryptionData is not checked here, so this event still
                     // succeeds when the encryption block fails to parse.
                     this.ParseEncryptionData(this._rawData, os, this._encryptionSpec);
                  }
               }
               break;
            case 277:
               if (this._rawData.length < 2) {
                  return false;
               }

               sbuf[0] = this._rawData[0];
               sbuf[1] = this._rawData[1];
               this._emvResultCode = KDCConverter.ToShort(sbuf);
               break;
            case 278:
               // Event 278 has an 80-byte header: 20-byte serial at 0..19, bytes 20..75 not read,
               // entry mode at 76, spec at 77, encrypted size at 78-79.
               if (this._rawData.length < 80) {
                  return false;
               }

               this._deviceSerialNumber = new byte[20];
               System.arraycopy(this._rawData, 0, this._deviceSerialNumber, 0, 20);
               this._posEntryMode = (short)(this._rawData[76] & 255);
               this._encryptionSpec = (short)(this._rawData[77] & 255);
               buf[0] = this._rawData[78];
               buf[1] = this._rawData[79];
               this._encryptedDataSize = KDCConverter.ToInt(buf);
               if (this._encryptedDataSize > 0) {
                  // Encryption data starts right after the fixed header, at offset 80.
                  this.ParseEncryptionData(this._rawData, 80, this._encryptionSpec);
               }
               break;
            case 281:
            case 282:
            case 286:
               // Events 281, 282 and 286 share one layout: 2-byte tag-list length, tag list, spec
               // byte, 2-byte encrypted size, encryption data.
               if (this._rawData.length < 5) {
                  return false;
               }

               os = 0;
               buf[0] = this._rawData[os++];
               buf[1] = this._rawData[os++];
               _tsize = KDCConverter.ToShort(buf);
               // With no tag list the cursor stays at 2; with a 50-byte list the spec is at 52,
               // the size at 53-54 and the encryption data from 55.
               if (_tsize > 0) {
                  byte[] nbuf = new byte[_tsize];
                  System.arraycopy(this._rawData, 2, nbuf, 0, _tsize);
                  this._tagList = new KPOSEMVTagList(nbuf, _tsize);
                  os = 2 + _tsize;
               }

               this._encryptionSpec = (short)(this._rawData[os++] & 255);
               buf[0] = this._rawData[os++];
               buf[1] = this._rawData[os++];
               this._encryptedDataSize = KDCConverter.ToInt(buf);
               // Unlike the other events with an encryption block, these three fail the whole
               // parse when ParseEncryptionData returns false.
               if (this._encryptedDataSize > 0 && !this.ParseEncryptionData(this._rawData, os, this._encryptionSpec)) {
                  return false;
               }
               break;
            case 283:
               if (this._rawData.length < 1) {
                  return false;
               }

               // Event 283: one length byte followed by that many bytes, copied into the 128-byte
               // buffer.
               this._paypassUIRequestDataLength = (short)this._rawData[0];
               if (this._paypassUIRequestDataLength > 128) {
                  return false;
               }

               if (this._paypassUIRequestDataLength > 0) {
                  System.arraycopy(this._rawData, 1, this._paypassUIRequestData, 0, this._paypassUIRequestDataLength);
               }
               break;
            case 284:
               if (this._rawData.length < 8) {
                  return false;
               }

               // Event 284 chains five sections: outcome length and data, 2-byte data-record
               // length and tags, 2-byte discretionary length and tags, then spec, size and
               // encryption data.
               this._paypassOutcomeDataLength = (short)this._rawData[0];
               if (this._paypassOutcomeDataLength > 128) {
                  return false;
               }

               // Each section moves the cursor by its length, so a 10-byte outcome puts the
               // data-record length at 11-12.
               os = 1;
               if (this._paypassOutcomeDataLength > 0) {
                  System.arraycopy(this._rawData, os, this._paypassOutcomeData, 0, this._paypassOutcomeDataLength);
                  os += this._paypassOutcomeDataLength;
               }

               buf[0] = this._rawData[os++];
               buf[1] = this._rawData[os++];
               this._paypassDataRecordLength = KDCConverter.ToShort(buf);
               if (this._paypassDataRecordLength > 0) {
                  byte[] nbuf = new byte[this._paypassDataRecordLength];
                  System.arraycopy(this._rawData, os, nbuf, 0, this._paypassDataRecordLength);
                  this._paypassDataRecord = new KPOSEMVTagList(nbuf, this._paypassDataRecordLength);
                  os += this._paypassDataRecordLength;
               }

               buf[0] = this._rawData[os++];
               buf[1] = this._rawData[os++];
               this._paypassDiscretionaryDataLength = KDCConverter.ToShort(buf);
               if (this._paypassDiscretionaryDataLength > 0) {
                  byte[] nbuf = new byte[this._paypassDiscretionaryDataLength];
                  System.arraycopy(this._rawData, os, nbuf, 0, this._paypassDiscretionaryDataLength);
                  this._paypassDiscretionaryData = new KPOSEMVTagList(nbuf, this._paypassDiscretionaryDataLength);
                  os += this._paypassDiscretionaryDataLength;
               }

               // Reached after all earlier sections; if their lengths overrun the payload, the
               // indexed read throws and the parse returns false.
               this._encryptionSpec = (short)(this._rawData[os++] & 255);
               buf[0] = this._rawData[os++];
               buf[1] = this._rawData[os++];
               this._encryptedDataSize = KDCConverter.ToInt(buf);
               if (this._encryptedDataSize > 0) {
                  this.ParseEncryptionData(this._rawData, os, this._encryptionSpec);
               }
               break;
            case 285:
               if (this._rawData.length < 6) {
                  return false;
               }

               os = 0;
               // Event 285 starts with a one-byte result, then a 2-byte tag-list length at 1-2 and
               // the tags from 3.
               this._paywaveTransactionResult = (short)this._rawData[os++];
               buf[0] = this._rawData[os++];
               buf[1] = this._rawData[os++];
               _tsize = KDCConverter.ToShort(buf);
               if (_tsize > 0) {
                  byte[] nbuf = new byte[_tsize];
                  System.arraycopy(this._rawData, 3, nbuf, 0, _tsize);
                  this._tagList = new KPOSEMVTagList(nbuf, _tsize);
                  // Without a tag list the cursor is 3 after the reads above, so the spec byte is
                  // then at offset 3.
                  os = 3 + _tsize;
               }

               this._encryptionSpec = (short)(this._rawData[os++] & 255);
               buf[0] = this._rawData[os++];
               buf[1] = this._rawData[os++];
               this._encryptedDataSize = KDCConverter.ToInt(buf);
               if (this._encryptedDataSize > 0) {
                  this.ParseEncryptionData(this._rawData, os, this._encryptionSpec);
               }
               break;
            case 287:
               break;
            case 290:
               break;
            case 291:
               if (this._rawData.length < 1) {
                  return false;
               }

               // Stored sign-extended; GetKTCEMVFallbackType maps this value to another code.
               this._emvFallbackType = (short)this._rawData[0];
               break;
            case 293:
               if (this._rawData.length < 1) {
                  return false;
               }

               // Casting a byte to char sign-extends first, so a byte of 0x80 or more yields a
               // char in the 0xFF80 range.
               this._keyPressed = (char)this._rawData[0];
               break;
            case 294:
               if (this._rawData.length < 1) {
                  return false;
               }

               this._batteryStatus = (short)this._rawData[0];
               break;
            case 295:
               // Event 295 uses a fixed 183-byte layout: 3-byte type, 30-byte number, 16-byte KSN,
               // 2-byte checksum, 132-byte data; a shorter payload makes a copy throw and the
               // parse return false.
               byte[] _cardtype = new byte[3];
               byte[] _cardNumber = new byte[30];
               byte[] _cardKSN = new byte[16];
               byte[] _cardCheckSum = new byte[2];
               byte[] _cardData = new byte[132];
               System.arraycopy(this._rawData, 0, _cardtype, 0, 3);
               System.arraycopy(this._rawData, 3, _cardNumber, 0, 30);
               System.arraycopy(this._rawData, 33, _cardKSN, 0, 16);
               System.arraycopy(this._rawData, 49, _cardCheckSum, 0, 2);
               System.arraycopy(this._rawData, 51, _cardData, 0, 132);
               this._icCashCard = new KPOSICCashCard(_cardtype, _cardNumber, _cardKSN, _cardCheckSum, _cardData);
               break;
            case 296:
               if (this._rawData.length < 3) {
                  return false;
               }

               // Event 296: an account count byte, then per account a leading byte, a length byte
               // and that many bytes.
               this._numberOfAccounts = (short)this._rawData[0];
               if (this._numberOfAccounts > 0) {
                  this._icCashAccounts = new KPOSICCashAccount[this._numberOfAccounts];
                  os = 1;

                  for(int i = 0; i < this._numberOfAccounts; ++i) {
                     byte[] nbuf = null;
                     // For bytes [2, 1, 3, 'a', 'b', 'c', 4, 0] the first account gets 1 and
                     // "abc", the second gets 4 and a null buffer because its length is 0.
                     short _bt = (short)this._rawData[os++];
                     short atype = (short)this._rawData[os++];
                     if (atype > 0) {
                        nbuf = new byte[atype];
                        System.arraycopy(this._rawData, os, nbuf, 0, atype);
                        os += atype;
                     }

                     this._icCashAccounts[i] = new KPOSICCashAccount(_bt, nbuf);
                  }
               }
               break;
            default:
               // Any event code without a branch, including 0 from a short frame, is reported as a
               // failed parse.
               return false;
         }

         return true;
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }

   /**
    * Reads the encryption block that starts at offset in data, in the layout chosen by spec, into
    * the encryption fields; returns true when spec 1 or 2 parses, false otherwise.
    */
   private boolean ParseEncryptionData(byte[] data, int offset, int spec) {
      int os = offset;

      try {
         short _tableSize;
         byte[] buf;
         if (spec == 1) {
            // Spec 1 begins with 14 one-byte header fields, each masked to 0..255, followed by a
            // 20-byte KSN.
            this._encryptionType = (short)(data[os++] & 255);
            this._unencryptedTrack1Length = (short)(data[os++] & 255);
            this._unencryptedTrack2Length = (short)(data[os++] & 255);
            this._unencryptedTrack3Length = (short)(data[os++] & 255);
            this._unencryptedPANLength = (short)(data[os++] & 255);
            this._encryptedTrack1Length = (short)(data[os++] & 255);
            this._encryptedTrack2Length = (short)(data[os++] & 255);
            this._encryptedTrack3Length = (short)(data[os++] & 255);
            this._encryptedPANLength = (short)(data[os++] & 255);
            this._digestType = (short)(data[os++] & 255);
            this._track1DigestLength = (short)(data[os++] & 255);
            this._track2DigestLength = (short)(data[os++] & 255);
            this._track3DigestLength = (short)(data[os++] & 255);
            this._panDigestLength = (short)(data[os++] & 255);
            // The KSN always sits at offset+14 through offset+33, whatever the lengths say.
            this._ksnCardData = new byte[20];
            System.arraycopy(data, os, this._ksnCardData, 0, 20);
            os += 20;
            // Segments follow in fixed order: tracks 1-3, PAN, then the four digests, and a zero
            // length skips a segment without moving the cursor. With offset 80 and a 40-byte track
            // 1, track 1 fills 114..153 and the next segment starts at 154.
            if (this._encryptedTrack1Length > 0) {
               System.arraycopy(data, os, this._encryptedTrack1Data, 0, this._encryptedTrack1Length);
               os += this._encryptedTrack1Length;
            }

            if (this._encryptedTrack2Length > 0) {
               System.arraycopy(data, os, this._encryptedTrack2Data, 0, this._encryptedTrack2Length);
               os += this._encryptedTrack2Length;
            }

            if (this._encryptedTrack3Length > 0) {
               System.arraycopy(data, os, this._encryptedTrack3Data, 0, this._encryptedTrack3Length);
               os += this._encryptedTrack3Length;
            }

            if (this._encryptedPANLength > 0) {
               System.arraycopy(data, os, this._encryptedPANData, 0, this._encryptedPANLength);
               os += this._encryptedPANLength;
            }

            if (this._track1DigestLength > 0) {
               System.arraycopy(data, os, this._track1Digest, 0, this._track1DigestLength);
               os += this._track1DigestLength;
            }

            if (this._track2DigestLength > 0) {
               System.arraycopy(data, os, this._track2Digest, 0, this._track2DigestLength);
               os += this._track2DigestLength;
            }

            if (this._track3DigestLength > 0) {
               System.arraycopy(data, os, this._track3Digest, 0, this._track3DigestLength);
               os += this._track3DigestLength;
            }

            if (this._panDigestLength > 0) {
               System.arraycopy(data, os, this._panDigest, 0, this._panDigestLength);
               os += this._panDigestLength;
            }

            return true;
         } else {
            if (spec == 2) {
               // Spec 2 skips the first 41 bytes of the block and takes a fixed 32-byte encoded
               // PAN from offset+41.
               os = offset + 41;
               System.arraycopy(data, os, this._SSG_encodedPanData, 0, 32);
               os += 32;
               buf = new byte[2];
               // Every caller passes _rawData as data, so reading _rawData here reads the same
               // array.
               buf[0] = this._rawData[os++];
               buf[1] = this._rawData[os++];
               // A nonzero 2-byte value here is followed by a one-byte entry count; zero in either
               // leaves the list null and still returns true.
               _tableSize = KDCConverter.ToShort(buf);
               if (_tableSize > 0) {
                  _tableSize = (short)(data[os++] & 255);
                  if (_tableSize > 0) {
                     this._cardDataEncSpec2List = new KPOSCardDataEncSpec2[_tableSize];
                     byte[] encbuf = new byte[96];

                     // Each entry is 4 bytes not read plus a 96-byte record, so two entries take 1
                     // + 2 × 100 = 201 bytes after the 2-byte value; encbuf is reused for every
                     // entry.
                     for(int i = 0; i < _tableSize; ++i) {
                        os += 4;
                        System.arraycopy(data, os, encbuf, 0, 96);
                        os += 96;
                        this._cardDataEncSpec2List[i] = new KPOSCardDataEncSpec2();
                        // One entry that fails its own ParseData aborts the loop, leaving the list
                        // partly filled.
                        if (!this._cardDataEncSpec2List[i].ParseData(encbuf)) {
                           return false;
                        }
                     }
                  }
               }

               return true;
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      // Reached for any spec other than 1 or 2, or after an exception.
      return false;
   }

   public byte[] GetBarcodeBytes() {
      return this._barcodeData;
   }

   public byte[] GetPinBlockBytes() {
      return this._pinblockData;
   }

   public String GetCardDataKSN() {
      // Returns the KSN as text only when its first byte is nonzero; otherwise null.
      return this._ksnCardData != null && this._ksnCardData[0] != 0 ? new String(this._ksnCardData) : null;
   }

   public String GetPinBlockKSN() {
      return this._ksnPINBlock != null && this._ksnPINBlock[0] != 0 ? new String(this._ksnPINBlock) : null;
   }

   public String GetTrack1() {
      // The string is built from the whole 256-byte buffer, so bytes past the track come out as
      // NUL characters; it is null only after a parcel without the key.
      return this._track1Data != null ? new String(this._track1Data) : null;
   }

   public String GetTrack2() {
      return this._track2Data != null ? new String(this._track2Data) : null;
   }

   public String GetTrack3() {
      return this._track3Data != null ? new String(this._track3Data) : null;
   }

   public short GetEncryptionSpec() {
      return this._encryptionSpec;
   }

   public int GetEncryptedDataSize() {
      return this._encryptedDataSize;
   }

   public short GetEncryptionType() {
      return this._encryptionType;
   }

   public String GetDeviceSerialNumber() {
      return this._deviceSerialNumber != null ? new String(this._deviceSerialNumber) : null;
   }

   public short GetUnencryptedTrack1Length() {
      return this._unencryptedTrack1Length;
   }

   public short GetUnencryptedTrack2Length() {
      return this._unencryptedTrack2Length;
   }

   public short GetUnencryptedTrack3Length() {
      return this._unencryptedTrack3Length;
   }

   public String GetMaskedTrack1() {
      // Built from the whole 256-byte buffer whenever the length field is not negative.
      return this._unencryptedTrack1Length >= 0 ? new String(this._maskedTrack1Data) : null;
   }

   public String GetMaskedTrack2() {
      return this._unencryptedTrack2Length >= 0 ? new String(this._maskedTrack2Data) : null;
   }

   public String GetMaskedTrack3() {
      return this._unencryptedTrack3Length >= 0 ? new String(this._maskedTrack3Data) : null;
   }

   public short GetEncryptedTrack1Length() {
      return this._encryptedTrack1Length;
   }

   public short GetEncryptedTrack2Length() {
      return this._encryptedTrack2Length;
   }

   public short GetEncryptedTrack3Length() {
      return this._encryptedTrack3Length;
   }

   public byte[] GetEncryptedTrack1Bytes() {
      // Copies only the first length bytes of the 512-byte buffer; a length of 0 gives an empty
      // array, not null.
      if (this._encryptedTrack1Length >= 0) {
         byte[] nbuf = new byte[this._encryptedTrack1Length];
         System.arraycopy(this._encryptedTrack1Data, 0, nbuf, 0, this._encryptedTrack1Length);
         return nbuf;
      } else {
         return null;
      }
   }

   public byte[] GetEncryptedTrack2Bytes() {
      if (this._encryptedTrack2Length >= 0) {
         byte[] nbuf = new byte[this._encryptedTrack2Length];
         System.arraycopy(this._encryptedTrack2Data, 0, nbuf, 0, this._encryptedTrack2Length);
         return nbuf;
      } else {
         return null;
      }
   }

   public byte[] GetEncryptedTrack3Bytes() {
      if (this._encryptedTrack3Length >= 0) {
         byte[] nbuf = new byte[this._encryptedTrack3Length];
         System.arraycopy(this._encryptedTrack3Data, 0, nbuf, 0, this._encryptedTrack3Length);
         return nbuf;
      } else {
         return null;
      }
   }

   public short GetDigestType() {
      return this._digestType;
   }

   public short GetTrack1DigestLength() {
      return this._track1DigestLength;
   }

   public short GetTrack2DigestLength() {
      return this._track2DigestLength;
   }

   public short GetTrack3DigestLength() {
      return this._track3DigestLength;
   }

   public byte[] GetTrack1DigestBytes() {
      // Same pattern as the encrypted-track getters, applied to the 128-byte digest buffer.
      if (this._track1DigestLength >= 0) {
         byte[] nbuf = new byte[this._track1DigestLength];
         System.arraycopy(this._track1Digest, 0, nbuf, 0, this._track1DigestLength);
         return nbuf;
      } else {
         return null;
      }
   }

   public byte[] GetTrack2DigestBytes() {
      if (this._track2DigestLength >= 0) {
         byte[] nbuf = new byte[this._track2DigestLength];
         System.arraycopy(this._track2Digest, 0, nbuf, 0, this._track2DigestLength);
         return nbuf;
      } else {
         return null;
      }
   }

   public byte[] GetTrack3DigestBytes() {
      if (this._track3DigestLength >= 0) {
         byte[] nbuf = new byte[this._track3DigestLength];
         System.arraycopy(this._track3Digest, 0, nbuf, 0, this._track3DigestLength);
         return nbuf;
      } else {
         return null;
      }
   }

   public short GetCommandCode() {
      return this._commandCode;
   }

   public short GetEventCode() {
      return this._eventCode;
   }

   public boolean IsAutoAppSelection() {
      return this._isAutoAppSelection;
   }

   public short GetNumberOfAIDs() {
      return this._numberOfAIDs;
   }

   public KPOSEMVApplication[] GetEMVApplicationList() {
      return this._emvApps;
   }

   public KPOSEMVTagList GetEMVTagList() {
      return this._tagList;
   }

   public short GetEMVResultCode() {
      return this._emvResultCode;
   }

   public String GetValueEntered() {
      return this._valueEntered != null ? new String(this._valueEntered) : null;
   }

   public short GetErrorCode() {
      return this._errorCode;
   }

   public short GetEMVFallbackType() {
      return this._emvFallbackType;
   }

   /**
    * Translates _emvFallbackType: 1→5, 2→1, 3→2, 4→3, 5→4, and everything else, including the
    * default -1, gives 0.
    */
   public short GetKTCEMVFallbackType() {
      switch (this._emvFallbackType) {
         case 1:
            return 5;
         case 2:
            return 1;
         case 3:
            return 2;
         case 4:
            return 3;
         case 5:
            return 4;
         default:
            return 0;
      }
   }

   public short GetBatteryStatus() {
      return this._batteryStatus;
   }

   public short GetPOSEntryMode() {
      return this._posEntryMode;
   }

   public short GetUnencryptedPANLength() {
      return this._unencryptedPANLength;
   }

   public short GetEncryptedPANLength() {
      return this._encryptedPANLength;
   }

   public byte[] GetEncryptedPANBytes() {
      if (this._encryptedPANLength >= 0) {
         byte[] nbuf = new byte[this._encryptedPANLength];
         System.arraycopy(this._encryptedPANData, 0, nbuf, 0, this._encryptedPANLength);
         return nbuf;
      } else {
         return null;
      }
   }

   public short GetPANDigestLength() {
      return this._panDigestLength;
   }

   public byte[] GetPANDigestBytes() {
      if (this._panDigestLength >= 0) {
         byte[] nbuf = new byte[this._panDigestLength];
         System.arraycopy(this._panDigest, 0, nbuf, 0, this._panDigestLength);
         return nbuf;
      } else {
         return null;
      }
   }

   public char GetPressedKey() {
      return this._keyPressed;
   }

   public byte[] GetSpec2EncodedPANBytes() {
      return this._SSG_encodedPanData;
   }

   public String[] GetSpec2VANCodeList() {
      // Returns one code string per spec-2 entry, or null when no list was parsed or it is empty.
      if (this._cardDataEncSpec2List != null && this._cardDataEncSpec2List.length != 0) {
         String[] _vanlist = new String[this._cardDataEncSpec2List.length];

         for(int i = 0; i < this._cardDataEncSpec2List.length; ++i) {
            _vanlist[i] = new String(this._cardDataEncSpec2List[i].GetVANCode());
         }

         return _vanlist;
      } else {
         return null;
      }
   }

   /**
    * Returns the card data of the first entry whose code matches vanCode ignoring case; no match,
    * no list or a null vanCode gives null.
    */
   public byte[] GetSpec2EncryptedCardDataBytes(String vanCode) {
      if (this._cardDataEncSpec2List != null && vanCode != null) {
         for(int i = 0; i < this._cardDataEncSpec2List.length; ++i) {
            if (this._cardDataEncSpec2List[i].GetVANCode().equalsIgnoreCase(vanCode)) {
               return this._cardDataEncSpec2List[i].GetCardDataBytes();
            }
         }

         return null;
      } else {
         return null;
      }
   }

   public KPOSICCashCard GetICCashCardData() {
      return this._icCashCard;
   }

   public short GetNumberOfICCashAccounts() {
      return this._numberOfAccounts;
   }

   public KPOSICCashAccount[] GetICCashCardAccountList() {
      return this._icCashAccounts;
   }

   public short GetPaypassUIRequestDataLength() {
      return this._paypassUIRequestDataLength;
   }

   public byte[] GetPaypassUIRequestDataBytes() {
      // The copy sits in a try because a restored buffer may be null or shorter than the length;
      // either case returns null.
      if (this._paypassUIRequestDataLength >= 0) {
         byte[] nbuf = new byte[this._paypassUIRequestDataLength];

         try {
            System.arraycopy(this._paypassUIRequestData, 0, nbuf, 0, this._paypassUIRequestDataLength);
            return nbuf;
         } catch (Exception e) {
            return null;
         }
      } else {
         return null;
      }
   }

   public byte[] GetPaypassOutcomeParameterSetBytes() {
      if (this._paypassOutcomeDataLength >= 0) {
         byte[] nbuf = new byte[this._paypassOutcomeDataLength];

         try {
            System.arraycopy(this._paypassOutcomeData, 0, nbuf, 0, this._paypassOutcomeDataLength);
            return nbuf;
         } catch (Exception e) {
            return null;
         }
      } else {
         return null;
      }
   }

   public KPOSEMVTagList GetPaypassDataRecordEMVTagList() {
      return this._paypassDataRecord;
   }

   public KPOSEMVTagList GetPaypassDiscretionaryDataEMVTagList() {
      return this._paypassDiscretionaryData;
   }

   public short GetPaywaveTransactionResult() {
      return this._paywaveTransactionResult;
   }

   public short GetSelectedItemIndex() {
      return this._selectItemIdx;
   }

   /**
    * Mirror of writeToParcel: every key read here must match a key written there, or that field
    * silently comes back as the Bundle default.
    */
   private void readFromParcel(Parcel inl) {
      // Uses this class's loader so the nested Parcelable types can be rebuilt from the Bundle.
      Bundle bundle = inl.readBundle(this.getClass().getClassLoader());
      this._commandCode = bundle.getShort("_commandCode");
      this._eventCode = bundle.getShort("_eventCode");
      this._eventData = bundle.getByteArray("_eventData");
      this._rawData = bundle.getByteArray("_rawData");
      this._nfcUID = bundle.getString("_nfcUID");
      this._nfcUIDReversed = bundle.getString("_nfcUIDReversed");
      this._nfcData = bundle.getString("_nfcData");
      this._nfcRawData = bundle.getByteArray("_nfcRawData");
      this._barcodeData = bundle.getByteArray("_barcodeData");
      this._nfcType = bundle.getShort("_nfcType");
      this._track1Data = bundle.getByteArray("_track1Data");
      this._track2Data = bundle.getByteArray("_track2Data");
      this._track3Data = bundle.getByteArray("_track3Data");
      this._pinblockData = bundle.getByteArray("_pinblockData");
      this._ksnPINBlock = bundle.getByteArray("_ksnPINBlock");
      this._errorCode = bundle.getShort("_errorCode");
      this._deviceSerialNumber = bundle.getByteArray("_deviceSerialNumber");
      this._encryptionSpec = bundle.getShort("_encryptionSpec");
      this._encryptionType = bundle.getShort("_encryptionType");
      this._encryptedDataSize = bundle.getInt("_encryptedDataSize");
      this._ksnCardData = bundle.getByteArray("_ksnCardData");
      this._unencryptedTrack1Length = bundle.getShort("_unencryptedTrack1Length");
      this._unencryptedTrack2Length = bundle.getShort("_unencryptedTrack2Length");
      this._unencryptedTrack3Length = bundle.getShort("_unencryptedTrack3Length");
      this._unencryptedPANLength = bundle.getShort("_unencryptedPANLength");
      this._maskedTrack1Data = bundle.getByteArray("_maskedTrack1Data");
      this._maskedTrack2Data = bundle.getByteArray("_maskedTrack2Data");
      this._maskedTrack3Data = bundle.getByteArray("_maskedTrack3Data");
      this._encryptedTrack1Length = bundle.getShort("_encryptedTrack1Length");
      this._encryptedTrack2Length = bundle.getShort("_encryptedTrack2Length");
      this._encryptedTrack3Length = bundle.getShort("_encryptedTrack3Length");
      this._encryptedPANLength = bundle.getShort("_encryptedPANLength");
      this._encryptedTrack1Data = bundle.getByteArray("_encryptedTrack1Data");
      this._encryptedTrack2Data = bundle.getByteArray("_encryptedTrack2Data");
      this._encryptedTrack3Data = bundle.getByteArray("_encryptedTrack3Data");
      this._encryptedPANData = bundle.getByteArray("_encryptedPANData");
      this._digestType = bundle.getShort("_digestType");
      this._track1DigestLength = bundle.getShort("_track1DigestLength");
      this._track2DigestLength = bundle.getShort("_track2DigestLength");
      this._track3DigestLength = bundle.getShort("_track3DigestLength");
      this._panDigestLength = bundle.getShort("_panDigestLength");
      this._track1Digest = bundle.getByteArray("_track1Digest");
      this._track2Digest = bundle.getByteArray("_track2Digest");
      this._track3Digest = bundle.getByteArray("_track3Digest");
      this._panDigest = bundle.getByteArray("_panDigest");
      this._posEntryMode = bundle.getShort("_posEntryMode");
      this._valueEntered = bundle.getByteArray("_valueEntered");
      this._isAutoAppSelection = bundle.getBoolean("_isAutoAppSelection");
      this._numberOfAIDs = bundle.getShort("_numberOfAIDs");
      Parcelable[] paArray = bundle.getParcelableArray("_emvApps");
      // getParcelableArray returns Parcelable[], so Arrays.copyOf converts it into a typed array;
      // a plain cast would throw ClassCastException.
      this._emvApps = paArray == null ? null : Arrays.copyOf(paArray, paArray.length, KPOSEMVApplication[].class);
      this._tagList = (KPOSEMVTagList)bundle.getParcelable("_tagList");
      this._emvResultCode = bundle.getShort("_emvResultCode");
      this._emvFallbackType = bundle.getShort("_emvFallbackType");
      this._keyPressed = bundle.getChar("_keyPressed");
      this._batteryStatus = bundle.getShort("_batteryStatus");
      this._paypassUIRequestDataLength = bundle.getShort("_paypassUIRequestDataLength");
      this._paypassUIRequestData = bundle.getByteArray("_paypassUIRequestData");
      this._paypassOutcomeDataLength = bundle.getShort("_paypassOutcomeDataLength");
      this._paypassOutcomeData = bundle.getByteArray("_paypassOutcomeData");
      this._paypassDataRecordLength = bundle.getShort("_paypassDataRecordLength");
      this._paypassDataRecord = (KPOSEMVTagList)bundle.getParcelable("_paypassDataRecord");
      this._paypassDiscretionaryDataLength = bundle.getShort("_paypassDiscretionaryDataLength");
      this._paypassDiscretionaryData = (KPOSEMVTagList)bundle.getParcelable("_paypassDiscretionaryData");
      this._paywaveTransactionResult = bundle.getShort("_paywaveTransactionResult");
      this._SSG_encodedPanData = bundle.getByteArray("_SSG_encodedPanData");
      paArray = bundle.getParcelableArray("_cardDataEncSpec2List");
      this._cardDataEncSpec2List = paArray == null ? null : Arrays.copyOf(paArray, paArray.length, KPOSCardDataEncSpec2[].class);
      this._numberOfAccounts = bundle.getShort("_numberOfAccounts");
      paArray = bundle.getParcelableArray("_icCashAccounts");
      this._icCashAccounts = paArray == null ? null : Arrays.copyOf(paArray, paArray.length, KPOSICCashAccount[].class);
      this._icCashCard = (KPOSICCashCard)bundle.getParcelable("_icCashCard");
      this._selectItemIdx = bundle.getShort("_selectItemIdx");
   }

   public byte[] GetDataBytes() {
      return this._rawData;
   }

   public int GetDataBytesLength() {
      // Returns 0 rather than throwing when the payload is null.
      return this._rawData != null ? this._rawData.length : 0;
   }

   public String GetNFCUID() {
      return this._nfcUID;
   }

   public String GetNFCUIDReversed() {
      return this._nfcUIDReversed;
   }

   public String GetNFCData() {
      return this._nfcData;
   }

   public byte[] GetNFCDataBytes() {
      return this._nfcRawData;
   }

   public int GetNFCDataBytesLength() {
      return this._nfcRawData != null ? this._nfcRawData.length : 0;
   }

   /**
    * Writes every field into one Bundle keyed by field name; adding a field means adding it here
    * and in readFromParcel under the same key.
    */
   public void writeToParcel(Parcel outl, int flags) {
      Bundle bundle = new Bundle();
      bundle.putShort("_commandCode", this._commandCode);
      bundle.putShort("_eventCode", this._eventCode);
      bundle.putByteArray("_eventData", this._eventData);
      bundle.putByteArray("_rawData", this._rawData);
      bundle.putString("_nfcUID", this._nfcUID);
      bundle.putString("_nfcUIDReversed", this._nfcUIDReversed);
      bundle.putString("_nfcData", this._nfcData);
      bundle.putByteArray("_nfcRawData", this._nfcRawData);
      bundle.putByteArray("_barcodeData", this._barcodeData);
      bundle.putShort("_nfcType", this._nfcType);
      bundle.putByteArray("_track1Data", this._track1Data);
      bundle.putByteArray("_track2Data", this._track2Data);
      bundle.putByteArray("_track3Data", this._track3Data);
      bundle.putByteArray("_pinblockData", this._pinblockData);
      bundle.putByteArray("_ksnPINBlock", this._ksnPINBlock);
      bundle.putShort("_errorCode", this._errorCode);
      bundle.putByteArray("_deviceSerialNumber", this._deviceSerialNumber);
      bundle.putShort("_encryptionSpec", this._encryptionSpec);
      bundle.putShort("_encryptionType", this._encryptionType);
      bundle.putInt("_encryptedDataSize", this._encryptedDataSize);
      bundle.putByteArray("_ksnCardData", this._ksnCardData);
      bundle.putShort("_unencryptedTrack1Length", this._unencryptedTrack1Length);
      bundle.putShort("_unencryptedTrack2Length", this._unencryptedTrack2Length);
      bundle.putShort("_unencryptedTrack3Length", this._unencryptedTrack3Length);
      bundle.putShort("_unencryptedPANLength", this._unencryptedPANLength);
      bundle.putByteArray("_maskedTrack1Data", this._maskedTrack1Data);
      bundle.putByteArray("_maskedTrack2Data", this._maskedTrack2Data);
      bundle.putByteArray("_maskedTrack3Data", this._maskedTrack3Data);
      bundle.putShort("_encryptedTrack1Length", this._encryptedTrack1Length);
      bundle.putShort("_encryptedTrack2Length", this._encryptedTrack2Length);
      bundle.putShort("_encryptedTrack3Length", this._encryptedTrack3Length);
      bundle.putShort("_encryptedPANLength", this._encryptedPANLength);
      bundle.putByteArray("_encryptedTrack1Data", this._encryptedTrack1Data);
      bundle.putByteArray("_encryptedTrack2Data", this._encryptedTrack2Data);
      bundle.putByteArray("_encryptedTrack3Data", this._encryptedTrack3Data);
      bundle.putByteArray("_encryptedPANData", this._encryptedPANData);
      bundle.putShort("_digestType", this._digestType);
      bundle.putShort("_track1DigestLength", this._track1DigestLength);
      bundle.putShort("_track2DigestLength", this._track2DigestLength);
      bundle.putShort("_track3DigestLength", this._track3DigestLength);
      bundle.putShort("_panDigestLength", this._panDigestLength);
      bundle.putByteArray("_track1Digest", this._track1Digest);
      bundle.putByteArray("_track2Digest", this._track2Digest);
      bundle.putByteArray("_track3Digest", this._track3Digest);
      bundle.putByteArray("_panDigest", this._panDigest);
      bundle.putShort("_posEntryMode", this._posEntryMode);
      bundle.putByteArray("_valueEntered", this._valueEntered);
      bundle.putBoolean("_isAutoAppSelection", this._isAutoAppSelection);
      bundle.putShort("_numberOfAIDs", this._numberOfAIDs);
      bundle.putParcelableArray("_emvApps", this._emvApps);
      bundle.putParcelable("_tagList", this._tagList);
      bundle.putShort("_emvResultCode", this._emvResultCode);
      bundle.putShort("_emvFallbackType", this._emvFallbackType);
      bundle.putChar("_keyPressed", this._keyPressed);
      bundle.putShort("_batteryStatus", this._batteryStatus);
      bundle.putShort("_paypassUIRequestDataLength", this._paypassUIRequestDataLength);
      bundle.putByteArray("_paypassUIRequestData", this._paypassUIRequestData);
      bundle.putShort("_paypassOutcomeDataLength", this._paypassOutcomeDataLength);
      bundle.putByteArray("_paypassOutcomeData", this._paypassOutcomeData);
      bundle.putShort("_paypassDataRecordLength", this._paypassDataRecordLength);
      bundle.putParcelable("_paypassDataRecord", this._paypassDataRecord);
      bundle.putShort("_paypassDiscretionaryDataLength", this._paypassDiscretionaryDataLength);
      bundle.putParcelable("_paypassDiscretionaryData", this._paypassDiscretionaryData);
      bundle.putShort("_paywaveTransactionResult", this._paywaveTransactionResult);
      bundle.putByteArray("_SSG_encodedPanData", this._SSG_encodedPanData);
      bundle.putParcelableArray("_cardDataEncSpec2List", this._cardDataEncSpec2List);
      bundle.putShort("_numberOfAccounts", this._numberOfAccounts);
      bundle.putParcelableArray("_icCashAccounts", this._icCashAccounts);
      bundle.putParcelable("_icCashCard", this._icCashCard);
      bundle.putShort("_selectItemIdx", this._selectItemIdx);
      // The whole object travels as a single Bundle, and flags is not used.
      outl.writeBundle(bundle);
   }

   /**
    * Returns 0 because the object carries no file descriptors.
    */
   public int describeContents() {
      return 0;
   }
}
