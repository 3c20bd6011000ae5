/*
 * Produces tamper-evident JPEGs and encrypted image envelopes. signRequest compresses a Bitmap to
 * JPEG and writes an EXIF Software tag "IVL-<sdkVer>;" plus Base64 of a 32-byte hash followed by
 * the AES-CBC-encrypted camera parameters. It then overwrites that hash with a SHA-256 over the
 * JPEG bytes outside the tag plus the parameter string, patching the tag in place. packEnvelope
 * frames image bytes between a tag and its reverse, encrypts them under a key derived from both
 * input strings, and prefixes a small header. Both methods return null on any failure.
 */
package com.dravelin.ivs.alg;

import android.graphics.Bitmap;
import android.util.Base64;

import androidx.exifinterface.media.ExifInterface;

import com.dravelin.live.vl.sdk.THIDLiveDetectLibrary;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageSigner {
    /**
     * Gives signRequest a 32-byte leading block; if the digest cannot be created, a 32-byte array
     * is still returned so the length is unchanged.
     */
    private static byte[] timestampHash() {
        byte[] hash = null;
        try {
            MessageDigest encoder = MessageDigest.getInstance("SHA-256");
            encoder.update(currentTimeString().getBytes(StandardCharsets.UTF_8));
            hash = encoder.digest();
        } catch (Exception e) {
            e.printStackTrace();
            hash = new byte[32];
        }
        return hash;
    }

    /**
     * Adds or overwrites the "time" key on the caller's own JSONObject, so the object passed to
     * signRequest is modified.
     */
    private static String addTimeAndSerialize(JSONObject json) throws JSONException {
        json.put("time", currentTimeString());
        return json.toString();
    }

    private static String currentTimeString() {
        // Formats in GMT+08 regardless of the device time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+08"));
        return sdf.format(new Date());
    }

    private static byte[] embedSoftwareTag(Bitmap bitmap, String tag) throws Exception {
        ByteArrayOutputStream jpgOutput = new ByteArrayOutputStream();
        // Quality 80. The EXIF tag is added afterwards through ExifInterface, which edits a file
        // by path, hence the temporary file.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, jpgOutput);
        byte[] buf = jpgOutput.toByteArray();
        jpgOutput.close();

        File temp = File.createTempFile("temp", null);
        // If a later step throws, the explicit delete below is skipped and only deleteOnExit
        // removes the file.
        temp.deleteOnExit();
        try (BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(temp))) {
            output.write(buf);
        }

        ExifInterface exif = new ExifInterface(temp.getPath());
        exif.setAttribute(ExifInterface.TAG_SOFTWARE, tag);
        exif.saveAttributes();
        // saveAttributes rewrote the file, so its new length is read from disk before reading it
        // back.
        byte[] result = new byte[(int) temp.length()];
        try (DataInputStream input = new DataInputStream(new FileInputStream(temp))) {
            input.readFully(result);
        }
        temp.delete();
        return result;
    }

    public static final int Format_NV21 = 0;

    public static final int Format_RGB888 = 1;

    public static final int Format_YUV422 = 2;

    /**
     * 图片加密：把加密后的相机参数和校验值写入 JPEG 的 EXIF Software 标签
     *
     * @param colorImage   图片
     * @param cameraParams 相机参数，需包含 sdkVer
     * @return 加密后的 JPEG 数据，失败时返回 null
     */
    public static byte[] signRequest(Bitmap colorImage, JSONObject cameraParams) {
        try {
            // A missing sdkVer makes getString throw, and the method returns null.
            String sdkVer = cameraParams.getString("sdkVer");
            String envelopeBeginTag = "IVL-" + sdkVer + ";";
            // The parameters are serialized once, after the time key is added; this exact string
            // is both encrypted and folded into the final digest.
            String cameraParamsString = addTimeAndSerialize(cameraParams);
            THIDLiveDetectLibrary library = THIDLiveDetectLibrary.INSTANCE;
            // data type : AES IV.
            int dataType = 1;
            // The native call fills the 64-byte buffer, and its return value is used as the number
            // of Base64 bytes to read and decode into the IV.
            Pointer ivBuffer = new Memory(64);
            byte[] aesIv = Base64.decode(ivBuffer.getByteArray(0, library.dequeueKeyType(ivBuffer, dataType)), Base64.NO_WRAP);
            // data type : AES Key.
            dataType = 2;
            Pointer keyBuffer = new Memory(64);
            byte[] aesKey = Base64.decode(keyBuffer.getByteArray(0, library.dequeueKeyType(keyBuffer, dataType)), Base64.NO_WRAP);

            // AES-CBC needs a 16-byte IV and a 16-, 24- or 32-byte key; other lengths make init
            // throw and the method return null.
            byte[] encryptedParams = aesEncrypt(cameraParamsString.getBytes(StandardCharsets.UTF_8), aesKey, aesIv);
            byte[] timeHash = timestampHash();
            // Signature layout: 32-byte hash followed by the ciphertext. The first 32 bytes are
            // later overwritten with check, another SHA-256, so the Base64 text and the tag keep
            // their length.
            byte[] signature = new byte[timeHash.length + encryptedParams.length];
            System.arraycopy(timeHash, 0, signature, 0, timeHash.length);
            System.arraycopy(encryptedParams, 0, signature, timeHash.length, encryptedParams.length);
            String base64String = Base64.encodeToString(signature, Base64.NO_WRAP);
            String softwareTag = envelopeBeginTag + base64String;
            byte[] result = embedSoftwareTag(colorImage, softwareTag);
            byte[] softwareTagBytes = softwareTag.getBytes(StandardCharsets.UTF_8);

            // Finds the tag text inside the JPEG bytes. If it is absent, start is -1, the digest
            // update throws and null is returned.
            int start = indexOf(result, softwareTagBytes);
            // The digest covers every JPEG byte except the tag itself, then the parameter string,
            // so the result can be written into the tag without changing what it covers.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(result, 0, start);
            // Length of the bytes after the tag: a 10000-byte JPEG with the tag at offset 500 and
            // 200 tag bytes gives 10000 - 500 - 200 = 9300.
            digest.update(result, start + softwareTagBytes.length, result.length - start - softwareTagBytes.length);
            digest.update(cameraParamsString.getBytes(StandardCharsets.UTF_8));

            byte[] check = digest.digest();
            // 替换CameraParamsMac字节。
            System.arraycopy(check, 0, signature, 0, check.length);
            String signedBase64 = Base64.encodeToString(signature, Base64.NO_WRAP);
            softwareTag = envelopeBeginTag + signedBase64;
            // The new tag has the same byte count as the old one, so it overwrites the old tag in
            // place and the JPEG length and structure stay the same.
            System.arraycopy(softwareTag.getBytes(StandardCharsets.UTF_8), 0, result, start, softwareTagBytes.length);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static byte[] aesEncrypt(byte[] data, byte[] key, byte[] iv) throws Exception {
        SecretKeySpec aesKey = new SecretKeySpec(key, "AES");

        // PKCS5 padding always adds 1 to 16 bytes, so output is the next multiple of 16 above the
        // input length: 20 bytes give 32, and 32 give 48.
        Cipher encryptCipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
        encryptCipher.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(iv));
        return encryptCipher.doFinal(data);
    }

    private static int indexOf(byte[] outerArray, byte[] smallerArray) {
        // Scans byte by byte and returns the first offset where smallerArray matches, or -1.
        for (int i = 0; i < outerArray.length - smallerArray.length; i++) {
            boolean found = true;
            for (int j = 0; j < smallerArray.length; j++) {
                if (outerArray[i + j] != smallerArray[j]) {
                    found = false;
                    break;
                }
            }
            if (found) return i;
        }
        return -1;
    }

    private static byte[] sha256(byte[] data) {
        try {
            MessageDigest encoder = MessageDigest.getInstance("SHA-256");
            // Returns null on failure; packEnvelope then throws while building its key and returns
            // null.
            return encoder.digest(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String reverseString(String s) {
        return new StringBuilder(s).reverse().toString();
    }

    /**
     * 把图片数据打包成加密信封
     *
     * @param imageContent 图片数据
     * @param signKey      签名串
     * @param randomKey    用作 IV 的随机串，反转后写入信封头
     * @return 信封数据，失败时返回 null
     */
    public static byte[] packEnvelope(byte[] imageContent, String signKey, String randomKey) {
        try {
            String tag;
            // A "HISP" prefix on signKey selects the tag "HISP" and anything else selects "IVS". A
            // null signKey throws, and the method returns null.
            if (signKey.startsWith("HISP")) {
                tag = "HISP";
            } else {
                tag = "IVS";
            }

            // Package layout is tag, image, reversed tag: "IVS" + 100 image bytes + "SVI" = 106
            // bytes. tag.length() works as a byte count because both tags are ASCII.
            byte[] packageData = new byte[tag.length() + imageContent.length + tag.length()];
            System.arraycopy(tag.getBytes(StandardCharsets.UTF_8), 0, packageData, 0, tag.length());
            System.arraycopy(imageContent, 0, packageData, tag.length(), imageContent.length);
            System.arraycopy(reverseString(tag).getBytes(StandardCharsets.UTF_8), 0, packageData, tag.length() + imageContent.length, tag.length());

            // The key is SHA-256 of randomKey followed by signKey, giving 32 bytes and so AES-256.
            // randomKey's UTF-8 bytes serve as the IV, so they must be exactly 16 bytes.
            String keyBase = randomKey + signKey;
            byte[] keyBaseBytes = keyBase.getBytes(StandardCharsets.UTF_8);
            byte[] contentEncryptKey = sha256(keyBaseBytes);
            byte[] encryptedPackageData = aesEncrypt(packageData, contentEncryptKey, randomKey.getBytes(StandardCharsets.UTF_8));

            // Envelope layout is tag, version byte 0x01, 16 bytes of reversed randomKey, then
            // ciphertext. With "IVS" and a 106-byte package the ciphertext is 112 bytes and the
            // envelope 3 + 1 + 16 + 112 = 132.
            byte[] envelopeData = new byte[tag.length() + 1 + 16 + encryptedPackageData.length];
            byte[] version = new byte[1];
            version[0] = 0x01;

            byte[] reversedRandomKey = reverseString(randomKey).getBytes(StandardCharsets.UTF_8);

            System.arraycopy(tag.getBytes(StandardCharsets.UTF_8), 0, envelopeData, 0, tag.length());
            System.arraycopy(version, 0, envelopeData, tag.length(), 1);
            // Exactly 16 bytes are copied, so a reversed key shorter than 16 bytes throws and the
            // method returns null.
            System.arraycopy(reversedRandomKey, 0, envelopeData, tag.length() + 1, 16);
            System.arraycopy(encryptedPackageData, 0, envelopeData, tag.length() + 1 + 16, encryptedPackageData.length);
            return envelopeData;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
