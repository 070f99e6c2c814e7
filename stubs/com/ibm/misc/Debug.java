/*
 * Stand-in for the runtime's trace facility, which is not part of this library. It only prints
 * one line to System.err for each call, for the names listed in the system property
 * java.security.debug (or "all").
 */
package com.ibm.misc;

import java.util.Arrays;
import java.util.List;

public final class Debug
{
    private final String name;

    private Debug(final String name) {
        this.name = name;
    }

    /**
     * Null unless java.security.debug lists name or "all".
     */
    public static Debug getInstance(final String name) {
        final String option = System.getProperty("java.security.debug", "");
        final List<String> names = Arrays.asList(option.toLowerCase().split("[,:\\s]+"));
        return (names.contains(name.toLowerCase()) || names.contains("all")) ? new Debug(name) : null;
    }

    public void entry(final long type, final String className, final String method, final Object... args) {
        this.print(className, method, "entry " + Arrays.deepToString(args));
    }

    public void exit(final long type, final String className, final String method) {
        this.print(className, method, "exit");
    }

    public void exit(final long type, final String className, final String method, final Object result) {
        this.print(className, method, "exit " + Arrays.deepToString(new Object[] {result}));
    }

    public void text(final long type, final String className, final String method, final String text) {
        this.print(className, method, text);
    }

    public void exception(final long type, final String className, final String method, final Throwable thrown) {
        this.print(className, method, "exception " + thrown);
    }

    private void print(final String className, final String method, final String what) {
        System.err.println("[" + this.name + "] " + className + "." + method + ": " + what);
    }
}
