/*
 * A single shared instance writes each message as one line of date, calling place and text, and
 * logErr adds the throwable's stack trace below it. The logger checks no level itself, so callers
 * such as LoginUserRegistry.logMsg decide whether to write.
 */
package com.rockwell.base.security.shared;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Appends log lines to security.log in the working directory.
 */
public class FileLogger
{
    public static final int OFF = 0;

    private static final String fileName = "security.log";

    private static final FileLogger logger = new FileLogger();

    public static FileLogger getLogger()
    {
        return logger;
    }

    public void logMsg(StackTrace stackTrace, String msg)
    {
        write(stackTrace, msg, null);
    }

    public void logErr(StackTrace stackTrace, Throwable t)
    {
        write(stackTrace, "ERROR " + t, t);
    }

    /**
     * Synchronized on the one instance so lines from concurrent callers don't interleave; the file
     * is reopened in append mode and closed on every call, and a failed write is reported on
     * standard output instead of reaching the caller.
     */
    private synchronized void write(StackTrace stackTrace, String msg, Throwable t)
    {
        try (PrintWriter out = new PrintWriter(new FileWriter(fileName, true)))
        {
            out.println(new Date() + " " + stackTrace + ": " + msg);
            if (t != null)
            {
                t.printStackTrace(out);
            }
        }
        catch (IOException e)
        {
            System.out.println("FileLogger: cannot write " + fileName + ": " + e.getMessage());
        }
    }
}
