/*
 * Holds the inputs for licence verification: the embedded public key's X and Y coordinates
 * (standard base64), this build's product code, and the salt used when hashing device identifiers.
 */
package ru.jaltario.pro;

/** Константы проверки лицензии. */
final class LicenseConstants {
    private LicenseConstants() {}
    static final String PX = "LfSnvoP0KZnslneTHvnYTo5BB8Of1mYt8Jco43I01Dw=";
    static final String PY = "No9iuKQwU7nVB9CMZm24CI2cM/x0D8QVapEZlKIH7SU=";
    static final String PRODUCT = "LITE";
    static final String SALT = "JaltaRioLite|v1";
    // Заполнители вместо ключевых байтов.
    static final byte[] firstBlock = new byte[32];
    static final byte[] secondBlock = new byte[29];
}
