// Stand-in for nl.bravobit:android-ffmpeg's FFmpeg: runs Debian's ffmpeg program with the given arguments on a
// plain thread; every output line goes to onProgress, the whole output to onSuccess or onFailure, then onFinish.
package nl.bravobit.ffmpeg;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {
    private static final File PROGRAM = new File("/usr/bin/ffmpeg");
    private static final FFmpeg instance = new FFmpeg();

    public static FFmpeg getInstance(Context context) {
        return instance;
    }

    /**
     * This checks only this fixed path, not the CPU or the library's own bundled binary.
     */
    public boolean isSupported() {
        return PROGRAM.canExecute();
    }

    public void execute(String[] cmd, final ExecuteBinaryResponseHandler handler) {
        final List<String> command = new ArrayList<>();
        command.add(PROGRAM.getPath());
        command.addAll(Arrays.asList(cmd));
        handler.onStart();
        // Every callback after onStart runs on this thread, where the library's AsyncTask posts
        // them to the main thread.
        new Thread() {
            @Override
            public void run() {
                StringBuilder output = new StringBuilder();
                boolean ok = false;
                try {
                    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
                    process.getOutputStream().close();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    for (String line; (line = reader.readLine()) != null; ) {
                        output.append(line).append('\n');
                        handler.onProgress(line);
                    }
                    ok = process.waitFor() == 0;
                } catch (IOException | InterruptedException e) {
                    output.append(e);
                }
                if (ok)
                    handler.onSuccess(output.toString());
                else
                    handler.onFailure(output.toString());
                handler.onFinish();
            }
        }.start();
    }
}
