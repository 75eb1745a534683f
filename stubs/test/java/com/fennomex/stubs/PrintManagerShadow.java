// Stands in for Android's print service (PrintManager), which Robolectric lacks: print() keeps the job, and a test then
// runs its adapter the way the print spooler does.
package com.fennomex.stubs;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.text.TextUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrintManager.class)
public class PrintManagerShadow {
    public static String jobName;
    public static PrintDocumentAdapter adapter;
    public static PrintAttributes attributes;

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes printAttributes) {
        if (TextUtils.isEmpty(printJobName))
            throw new IllegalArgumentException("printJobName cannot be empty");
        jobName = printJobName;
        adapter = documentAdapter;
        attributes = printAttributes;
        return null;
    }
}
