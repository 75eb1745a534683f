// Stand-in for nl.bravobit:android-ffmpeg's ExecuteBinaryResponseHandler: the callbacks of FFmpeg.execute.
package nl.bravobit.ffmpeg;

public class ExecuteBinaryResponseHandler {
    public void onStart() { }

    public void onProgress(String message) { }

    public void onSuccess(String message) { }

    public void onFailure(String message) { }

    public void onFinish() { }
}
