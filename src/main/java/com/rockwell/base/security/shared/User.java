/*
 * Holds one APP_USER row, as returned by DatabaseInteractions.getUser in the tests, with a getter
 * and setter per column and no checks or logic of its own.
 */
package com.rockwell.base.security.shared;

import java.util.Calendar;

/**
 * An application user as read from APP_USER.
 */
public class User
{
    /**
     * Account state as text; the tests see Normal, Disabled and the ChangePassword status, and a
     * Disabled user is refused even with the right password.
     */
    private String status;
    private String password;
    /**
     * A date in the past makes login fail.
     */
    private Calendar userExpiration;
    /**
     * Null when the column is unset; once passed, a successful login sets the status to
     * ChangePassword and moves this a few minutes ahead.
     */
    private Calendar passwordExpiration;
    /**
     * Raised by each failed login and reset to zero by a good one; reaching the SITE_CONFIG limit
     * disables the account.
     */
    private int failedLoginAttemptCount;
    private long key;
    private String name;
    private String firstName;
    private String lastName;

    public String getStatus()
    {
        return status;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public Calendar getUserExpiration()
    {
        return userExpiration;
    }

    public void setUserExpiration(Calendar userExpiration)
    {
        this.userExpiration = userExpiration;
    }

    public Calendar getPasswordExpiration()
    {
        return passwordExpiration;
    }

    public void setPasswordExpiration(Calendar passwordExpiration)
    {
        this.passwordExpiration = passwordExpiration;
    }

    public int getFailedLoginAttemptCount()
    {
        return failedLoginAttemptCount;
    }

    public void setFailedLoginAttemptCount(int failedLoginAttemptCount)
    {
        this.failedLoginAttemptCount = failedLoginAttemptCount;
    }

    public long getKey()
    {
        return key;
    }

    public void setKey(long key)
    {
        this.key = key;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getFirstName()
    {
        return firstName;
    }

    public void setFirstName(String firstName)
    {
        this.firstName = firstName;
    }

    public String getLastName()
    {
        return lastName;
    }

    public void setLastName(String lastName)
    {
        this.lastName = lastName;
    }
}
