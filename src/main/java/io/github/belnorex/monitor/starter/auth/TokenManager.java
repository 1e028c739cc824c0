/*
 * Builds and checks login tokens made of the username and an expiry timestamp joined by a colon,
 * encrypted with AESUtil using the password as key.
 */
package io.github.belnorex.monitor.starter.auth;

import io.github.belnorex.monitor.starter.utils.AESUtil;

import java.util.Objects;

public class TokenManager {

    /**
     * 生成Token
     */
    public static String generateToken(String username, String password, long expireDays) {
        // Token内容：用户名 + 失效时间（时间戳）
        long expireTime = System.currentTimeMillis() + expireDays * 24 * 60 * 60 * 1000;
        // For expireDays 30, expireTime is now plus 2,592,000,000 ms; the product stays in long
        // arithmetic because expireDays is long.
        String content = username + ":" + expireTime;
        // AES加密
        return AESUtil.encrypt(content, password);
    }

    /**
     * 校验Token是否有效
     */
    public static boolean validateToken(String token, String username, String password) {
        // 解密Token
        String decrypted = AESUtil.decrypt(token, password);
        // A username containing a colon splits into more than two parts here and is always
        // rejected; a non-numeric second part makes Long.parseLong throw.
        String[] parts = decrypted.split(":");
        if (parts.length != 2) {
            return false;
        }
        // 校验用户名
        if (! Objects.equals(parts[0], username)) {
            return false;
        }
        long expireTime = Long.parseLong(parts[1]);
        return System.currentTimeMillis() < expireTime;
    }
}
