/*
 * Uncaught-exception handler that writes the stack trace to a .stacktrace file under
 * AppConfig.filesPath, logs it, and then passes the exception to the handler it wraps. The file
 * holds three info lines from AppConfig followed by the trace.
 */
package app.support;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Random;

public class CrashReporter implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler defaultHandler;

    public CrashReporter(Thread.UncaughtExceptionHandler defaultHandler) {
        this.defaultHandler = defaultHandler;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);

        try {
            Random generator = new Random();
            // nextInt(99999) gives 0 to 99998, so a draw of 4217 names the file
            // fileNamePrefix-4217.stacktrace. Two crashes drawing the same number write to the
            // same file.
            int random = generator.nextInt(99999);
            String filename = AppConfig.fileNamePrefix + "-" + Integer.toString(random);

            try (BufferedWriter crashWriter = new BufferedWriter(new FileWriter(AppConfig.filesPath + "/" + filename + ".stacktrace"))) {
                crashWriter.write(AppConfig.firstInfoLine + "\n");
                crashWriter.write(AppConfig.secondInfoLine + "\n");
                crashWriter.write(AppConfig.thirdInfoLine + "\n");
                crashWriter.write(result.toString());
                crashWriter.flush();
            }
        } catch(Exception newException) {
            newException.printStackTrace();
        }

        Log.d("UNHANDLED_EXCEPTION", result.toString());
        // The exception is handed on only after the report has been written and logged.
        defaultHandler.uncaughtException(t, e);
    }
}
