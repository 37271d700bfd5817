/*
 * Prepares the AES key, IV and URI lists that NetworkContext uses to encrypt and decrypt requests.
 * initCrypt starts a token fetch and a URI fetch without waiting for either, and reports both to a
 * CountableStep built with STEP_COUNT. Its onResult installs a TheeCryptMiddleware only when both
 * produced usable data. On failure with a visible activity, a dialog offers a retry, which reruns
 * initCrypt with the same listener, or quitting the game; the listener hears of the failure only
 * when no activity is showing. encrypt and decrypt are static AES/CBC helpers that exchange Base64
 * text.
 */
package com.mivaria.operate.provider.security;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Base64;

import com.mivaria.operate.component.NetworkErrorDialog;
import com.mivaria.operate.main.ApiMain;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ConfirmDialog;
import com.mivaria.operate.support.data.CountableStep;
import com.mivaria.operate.support.data.ResultListenerIS;
import com.mivaria.operate.support.network.NetworkContext;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class TheeCryptProvider {

    public static final String PUBLIC_KEY = "-----BEGIN PUBLIC KEY-----\n" +
            "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCuXVCJe94M1izmt5NmPbYrrPJZ\n" +
            "h97f+2Gck/CmL6tP7iDkSGtwUUvmU+wZxN2RMx+q+JsquAU9rU6pTx1dOg/RQ9xW\n" +
            "egJ+cMEoBDB719ifBm2m5dzVHywU9Jzv/Sxw48bD7DmyiCdSdzjpo4cHHdGvl+1V\n" +
            "IqTBloUonhS9WBDnkwIDAQAB\n" +
            "-----END PUBLIC KEY-----";

    /**
     * Matches the two fetches started in initCrypt, so adding or removing a fetch means changing
     * this count.
     */
    public static final int STEP_COUNT = 2;

    /**
     * Character counts used to split a token string into a 16-character key followed by the IV.
     * TokenProvider splits its RSA-decrypted key material the same way.
     */
    public static final int KEY_LENGTH = 16;
    public static final int IV_LENGTH = 16;
    public static final String AES_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    public String aesKey;
    public String aesIv;
    public UrisProvider.UriModel uriModel;
    /**
     * Time of the last accepted retry from the network error dialog, used to throttle retries.
     */
    public long lastRetryTime;

    public void initCrypt(final ResultListenerIS listener) {
        final CountableStep countableStep = new CountableStep(STEP_COUNT) {
            @Override
            public void onResult(int resultCode, String resultMsg) {
                if (resultCode == 0) {
                    // A success code alone is not enough: the middleware is installed only when
                    // key, IV and valid URIs are all present. The listener still receives the
                    // success either way.
                    if (!TextUtils.isEmpty(aesKey) && !TextUtils.isEmpty(aesIv) && uriModel != null && uriModel.isValid()) {
                        TheeCryptMiddleware encryptMiddleware = new TheeCryptMiddleware();
                        encryptMiddleware.setKey(aesKey, aesIv).setUris(uriModel.encryptUris, uriModel.decryptUris);
                        AlLog.v("[Crypt] set crypt middleware: %s", encryptMiddleware);
                        NetworkContext.setCryptMiddleware(encryptMiddleware);
                    }
                    listener.onResult(resultCode, resultMsg);
                } else {
                    Activity activity = OperateProvider.getInstance().currentActivity();
                    if (activity != null) {
                        // When the network is reachable, the failure came from the crypto setup,
                        // so the crypt retry dialog is shown; otherwise the network error dialog
                        // is shown.
                        if (AlChecker.isNetworkValid()) {
                            showCryptErrorDialog(activity, listener);
                        } else {
                            showNetworkErrorDialog(activity, listener);
                        }
                    } else {
                        // No screen to ask for a retry on: the caller hears the failure.
                        listener.onResult(resultCode, resultMsg);
                    }
                }
            }
        };
        // Both fetches run without waiting for each other, and their results may arrive in either
        // order. Each one stores its own field before reporting its step.
        fetchToken(init -> countableStep.onStep(init));

        fetchUris(init -> countableStep.onStep(init));
    }

    public void fetchUris(final AlListener<Void> listener) {
        UrisProvider urisApi = new UrisProvider();
        urisApi.fetchUris(response -> {
            if (response.success()) {
                // Stored before reporting, so onResult can read it when the last step completes.
                uriModel = response.data();
                listener.onFinished(AlResult.OK);
            } else {
                listener.onFinished(new AlResult<>(response));
            }
        });
    }

    public final void showNetworkErrorDialog(Activity activity, ResultListenerIS listener) {
        AbsDialog.Builder builder = new AbsDialog.Builder();
        builder.positiveButton(Res.string("thee_ope_retry"), (DialogInterface dialog, int which) -> {
            if (AlChecker.isNetworkValid()) {
                long cur = System.currentTimeMillis();
                // A retry within 5000 ms of the last accepted one is refused with a toast. For
                // example, a tap 3000 ms after the previous retry is rejected, while one 6000 ms
                // after starts initCrypt and closes the dialog.
                if (cur - lastRetryTime > 5000) {
                    lastRetryTime = cur;
                    // The same listener is passed on, so the original caller still receives the
                    // eventual result.
                    initCrypt(listener);
                    dialog.dismiss();
                } else {
                    ActivityExt.toast(Res.string("thee_ope_init_retry_to_much"));
                }
            } else {
                ActivityExt.toast(Res.string("thee_network_error_normal"));
            }
        }).negativeButton(Res.string("thee_ope_quit_game"), (DialogInterface dialog, int which) -> {
            dialog.dismiss();
            ApiMain.quitGame(activity, Res.string("thee_ope_cloud_quick_trace_crypt"),
                    Res.string("thee_ope_cloud_quick_from_crypt_network_error"),
                    Res.string("thee_ope_cloud_quick_prompt_crypt"));
        });
        NetworkErrorDialog networkErrorDialog = new NetworkErrorDialog(activity, builder);
        networkErrorDialog.show();
    }

    public final void showCryptErrorDialog(Activity activity, ResultListenerIS listener) {
        // The dialog is not cancelable, so the user must choose retry or quit. Retry in this
        // dialog has no time throttle.
        ConfirmDialog confirmDialog = new ConfirmDialog(activity, new AbsDialog.Builder().cancelable(false)
                .negativeButton(Res.string("thee_ope_quit_game"), (DialogInterface dialog, int which) -> {
                    dialog.dismiss();
                    ApiMain.quitGame(activity, Res.string("thee_ope_cloud_quick_trace_crypt"),
                            Res.string("thee_ope_cloud_quick_from_crypt_retry"),
                            Res.string("thee_ope_cloud_quick_prompt_crypt"));
                })
                .positiveButton(Res.string("thee_ope_retry"), (DialogInterface dialog, int which) -> {
                    initCrypt(listener);
                    dialog.dismiss();
                }), Res.string("thee_ope_init_crypt_params_error"));
        confirmDialog.show();
    }

    public void fetchToken(final AlListener<Void> listener) {
        TokenProvider tokenApi = new TokenProvider(PUBLIC_KEY);
        tokenApi.fetchToken(init -> {
            if (init.success()) {
                String token = init.data();
                // Splits the string after KEY_LENGTH characters; for example, 32 characters give a
                // 16-character key and a 16-character IV. substring needs at least KEY_LENGTH
                // characters to succeed.
                aesKey = token.substring(0, KEY_LENGTH);
                aesIv = token.substring(KEY_LENGTH);
                AlLog.v("[Crypt] aes key and iv ready");
                listener.onFinished(AlResult.OK);
            } else {
                listener.onFinished(new AlResult<>(init));
            }
        });
    }

    public static byte[] encrypt(byte[] content, String key, String iv) {
        try {
            // Key and IV bytes come from getBytes in the default charset. AES accepts only 16, 24
            // or 32 byte keys and CBC needs a 16-byte IV, so 16 single-byte characters each give
            // AES-128.
            SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(), "AES");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv.getBytes());
            Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
            // The ciphertext is returned as Base64 without line breaks, which is the form decrypt
            // expects. Any failure returns null.
            return Base64.encode(cipher.doFinal(content), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static byte[] decrypt(byte[] content, String key, String iv) {
        // Input must be NO_WRAP Base64 text. Decoding happens outside the try, so text that is not
        // Base64 throws IllegalArgumentException to the caller.
        byte[] crypted = Base64.decode(content, Base64.NO_WRAP);
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(), "AES");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv.getBytes());
            Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
            // Returns the plain bytes; a wrong key, a wrong IV or bad padding gives null instead.
            return cipher.doFinal(crypted);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The String overloads convert with the platform default charset before delegating.
     */
    public static byte[] encrypt(String content, String key, String iv) {
        return encrypt(content.getBytes(), key, iv);
    }

    public static byte[] decrypt(String content, String key, String iv) {
        return decrypt(content.getBytes(), key, iv);
    }
}
