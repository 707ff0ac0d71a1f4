package com.rockwell.base.security.shared;

import com.allevia.common.util.crypto.TextEncrypter;

public class EncryptionUtils
{
    /**
     * The password to check; null becomes "".
     */
    public static String validatePassword(String password)
    {
        return (password == null) ? "" : password;
    }

    /**
     * The form in which APP_USER stores the password.
     */
    public static String getEncryptedPassword(String password, boolean fromPasswordEncryptor)
    {
        // The tests store users through this method, so login compares against this form.
        return new TextEncrypter().encrypt(password);
    }
}
