package com.rockwell.base.security.shared;

/**
 * Names the place a log line comes from: the class and the method that called make.
 */
public class StackTrace
{
    private final String place;

    private StackTrace(String place)
    {
        this.place = place;
    }

    /**
     * @param source  the calling object, or its Class when called from static code.
     */
    public static StackTrace make(Object source)
    {
        // A Class argument names that class rather than java.lang.Class. A null source throws
        // NullPointerException.
        String className = (source instanceof Class) ? ((Class) source).getName() : source.getClass().getName();

        // [0] is make itself, [1] its caller
        StackTraceElement[] frames = new Throwable().getStackTrace();
        // Some JVMs may drop frames. With no caller frame, "?" stands in for the method.
        String method = (frames.length > 1) ? frames[1].getMethodName() : "?";

        return new StackTrace(className + "." + method);
    }

    public String toString()
    {
        return place;
    }
}
