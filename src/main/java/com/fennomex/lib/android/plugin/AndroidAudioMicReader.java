/*
 * Supplies an AudioReader with live microphone audio. The constructor takes a MicrophoneAdapter at
 * the configured sample rate, or at the first entry of VConfig.sampleRates that works, and starts
 * it with a MicAudioDispatcher. The dispatcher slices incoming chunks into fixed-size byte blocks
 * and appends them to bufferBlocks under myLock. run(), on a consumer thread, drains those blocks
 * into process() until recording stops and the list is empty, then calls processingFinished on
 * each processor. Data is pushed rather than pulled, so read, readFull, skipAudioReader and close
 * do no work.
 */
package com.fennomex.lib.android.plugin;

import android.util.Log;

import com.fennomex.vengine.datatype.AudioEvent;
import com.fennomex.vengine.datatype.AudioProcessor;
import com.fennomex.vengine.datatype.VConfig;
import com.fennomex.vengine.datatype.ViolinException;
import com.fennomex.vengine.datatype.event.VEngineBaseListener;
import com.fennomex.vengine.dsp.util.AudioFloatConverter;
import com.fennomex.vengine.transform.AudioReader;
import com.fennomex.vengine.util.Trace;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Provides input from microphone.
 *
 */
class AndroidAudioMicReader extends AudioReader implements Runnable
{
	private static final String TAG = AndroidAudioMicReader.class.getName();
	/**
	 * Monitor shared by the adapter's callback and run(), guarding every bulk add to and drain of
	 * bufferBlocks.
	 */
	private final Integer myLock = 0;
	
	/**
	 * Set by stop() and passed on to processingFinished when run() ends.
	 */
	private boolean stopImmediately;
	private MicrophoneAdapter microphoneAdapter;
	/**
	 * Queue of complete blocks: the dispatcher appends to it and run() drains it.
	 */
	private ArrayList<byte[]> bufferBlocks;
	
	AndroidAudioMicReader(VEngineBaseListener appListener, VConfig vConfig) throws Exception {
        super(appListener);
		
        init(vConfig);
	}
	
    private void init(VConfig vConfig) throws Exception {
	    Log.i(TAG, "In AndroidMicrophoneCapture...");
	    
		stopImmediately = false;
		// If the configured rate fails, the fallback list is tried in order and the first adapter
		// obtained is used.
		microphoneAdapter = MicrophoneAdapter.getInstance(vConfig.getSampleRate());			
		if(microphoneAdapter == null) {
        	for(int sampleRate : VConfig.sampleRates) {
    			microphoneAdapter = MicrophoneAdapter.getInstance(sampleRate);
        		if(microphoneAdapter != null)
        			break;
        	}
		}
		
        if (microphoneAdapter == null)
            throw new Exception("Unable to initialize Microphone.");

        audioConfig = microphoneAdapter.getAudioConfig();
        microphoneAdapter.prepare();
        setStepSizeAndOverlap(vConfig.getFftBufferSize(), 0);                            

        converter = AudioFloatConverter.getConverter(audioConfig);
		// The total frame count is passed as -1 because a live stream has no known length.
		audioEvent = new AudioEvent(audioConfig, -1);
		
		bufferBlocks = new ArrayList<byte[]>();
		// Block size in bytes is the FFT buffer size in frames times the frame size. For example,
		// 2048 frames of 2 bytes gives 4096-byte blocks.
		MicAudioDispatcher micAudioDispatcher = new MicAudioDispatcher(vConfig.getFftBufferSize() * audioConfig.getFrameSize());
		// Capture starts last, because callbacks may begin at once and depend on everything set up
		// above.
		microphoneAdapter.start(micAudioDispatcher);		    			
	}
	@Override
	protected int read() throws Exception { return 0; }

    @Override
    protected void close(boolean stopImmediately) throws Exception {

    }

    @Override
    protected int readFull() throws Exception {
    	return 0;
    }

	@Override
    protected void skipAudioReader(long bytes) throws Exception {
	}
	
	private class MicAudioDispatcher implements MicrophoneAdapter.MicrophoneListener {
    	final int bufferSizeForFFT;
    	/**
    	 * Number of bytes of buffer that hold an unfinished block carried over between calls. Zero
    	 * means there is none.
    	 */
    	int bytesFromPreviousCall;
    	byte[] buffer;
    	private ArrayList<byte[]> tempBufferBlocks;
    	
    	MicAudioDispatcher(int bufferSizeForFFT) {
    		this.bufferSizeForFFT = bufferSizeForFFT;
    		bytesFromPreviousCall = 0;
    		tempBufferBlocks = new ArrayList<byte[]>();
    	}
    	
