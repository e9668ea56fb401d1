package pelvatia.kdc.sdk;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Each _POS command method returns checkExecCondition's nonzero code unchanged before it builds a
 * command. Methods that return KPOSResult set that code on the result instead.
 */
public class KDCReader implements KDCConnectionObserver.ConnectionStateListenerEx, KDCConnectionObserver.HandleDataListener, KDCConnectionObserver.ScanListener, KDCConnectionObserver.ErrorListener {

    public int EnableKeypad_POS(short timeout, short keyCnt, boolean bEncrypt, boolean bBeep, short checkEnterLast) {
        int code = checkExecCondition();
        if (code != 0)
            return code;

        // timeout must be 1 to 4 and keyCnt at most 13. Otherwise 514 is returned and nothing is
        // sent.
        if (1 > timeout || timeout > 4)
            return 514;

        if (keyCnt > 13)
            return 514;

        byte param[] = new byte[6];
        param[0] = (byte) (timeout & 0xFF);
        param[1] = (byte) (keyCnt & 0xFF);
        param[2] = (byte) (bEncrypt ? 0x01 : 0x00);
        param[3] = (byte) (bBeep ? 0x01 : 0x00);
        // checkEnterLast is sent as 2 bytes big-endian, while timeout and keyCnt keep only their
        // low byte.
        param[4] = (byte) ((checkEnterLast >> 8) & 0xFF);
        param[5] = (byte) (checkEnterLast & 0xFF);

        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 16653), param);
        return execCommand(command).getResultCode();
    }

    public int EnableKeypadEventOnly_POS() {
        int code = checkExecCondition();
        if (code != 0)
            return code;

        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 16654));
        return execCommand(command).getResultCode();
    }

    public int DisableKeypad_POS(boolean bEncrypt) {
        int code = checkExecCondition();
        if (code != 0)
            return code;

        byte[] data = new byte[1];
        data[0] = (byte) (bEncrypt ? 0x01 : 0x00);
        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 16655), data);
        return execCommand(command).getResultCode();
    }

    public int ReadEmvCLCard_POS(short mode, short emvCL, short checkKeypadLast, int amount, int cashback, short mipf, short timeout) {
        int code = checkExecCondition();
        if (code != 0)
            return code;

        // Layout: timeout as 2 bytes big-endian, mode, emvCL, checkKeypadLast, amount at 5..8,
        // cashback at 9..12, mipf at 13, and two zero bytes at 14..15.
        byte[] params = new byte[16];
        params[0] = (byte)((timeout >> 8) & 0xFF);
        params[1] = (byte)(timeout & 0xFF);

        params[2] = (byte) (mode & 0xFF);

        params[3] = (byte) (emvCL & 0xFF);

        params[4] = (byte) (checkKeypadLast & 0xFF);

        byte[] bytesAmount = KDCConverter.To4ByteArray(amount);
        byte[] bytesCashback = KDCConverter.To4ByteArray(cashback);
        // Both amounts are copied as the 4 bytes from To4ByteArray, at fixed offsets 5 and 9.
        System.arraycopy(bytesAmount, 0, params, 5, 4);
        System.arraycopy(bytesCashback, 0, params, 9, 4);

        params[13] = (byte) (mipf & 0xFF);
        params[14] = 0x00;
        params[15] = 0x00;


        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 20491), params);
        return execCommand(command).getResultCode();
    }

    public int StopEmvCLTransaction_POS() {
        int code = checkExecCondition();
        if (code != 0)
            return code;

        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 20493));
        return execCommand(command).getResultCode();
    }

    public int BeginRKLMode_POS(short bRKLMode) {
        // Unlike the other methods, the argument is checked before checkExecCondition. A mode
        // other than 1 or 2 returns 514 even when the exec condition would fail.
        if (bRKLMode != 1 && bRKLMode != 2)
            return 514;

        int code = checkExecCondition();
        if (code != 0)
            return code;

        byte[] data = new byte[1];
        data[0] = (byte) (bRKLMode & 0xFF);
        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 18177), data);
        return execCommand(command).getResultCode();
    }

    public int EndRKLMode_POS() {
        int code = checkExecCondition();
        if (code != 0)
            return code;

        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 18178));
        return execCommand(command).getResultCode();
    }

    public KPOSResult GetRKLSerialNumberAndSignature_POS() {
        KPOSResult rkl_data = new KPOSResult();

        int code = checkExecCondition();
        if (code != 0) {
            rkl_data.setResultCode(code);
            return rkl_data;
        }

        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 18179));
        KPOSCommandResult result = execCommand(command);
        byte[] data = result.getRawResult();

        // A null or short response is reported as result code 1, separate from any device code.
        if (data == null) {
            rkl_data.setResultCode(1);
            return rkl_data;
        }

        if (data.length < 12) {
            rkl_data.setResultCode(1);
            return rkl_data;
        }

        // Every response is read the same way: the result code sits at offset 10 (hence the
        // 12-byte minimum) and the payload starts at offset 12. Payload checks run only when that
        // code is 0.
        rkl_data.setResultCode(data, 10);
        if (rkl_data.GetResultCode() == 0) {
            // A 6-byte serial at 12..17 and a 512-byte signature at 18..529 need at least 530
            // bytes.
            if (data.length < 18 + 512) {
                rkl_data.setResultCode(1);
                return rkl_data;
            }
            byte[] key = new byte[6];
            System.arraycopy(data, 12, key, 0, 6);
            rkl_data.setRKLSerialNumber(key, 6);

            byte[] signature = new byte[512];
            System.arraycopy(data, 18, signature, 0, 512);
            rkl_data.setRKLSerialNumberSignature(signature);
        }

        return rkl_data;
    }

    public KPOSResult GetKDCPublicKeyAndSignature_POS() {
        KPOSResult key_data = new KPOSResult();

        int code = checkExecCondition();
        if (code != 0) {
            key_data.setResultCode(code);
            return key_data;
        }

        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 18180));
        KPOSCommandResult result = execCommand(command);
        byte[] data = result.getRawResult();

        if (data == null) {
            key_data.setResultCode(1);
            return key_data;
        }

        if (data.length < 12) {
            key_data.setResultCode(1);
            return key_data;
        }

        key_data.setResultCode(data, 10);
        if (key_data.GetResultCode() == 0) {
            if (data.length < 14) {
                key_data.setResultCode(1);
                return key_data;
            }
            // The key length is the 2 bytes at 12..13, read through KDCConverter.ToInt.
            byte[] keylen_bytes = new byte[2];
            keylen_bytes[0] = data[12];
            keylen_bytes[1] = data[13];
            int len = KDCConverter.ToInt(keylen_bytes);

            // The response must hold the 2-byte key length, the key and a 512-byte signature. With
            // len 270 that is 14 + 270 + 512 = 796 bytes. A negative len counts as 0, so it cannot
            // shrink the bound.
            if (data.length < 14 + Math.max(len, 0) + 512) {
                key_data.setResultCode(1);
                return key_data;
            }

            int offset = 14;
            if (len > 0) {
                byte[] key = new byte[len];
                System.arraycopy(data, offset, key, 0, len);
                key_data.setKDCPublicKey(key, len);
                offset += len;
            }

            // The signature starts right after the key, at offset 14 when len is 0 and at 14 + len
            // otherwise.
            byte[] signature = new byte[512];
            System.arraycopy(data, offset, signature, 0, 512);
            key_data.setKDCPublicKeySignature(signature);
        }

        return key_data;
    }

    public int LoadHSMPublicKeyAndSignature_POS(byte[] publickey, byte[] signature) {
        if (publickey == null || signature == null) {
            return 514;
        }

        // The signature must be exactly 256 bytes before conversion. Any other size returns 514
        // without a device call.
        if (signature.length != 256) {
            return 514;

        }
        int code = checkExecCondition();
        if (code != 0)
            return code;

        // the length field carries the length of the key as passed in, before conversion
        short public_key_len = (short) publickey.length;
        // Only the bytes after the first SEQUENCE_HEADER.length bytes are converted and sent,
        // while the length field still counts the header.
        publickey = KDCConverter.HexArray2ASCIIHexArray(publickey, KPOSConstants.SEQUENCE_HEADER.length, publickey.length - KPOSConstants.SEQUENCE_HEADER.length); 
        //Append public key length(2B), public key and signature as ASCII hex
        signature = KDCConverter.HexArray2ASCIIHexArray(signature, 0, signature.length);
        // The buffer is sized from the converted arrays, not from the caller's lengths.
        byte[] data = new byte[2 + publickey.length + signature.length];

        data[0] = (byte) ((public_key_len >> 8) & 0xFF);
        data[1] = (byte) (public_key_len & 0xFF);

        System.arraycopy(publickey, 0, data, 2, publickey.length);
        System.arraycopy(signature, 0, data, 2 + publickey.length, signature.length);

        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 18181), data);
        return execCommand(command).getResultCode();
    }

    public KPOSResult GetKDCRandomNumber_POS() {
        KPOSResult random_num = new KPOSResult();

        int code = checkExecCondition();
        if (code != 0) {
            random_num.setResultCode(code);
            return random_num;
        }

        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 18182));
        KPOSCommandResult result = execCommand(command);
        byte[] data = result.getRawResult();

        if (data == null) {
            random_num.setResultCode(1);
            return random_num;
        }

        if (data.length < 12) {
            random_num.setResultCode(1);
            return random_num;
        }

        random_num.setResultCode(data, 10);
        if (random_num.GetResultCode() == 0) {
            // The 6 random bytes are at 12..17.
            if (data.length < 18) {
                random_num.setResultCode(1);
                return random_num;
            }
            byte[] key = new byte[6];
            System.arraycopy(data, 12, key, 0, 6);
            random_num.setRandomNumber(key, 6);
        }

        return random_num;
    }

    public int LoadDUKPTKeyWithRSAkey_POS(byte[] rsa_encrypted_datakey, byte[] dukpt_key_with_mac_dek_dek_ksn) {
        if (rsa_encrypted_datakey == null || dukpt_key_with_mac_dek_dek_ksn == null) {
            return 514;
        }

        int code = checkExecCondition();
        if (code != 0)
            return code;

        //Append data key length(2B), encrypted data key, DUKPT key data
        byte[] data = new byte[2 + rsa_encrypted_datakey.length + dukpt_key_with_mac_dek_dek_ksn.length];

        // Only the encrypted data key's length is encoded. A 256-byte key gives 0x01 0x00, and the
        // DUKPT data fills the rest of the payload without its own length.
        short keylen = (short) rsa_encrypted_datakey.length;
        data[0] = (byte) ((keylen >> 8) & 0xFF);
        data[1] = (byte) (keylen & 0xFF);

        System.arraycopy(rsa_encrypted_datakey, 0, data, 2, rsa_encrypted_datakey.length);
        System.arraycopy(dukpt_key_with_mac_dek_dek_ksn, 0, data, 2 + rsa_encrypted_datakey.length, dukpt_key_with_mac_dek_dek_ksn.length);

        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 18183), data);
        return execCommand(command).getResultCode();
    }

    public int LoadFixedKeyWithRSAkey_POS(byte[] rsa_encrypted_datakey) {
        if (rsa_encrypted_datakey == null) {
            return 514;
        }

        int code = checkExecCondition();
        if (code != 0)
            return code;

        //Append data key length(2B), encrypted data key
        byte[] data = new byte[2 + rsa_encrypted_datakey.length];

        // A 2-byte big-endian length precedes the key. A 128-byte key gives 0x00 0x80.
        short keylen = (short) rsa_encrypted_datakey.length;
        data[0] = (byte) ((keylen >> 8) & 0xFF);
        data[1] = (byte) (keylen & 0xFF);

        System.arraycopy(rsa_encrypted_datakey, 0, data, 2, rsa_encrypted_datakey.length);

        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 18184), data);
        return execCommand(command).getResultCode();
    }

    public KPOSResult GetKTCHardwareModelNumber_POS() {
        KPOSResult key_data = new KPOSResult();

        int code = checkExecCondition();
        if (code != 0) {
            key_data.setResultCode(code);
            return key_data;
        }

        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 17963));
        KPOSCommandResult result = execCommand(command);
        byte[] data = result.getRawResult();

        if (data == null) {
            key_data.setResultCode(1);
            return key_data;
        }

        if (data.length < 12) {
            key_data.setResultCode(1);
            return key_data;
        }

        key_data.setResultCode(data, 10);
        if (key_data.GetResultCode() == 0) {

            // The model number is read from offset 12, the first byte after the result code. No
            // further length check is made here.
            key_data.setKTCHWModelNumber(data, 12);
        }

        return key_data;
    }

    public int SetSSGEncryptSeedPAN_POS(byte[] encryptSeedPAN) {
        // The seed must be exactly 16 bytes. It is copied into a new array, so the command does
        // not hold the caller's array.
        if (encryptSeedPAN == null || ((encryptSeedPAN != null) && (encryptSeedPAN.length != 16))) {
            return 514;
        }

        int code = checkExecCondition();
        if (code != 0) {
            return code;
        }

        byte[] data = new byte[encryptSeedPAN.length];
        System.arraycopy(encryptSeedPAN, 0, data, 0, encryptSeedPAN.length);
        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 17964), data);
        return execCommand(command).getResultCode();
    }

    public int ReadICCash_POS(short timeout, boolean bAllAmount) {
        int code = checkExecCondition();
        if (code != 0)
            return code;

        byte[] timeout_byte = new byte[3];
        timeout_byte[0] = (byte) ((timeout >> 8) & 0xFF);
        timeout_byte[1] = (byte) (timeout & 0xFF);
        // The flag is inverted on the wire: bAllAmount true sends 0x00 and false sends 0x01.
        timeout_byte[2] = (byte) (bAllAmount?0x00:0x01);

        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 20497), timeout_byte);
        return execCommand(command).getResultCode();
    }

    public int SelectICCashAccount_POS(short account_index) {
        int code = checkExecCondition();
        if (code != 0)
            return code;

        byte[] data = new byte[1];
        data[0] = (byte) (account_index&0xFF);

        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 20498), data);
        return execCommand(command).getResultCode();
    }

    public int LoadKICCPINEncryptionKey_POS(byte[] encrypted_datakey, short keylen) {
        if (encrypted_datakey == null) {
            return 514;
        }

        int code = checkExecCondition();
        if (code != 0)
            return code;

        // keylen comes from the caller, not from the array. It must not exceed
        // encrypted_datakey.length or arraycopy throws, and a negative value throws when the array
        // is created.
        byte[] data = new byte[1 + keylen];
        // Only the low 8 bits of keylen go into this single length byte.
        data[0] = (byte) ((keylen) & 0xFF);
        System.arraycopy(encrypted_datakey, 0, data, 1, keylen);

        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 16897), data);
        return execCommand(command).getResultCode();
    }

    public KPOSResult GetKICCSessionKeyForIPEKPublicKey_POS() {
        KPOSResult key_data = new KPOSResult();

        int code = checkExecCondition();
        if (code != 0) {
            key_data.setResultCode(code);
            return key_data;
        }

        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 16898));
        KPOSCommandResult result = execCommand(command);
        byte[] data = result.getRawResult();

        if (data == null) {
            key_data.setResultCode(1);
            return key_data;
        }

        if (data.length < 12) {
            key_data.setResultCode(1);
            return key_data;
        }

        key_data.setResultCode(data, 10);
        if (key_data.GetResultCode() == 0) {
            if (data.length < 14) {
                key_data.setResultCode(1);
                return key_data;
            }
            byte[] keylen_bytes = new byte[2];
            keylen_bytes[0] = data[12];
            keylen_bytes[1] = data[13];
            int len = KDCConverter.ToInt(keylen_bytes);

            // A length of 0 passes this check and returns success with no key bytes set.
            if (len > data.length - 14) {
                key_data.setResultCode(1);
                return key_data;
            }

            if (len > 0) {
                byte[] key = new byte[len];
                System.arraycopy(data, 14, key, 0, len);
                key_data.setKICCSessionKeyBytes(key, len);
            }
        }

        return key_data;
    }

    public int LoadKICCIPEKPublicKey_POS(byte[] encrypted_datakey, short keylen) {
        if (encrypted_datakey == null) {
            return 514;
        }

        int code = checkExecCondition();
        if (code != 0)
            return code;

        // Same contract as the PIN key load, but the length prefix is 2 bytes big-endian. keylen
        // must fit within encrypted_datakey.
        byte[] data = new byte[2 + keylen];
        data[0] = (byte) ((keylen >> 8) & 0xFF);
        data[1] = (byte) (keylen & 0xFF);
        System.arraycopy(encrypted_datakey, 0, data, 2, keylen);

        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 16899), data);
        return execCommand(command).getResultCode();
    }

    public KPOSResult GetKICCSessionKeyForIPEK_POS() {
        KPOSResult key_data = new KPOSResult();

        int code = checkExecCondition();
        if (code != 0) {
            key_data.setResultCode(code);
            return key_data;
        }

        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 16900));
        KPOSCommandResult result = execCommand(command);
        byte[] data = result.getRawResult();

        if (data == null) {
            key_data.setResultCode(1);
            return key_data;
        }

        if (data.length < 12) {
            key_data.setResultCode(1);
            return key_data;
        }

        key_data.setResultCode(data, 10);
        if (key_data.GetResultCode() == 0) {
            if (data.length < 14) {
                key_data.setResultCode(1);
                return key_data;
            }
            byte[] keylen_bytes = new byte[2];
            keylen_bytes[0] = data[12];
            keylen_bytes[1] = data[13];
            int len = KDCConverter.ToInt(keylen_bytes);

            // Same layout as the session key for the IPEK public key: a 2-byte length at 12..13,
            // then the key.
            if (len > data.length - 14) {
                key_data.setResultCode(1);
                return key_data;
            }

            if (len > 0) {
                byte[] key = new byte[len];
                System.arraycopy(data, 14, key, 0, len);
                key_data.setKICCSessionKeyBytes(key, len);

            }
        }

        return key_data;
    }

    public int LoadKICCIPEK_POS(byte[] encrypted_datakey, short keylen) {
        if (encrypted_datakey == null) {
            return 514;
        }

        int code = checkExecCondition();
        if (code != 0)
            return code;

        // The length is 2 bytes big-endian and keylen must not exceed encrypted_datakey.length.
        byte[] data = new byte[2 + keylen];
        data[0] = (byte) ((keylen >> 8) & 0xFF);
        data[1] = (byte) (keylen & 0xFF);
        System.arraycopy(encrypted_datakey, 0, data, 2, keylen);

        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 16901), data);
        return execCommand(command).getResultCode();
    }


    public int CheckKTCDeviceIntegrity_POS() {
        int code = checkExecCondition();
        if (code != 0)
            return code;

        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 17667));
        return execCommand(command).getResultCode();
    }

    public int VerifyKTCPOSTerminal_POS(String posVerifyData) {
        if (posVerifyData == null) {
            return 514;
        }

        int code = checkExecCondition();
        if (code != 0)
            return code;

        // The field is always 16 bytes. Shorter text is padded with zeros and longer text is cut
        // at 16 bytes.
        byte[] data = new byte[16];
        Arrays.fill(data, (byte)0);
        // getBytes() uses the platform default charset, so the byte count of non-ASCII text
        // depends on that charset.
        byte[] posBytes = posVerifyData.getBytes();

        if (posBytes.length > 16) {
            System.arraycopy(posBytes, 0, data, 0, 16);
        }
        else {
            System.arraycopy(posBytes, 0, data, 0, posBytes.length);
        }

        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 17668), data);
        return execCommand(command).getResultCode();
    }

    public KPOSResult GetKICCKCVs_POS() {
        KPOSResult kcvs = new KPOSResult();

        int code = checkExecCondition();
        if (code != 0) {
            kcvs.setResultCode(code);
            return kcvs;
        }

        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 17968));
        KPOSCommandResult result = execCommand(command);
        byte[] data = result.getRawResult();

        if (data == null) {
            kcvs.setResultCode(1);
            return kcvs;
        }

        if (data.length < 12) {
            kcvs.setResultCode(1);
            return kcvs;
        }

        kcvs.setResultCode(data, 10);
        if (kcvs.GetResultCode() == 0) {
            if (data.length < 13) {
                kcvs.setResultCode(1);
                return kcvs;
            }
            // The count is one unsigned byte at offset 12, so at most 255 entries.
            short key_check_value_cnt = (short) (data[12] & 0xFF);
            // Each entry is 8 bytes: a type byte, a 4-byte check value and 3 KSN bytes. With a
            // count of 3 the response needs 13 + 24 = 37 bytes.
            if (data.length < 13 + key_check_value_cnt * 8) {
                kcvs.setResultCode(1);
                return kcvs;
            }
            // A count of 0 still returns success, but no list is set.
            if(key_check_value_cnt > 0) {
                KPOSKeyCheckValue[] key_check_values = new KPOSKeyCheckValue[key_check_value_cnt];
                int offset = 1 + 12; //Check Value count, command header
                for (int i = 0; i < key_check_value_cnt; i++) {
                    short keytype = (short) (data[offset] & 0xFF);
                    ++offset;

                    byte[] checkvalue = new byte[4];
                    System.arraycopy(data, offset, checkvalue, 0, 4);

                    offset += 4;
                    byte[] ksn = new byte[3];
                    System.arraycopy(data, offset, ksn, 0, 3);
                    offset += 3;

                    key_check_values[i] = new KPOSKeyCheckValue(keytype, checkvalue, ksn);
                }
                kcvs.setKeyCheckValueList(key_check_values);
            }
        }

        return kcvs;
    }

    public KPOSResult GetSupportedLocales_POS() {
        KPOSResult langs = new KPOSResult();

        int code = checkExecCondition();
        if (code != 0){
            langs.setResultCode(code);
            return langs;
        }

        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 20993));
        KPOSCommandResult result = execCommand(command);
        byte[] data = result.getRawResult();

        if (data == null) {
            langs.setResultCode(1);
            return langs;
        }

        if (data.length < 12) {
            langs.setResultCode(1);
            return langs;
        }

        langs.setResultCode(data, 10);
        if (langs.GetResultCode() == 0) {
            // The locale byte is optional, so a response of exactly 12 bytes returns success with
            // no locales set.
            if(data.length >= 12+1) {
                langs.setSupportedLocales(data[12]);
            }
        }

        return langs;
    }

    private int setMessageParam(String msg, int area, byte[] param, int offset, KPOSConstants.KPOSLocale localeMode) {
        byte[] data = null;
        if(msg != null) {
            if (localeMode == null) {
                data = msg.getBytes();
            } else {
                try {
                    // If the encoding is unsupported, data stays null and the field is sent empty
                    // instead of failing the command.
                    data = msg.getBytes(localeMode.getEncoding());
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        // each message field is a length byte followed by 13 bytes of text
        int data_length = data != null ? Math.min(13, data.length) : 0;
        int param_index = offset;
        param[param_index] = (byte)(data_length);
        if(data != null) System.arraycopy(data, 0, param, param_index+1, data_length);

        // Each field takes 14 bytes whatever the text length. Starting at 3, the fields begin at
        // 3, 17, 31 and 45.
        return param_index + 13 + 1;
    }

    public int SetDisplayMessage_POS(String topMessage, String middleMessage, String bottomMessage, String description, KPOSConstants.KPOSLocale locale, short displayTime) {
        int code = checkExecCondition();
        if (code != 0)
            return code;

        // A null locale falls back to ENGLISH, which sets both the locale byte and the text
        // encoding.
        if(locale == null)
            locale = KPOSConstants.KPOSLocale.ENGLISH;

        // The buffer is 3 header bytes plus four 14-byte fields, 59 bytes in all.
        byte[] data = new byte[3 + (13 + 1) * 4];
        data[0] = (byte) ((displayTime >> 8) & 0xFF);
        data[1] = (byte) ((displayTime) & 0xFF);
        data[2] = (byte) (locale.getId() & 0xFF);
        int offset = setMessageParam(topMessage, 0, data, 3, locale);
        offset = setMessageParam(middleMessage, 0, data, offset, locale);
        offset = setMessageParam(bottomMessage, 0, data, offset, locale);
        setMessageParam(description, 0, data, offset, locale);

        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 20994), data);
        return execCommand(command).getResultCode();
    }

    public int SetDisplayMessageAndReadKeypad_POS(short checkKeypadTime, short y_pos, short x_pos, short minKeyCount, KPOSConstants.KPOSLocale locale, short encryptMode, boolean beep, short checkEnterLast, KPOSConstants.KPOSAlign align, short maxKeyCount, short displayTime) {
        int code = checkExecCondition();
        if (code != 0)
            return code;

        if(locale == null)
            locale = KPOSConstants.KPOSLocale.ENGLISH;
        // Argument checks run only after checkExecCondition succeeds. encryptMode must be 0 or 1,
        // checkEnterLast 1 to 4, and maxKeyCount 1 to 13. Anything else returns 514.
        if (encryptMode != 0 && encryptMode != 1) {
            return 514;
        }
        if (1 > checkEnterLast || checkEnterLast > 4)
            return 514;
        
        if ((maxKeyCount < 1) || (maxKeyCount > 13))  
        	return 514;

        // Layout: displayTime, locale id, checkKeypadTime, y_pos, x_pos, minKeyCount, then one
        // byte each for encryptMode, beep and checkEnterLast, then align and maxKeyCount. Each
        // 2-byte field is big-endian.
        byte[] data = new byte[16];
        data[0] = (byte) ((displayTime >> 8) & 0xFF);
        data[1] = (byte) ((displayTime) & 0xFF);

        data[2] = (byte) (locale.getId() & 0xFF);

        data[3] = (byte) ((checkKeypadTime >> 8) & 0xFF);
        data[4] = (byte) ((checkKeypadTime) & 0xFF);

        data[5] = (byte) ((y_pos >> 8) & 0xFF);
        data[6] = (byte) ((y_pos) & 0xFF);

        data[7] = (byte) ((x_pos >> 8) & 0xFF);
        data[8] = (byte) ((x_pos) & 0xFF);

        data[9] = (byte) ((minKeyCount >> 8) & 0xFF);
        data[10] = (byte) ((minKeyCount) & 0xFF);

        data[11] = (byte) ((encryptMode) & 0xFF);
        data[12] = (byte) (beep ? 0x01 : 0x00);
        data[13] = (byte) (checkEnterLast & 0xFF);

        // align is not defaulted like locale, so a null align throws here.
        data[14] = align.value();
        data[15] = (byte) ((maxKeyCount) & 0xFF);

        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 20995), data);
        return execCommand(command).getResultCode();
    }


}
