/*
 * Obtains a token from the token endpoint and turns it into the string that TheeCryptProvider
 * splits into an AES key and IV. decryptRawToken unpacks the response field: it cuts out an
 * RSA-encrypted key segment, restores it to standard Base64 and decrypts it with the bundled
 * public key. It then AES-decrypts the rest with the key and IV recovered from that segment. The
 * resulting raw token becomes the X-T request header, and computeSign hashes selected parts of its
 * decoded form into the string passed to the listener.
 */
package com.mivaria.operate.provider.security;

import android.text.TextUtils;
import android.util.Base64;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;
import com.mivaria.operate.support.security.Sign;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.json.JSONObject;

public class TokenProvider {

    public static final String TOKEN_API_PATH = "stk/pc/v1.0/conf-tok";
    /**
     * Parallel with URL_SAFE_BASE64_CHARS: the character at each index there is replaced by the
     * character at the same index here.
     */
    public final char[] STD_BASE64_CHARS = new char[]{'+', '/', '='};
    public final char[] URL_SAFE_BASE64_CHARS = new char[]{'-', '_', '.'};
    public final byte[] publicKeyBytes;
    public static final String RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    public TokenProvider(String key) {
        // Strips the PEM header, footer and newlines, leaving the Base64 DER body that rsaDecrypt
        // and rsaEncrypt load as an X509EncodedKeySpec.
        publicKeyBytes = Base64.decode(key.replace("-----BEGIN PUBLIC KEY-----\n", "")
                .replaceAll("\n", "").replace("-----END PUBLIC KEY-----", ""), Base64.NO_WRAP);
    }

    public void fetchToken(final AlListener<String> listener) {
        final String url = ApiProvider.API_HOST + "/" + TOKEN_API_PATH;
        Request.post().api(url).execute(TokenModel.class, response -> {
            if (response.success()) {
                String token = ((TokenModel) response.data()).token;
                String rawToken = decryptRawToken(token);
                String sign = computeSign(rawToken);
                // An empty sign also covers a token that failed to decrypt, because
                // decryptRawToken then returns "" and computeSign returns null for it. That case
                // is reported with code 3.
                if (TextUtils.isEmpty(sign)) {
                    listener.onFinished(new AlResult<>(3, false, Res.string("thee_ope_init_crypt_params_error")));
                } else {
                    // The header is set only on this success path, before the listener is told.
                    AlContext.options().header("X-T", rawToken);
                    AlLog.v("[Crypt] token header set");
                    listener.onFinished(new AlResult<>(AlResult.OK, sign));
                }
            } else {
                listener.onFinished(new AlResult<>(response));
            }
        });
    }

    public static class TokenModel implements ResponseModel {

        public String token;

        @Override
        public boolean isSuccess(int httpCode, JSONObject response) {
            // Success requires HTTP 200 and also the JSONLint checks on the "code" and "result"
            // fields of the body.
            return httpCode == 200 && new JSONLint().same(0, "code").exist("result").on(response);
        }

        @Override
        public void parse(JSONObject wrapper) {
            token = wrapper.optString("d");
        }
    }

    public String toStandardBase64(String content) {
        // Strings shorter than four characters are returned as they are, with neither the
        // character mapping nor the swaps.
        if (content.length() < 4) return content;
        for (int index = 0, len = URL_SAFE_BASE64_CHARS.length; index < len; index++) {
            content = content.replace(URL_SAFE_BASE64_CHARS[index], STD_BASE64_CHARS[index]);
        }
        return unscramble(content);
    }

    /**
     * Swaps index 0 with len-3, then index 2 with len-1. For example, "ABCDEFG" becomes "EBCDAFG"
     * and then "EBGDAFC".
     */
    public final String unscramble(String content) {
        int len = content.length();
        // 交换第一个与倒数第三个字符
        char first = content.charAt(0), thirdLast = content.charAt(len - 3);
        String swapped = content.substring(0, 0) + thirdLast + content.substring(1, len - 3) + first
                + content.substring(len - 2);
        // 再交换第三个与最后一个字符
        char third = swapped.charAt(2), last = swapped.charAt(len - 1);
        return swapped.substring(0, 2) + last + swapped.substring(3, len - 1) + third
                + swapped.substring(len);
    }

    public String decryptRawToken(String token) {
        try {
            // For example, a 300-character token ending in "172" gives 177. The key segment is
            // characters 5 to 176, and the content is the first five characters plus characters
            // 177 to 296.
            int encryptedLen = Integer.parseInt(token.substring(token.length() - 3)) + 5;//末尾三位为密钥段长度，+5 得到密钥段结束位置
            String encryptedKey = toStandardBase64(token.substring(5, encryptedLen));//RSA 加密的 Aes 密钥，转为标准 base64
            String encryptedToken = token.substring(0, token.length() - 3);//去掉末尾三位长度数字
            String encryptedContent = token.substring(0, 5) + encryptedToken.substring(encryptedLen);//去掉密钥段后的 Aes 密文
            String keyIv = rsaDecrypt(encryptedKey);
            // keyIv must hold at least KEY_LENGTH characters; it uses the same key-then-IV split
            // as TheeCryptProvider.fetchToken.
            String key = keyIv.substring(0, TheeCryptProvider.KEY_LENGTH), iv = keyIv.substring(TheeCryptProvider.KEY_LENGTH);
            // Any failure, including a null from decrypt, is caught here and gives "".
            return new String(TheeCryptProvider.decrypt(encryptedContent, key, iv));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public String computeSign(String rawToken) {
        // The decoded text must have at least three '|'-separated parts, otherwise the method
        // returns null.
        String[] result = new String(Base64.decode(toStandardBase64(rawToken), Base64.NO_WRAP)).split("\\|");
        if (result.length >= 3) {
            String p0 = result[0], p1 = result[1], p2 = result[2];
            // For example, the parts "abcdef", "X" and "123yz" give "defXyz" before hashing.
            String source = p0.substring(p0.length() - 3) + p1 + p2.substring(3);
            return Sign.md5(source);
        }
        return null;
    }

    public String rsaDecrypt(String content) {
        // Input is NO_WRAP Base64, decoded before the try block.
        byte[] bytes = content.getBytes(), out = Base64.decode(bytes, Base64.NO_WRAP);
        try {
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(keySpec);

            Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
            // Decrypting with the public key recovers data that was encrypted with the matching
            // private key.
            cipher.init(Cipher.DECRYPT_MODE, publicKey);
            return new String(cipher.doFinal(out));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * RSA加密
     *
     * @param content base64 编码的明文
     * @return base64 编码的密文
     */
    public String rsaEncrypt(String content) {
        // The DEFAULT flag accepts line breaks in the input. Output is Base64 without line breaks,
        // or "" on any failure.
        byte[] bytes = Base64.decode(content, Base64.DEFAULT);

        try {
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(keySpec);

            Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] encrypt = cipher.doFinal(bytes);
            return Base64.encodeToString(encrypt, Base64.NO_WRAP);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