        public void onProcessAudioBlock(ByteBuffer audioBlock, int size) {
        	try {
	        	int remainingBytes = size;
	    		// Completes the partial block. With 4096-byte blocks, a residue of 1000 and 10000
	    		// new bytes: 3096 finish it, 6904 remain, giving one full block and a new residue
	    		// of 2808. A chunk too short to finish it only grows the residue.
	    		if(bytesFromPreviousCall > 0) {
	    			int bytesToRead = Math.min(bufferSizeForFFT - bytesFromPreviousCall, remainingBytes);
	    			audioBlock.get(buffer, bytesFromPreviousCall, bytesToRead); 
	    			remainingBytes -= bytesToRead;
	    			bytesFromPreviousCall += bytesToRead;
	    			if(bytesFromPreviousCall == bufferSizeForFFT) {
	    				tempBufferBlocks.add(buffer);
	    				bytesFromPreviousCall = 0;
	    			}
	    		}
	    		    		
				while(remainingBytes >= bufferSizeForFFT) {
					//create new buffer. existing buffer maybe lying in the processed queue.
        			buffer = new byte[bufferSizeForFFT];
	    			audioBlock.get(buffer, 0, bufferSizeForFFT);
	    			remainingBytes -= bufferSizeForFFT;
	    			tempBufferBlocks.add(buffer);
	    		}
	    		
	    		//store the residue
	    		if(remainingBytes > 0) {
	    			// A fresh array is needed because the previous one may already be queued for
	    			// processing.
	    			buffer = new byte[bufferSizeForFFT];
	    			bytesFromPreviousCall = remainingBytes;
	    			audioBlock.get(buffer, 0, remainingBytes);
	    		}

	    		// Only the merge takes the lock. tempBufferBlocks is touched only by the callback,
	    		// so it is cleared outside the lock.
	    		synchronized (myLock) {
	    			bufferBlocks.addAll(tempBufferBlocks);
	    		}
	    		tempBufferBlocks.clear();
        	}
    		catch (Exception e) {
    			ViolinException ve = new ViolinException(e);
				// Errors are reported rather than thrown, so the adapter's callback always returns
				// normally.
				appListener.sendErrorToClient(ve);
			}    		
    	}
    };
	    
	@Override
	public void run() {
		try {
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);			
			ArrayList<byte[]> tmpBufferBlocks = new ArrayList<byte[]>();
			// Loops while recording. After a stop, it keeps going only until the queued blocks are
			// drained. Any other adapter state ends the loop.
			while(microphoneAdapter.getState() == MicrophoneAdapter.State.RECORDING || 
					(microphoneAdapter.getState() == MicrophoneAdapter.State.STOPPED && bufferBlocks.size() > 0))
			{
				if(bufferBlocks.size() == 0) {
					// Polls every 50 ms when the queue is empty instead of waiting on a signal.
					Thread.sleep(50);
					continue;
				}
				
				// The blocks are moved out under the lock so that process() runs without holding
				// it, and the callback can keep appending meanwhile.
				synchronized (myLock) {
    				tmpBufferBlocks.addAll(bufferBlocks);
					bufferBlocks.clear();
    			}
			    
				for (byte[] buffer : tmpBufferBlocks) {
					process(buffer);
                    // Counts only the bytes actually handed to process().
                    bytesProcessed += buffer.length;   
				}				
				tmpBufferBlocks.clear();
			}//end while
		}
		catch (ViolinException ve) {
			appListener.sendErrorToClient(ve);
		}
		catch (Exception e) {
			ViolinException ve = new ViolinException(e);
			appListener.sendErrorToClient(ve);
		}
		finally {
			// Runs on normal exit and after errors, so the processors are always told that
			// processing is finished.
			try {
				Log.i(TAG, "Processed all audioBlocks and now invoking processingFinished()");
				for(AudioProcessor audioProcessor : audioProcessors)
					audioProcessor.processingFinished(stopImmediately);
                Log.i(TAG, "stop() actions completed.");	
			}
			catch (ViolinException ve) {
				appListener.sendErrorToClient(ve);
			}
			catch (Exception e) {
				ViolinException ve = new ViolinException(e);
				appListener.sendErrorToClient(ve);
			}
		}
	}

    @Override
    public void stop(boolean stopImmediately) throws Exception {
        Trace.log(1, "Stopping audio reader...");
        // Only the first call acts. stopImmediately is stored before the adapter stops, so run()
        // sees it when it calls processingFinished.
        if (!stopped) {
            this.stopImmediately = stopImmediately;
            microphoneAdapter.stop();

            stopped = true;
            
            Log.i(TAG, String.format(Locale.US, "Stopped. Have <%d> audioBlocks to process.", bufferBlocks.size()));
        }            
    }
}
