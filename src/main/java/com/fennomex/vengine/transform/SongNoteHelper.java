/*
 * Builds the Song for one capture. The constructor picks the time signature from the current music
 * style. Each added VNote goes into the current measure, and a new measure or part is opened when
 * that one is full. Octave counts are kept so that the default octave in CaptureConfig can be
 * updated every fifth note id. init with addInitialPart true is what creates the first part and
 * measure that addNote writes into.
 */
package com.fennomex.vengine.transform;

import com.fennomex.vengine.datatype.CaptureConfig;
import com.fennomex.vengine.datatype.Measure;
import com.fennomex.vengine.datatype.MusicConfigs.Anga;
import com.fennomex.vengine.datatype.MusicConfigs.Jati;
import com.fennomex.vengine.datatype.MusicConfigs.Tala;
import com.fennomex.vengine.datatype.MusicConfigs.TimeSignatureUI;
import com.fennomex.vengine.datatype.MusicStyle;
import com.fennomex.vengine.datatype.Part;
import com.fennomex.vengine.datatype.Song;
import com.fennomex.vengine.datatype.VNote;
import com.fennomex.vengine.datatype.event.VNoteEvent;
import com.fennomex.vengine.handlers.MusicStyleHandler;
import com.fennomex.vengine.util.Constants;
import com.fennomex.vengine.util.MusicXMLHelper;

import java.util.HashMap;

public final class SongNoteHelper {
	private int uniqueMeasureId;
	private VNoteEvent vNoteEvent;
	private Song song;
	/**
	 * Counts of added notes per reference-note octave; init does not clear these counts.
	 */
	private HashMap<Integer, Integer> octaveByRefNoteCountMap;
	/**
	 * The default octave is rechecked when a note id is a multiple of this, for example ids 5, 10
	 * and 15.
	 */
	private static final int octaveCheckInterval = 5;

	public SongNoteHelper() throws Exception {
		uniqueMeasureId = 0;
		vNoteEvent = null;
		song = new Song();

		MusicStyle.SupportedMusicStyle style = MusicStyleHandler.getInstance().getMusicStyle();
		switch (style) {
		case Carnatic:
			this.song.setTimeSignature(getCarnaticTimeSignature());
			break;
		case Hindustani:
			this.song.setTimeSignature(getHindustaniTimeSignature());
			break;
		default:
			this.song.setTimeSignature(CaptureConfig.getInstance().getWesternTimeSignatureUI());
			break;
		}

		octaveByRefNoteCountMap = new HashMap<Integer, Integer>();
	}

	public void init( boolean addInitialPart) throws Exception {
		uniqueMeasureId = 0;
		this.song.init( );
		if (addInitialPart) {
			createPart();
		}
	}

	public Song getSong() {
		return song;
	}

	public void addNote(VNote vNote) throws Exception {
		addNote(vNote, true);
	}

	/**
	 * With canCreateNewParts false, the note goes into the current measure even when the measure
	 * reports it cannot take it.
	 */
	public void addNote(VNote vNote, boolean canCreateNewParts) throws Exception {
		Part part = song.getCurrentPart();
		Measure measure = part.getCurrentMeasure();
		if (canCreateNewParts && !measure.canAccomodateNewVNote(vNote)) {
			// A full part gets a new part instead of another measure, and the listener is told
			// about the old and the new part.
			if ( !part.canAccomodateNewMeasure()) {
				Part newPart = createPart();
				measure = newPart.getCurrentMeasure();
				
				if (vNoteEvent != null) {
					vNoteEvent.partChanged(part, newPart);
				}
			} else {
				// Measure ids come from one counter shared by all parts, so they keep rising
				// across part changes.
				measure = part.addMeasure(++uniqueMeasureId);
				measure.setTotalRhythemValue(getRhythmValueForMeasure());
				song.addMeasure(measure);
			}
		}
		measure.addNoteToMelody(vNote);
		song.addVNote(vNote);
		
		Integer octByRefNote = vNote.getMidiInfo().getOctaveByRefNote();
		Integer octByRefNoteCount = octaveByRefNoteCountMap.get(octByRefNote);
		
		// Update the count for this octave...
		if( octByRefNoteCount == null )
			octaveByRefNoteCountMap.put(octByRefNote, 1);
		else
			octaveByRefNoteCountMap.put(octByRefNote, octByRefNoteCount.intValue() + 1);

		if( vNote.getNoteId() % octaveCheckInterval == 0)
		{
			detectDefaultOctave();
		}
	}

	private Part createPart() throws Exception {
		// Parts are numbered by position: the first is 1, the next 2.
		Part part = new Part(song.getParts().size() + 1);
		song.getParts().add(part);
		Measure currentMeasure = part.addMeasure(++uniqueMeasureId);
		currentMeasure.setTotalRhythemValue(getRhythmValueForMeasure());
		song.addMeasure(currentMeasure);
		return part;
	}

	/**
	 * Unlike the private overload, this adds no measure and does not advance uniqueMeasureId.
	 */
	public Part createPart( String partName)
	{
		Part part = new Part(partName);
		song.getParts().add(part);
		
		return part;
	}

	void setVNoteEventListner(VNoteEvent vNoteEvent) {
		this.vNoteEvent = vNoteEvent;
	}

	/**
	 * The current default octave wins ties, because only a strictly higher count replaces it. With
	 * default 4 and counts {4:3, 5:3} it stays 4; with {4:2, 5:3} it becomes 5 and the song's
	 * listener, if set, is notified.
	 */
	private void detectDefaultOctave() {
		CaptureConfig captureConfig = CaptureConfig.getInstance();
		
		// Check if the current default Octave is still valid
		int defOctave = captureConfig.getDefaultOctave();
		
		Integer defOctCount = octaveByRefNoteCountMap.get(defOctave);
		
		if(defOctCount == null)
			defOctCount = 0;
		
		// choose the current defOctCount as the maxCount...
		int maxCount = defOctCount;
		int maxCountOctave = defOctave;

		// Find the octave with maximum use...
		for (int oct : octaveByRefNoteCountMap.keySet()) {
			int octCount = octaveByRefNoteCountMap.get(oct);
			if(octCount > maxCount){
				maxCount = octCount;
				maxCountOctave = oct;
			}
		}
		
		if( defOctave != maxCountOctave )
		{
			captureConfig.setDefaultOctave(maxCountOctave);

			// Set this in the current song...
			Song.DefaultOctaveChangedListener def = song.getDefaultOctaveChangedListener();
			if( def != null )
				def.onDefaultOctaveChanged();
		}
	}
	
	/**
	 * The numerator is the sum of the tala's anga values. The code "l" takes the jati's swara
	 * count, and any other code takes the matching default anga's aksharakala; a code with no
	 * match adds 0. With 4 swaras and two other codes worth 2 each, the numerator is 8.
	 */
	private TimeSignatureUI getCarnaticTimeSignature() throws Exception {

		MusicStyleHandler musicStyleHandler = MusicStyleHandler.getInstance();
		CaptureConfig captureConfig = CaptureConfig.getInstance();
		Jati jati = captureConfig.getCarnaticJati();
		Tala carnaticTala = captureConfig.getCarnaticTala();

		Anga[] defaultAngas = musicStyleHandler.getCarnaticMusicStyle().getAngas();
		String[] angaPattern = carnaticTala.getAngaPattern();
		
		int aksharakalasPerReading = 0;
		int aksharakalas = 0;
		Anga anga = null;
		int i = 0, j = 0;
		String angaCode = null;

		for (i = 0; i < angaPattern.length; i++) {
			angaCode = angaPattern[i];
			// Unknown anga codes add nothing
			aksharakalasPerReading = 0;

			if (angaCode.compareTo("l") == 0) {
				// laghu
				aksharakalasPerReading = jati.getNumSwaras();
			} else {
				for (j = 0; j < defaultAngas.length; j++) {
					anga = defaultAngas[j];
					if (anga.getCode().compareTo(angaCode) == 0) {
						aksharakalasPerReading = anga.getAksharakala();
						break;
					}
				}
			}
			aksharakalas += aksharakalasPerReading;
		}
		
		TimeSignatureUI timeSignature = musicStyleHandler.getWesternMusicStyle().createTimeSignatureUI();
		timeSignature.setTimeSignature(aksharakalas, 4, 24, 8);
		return timeSignature;
	}

	private TimeSignatureUI getHindustaniTimeSignature() throws Exception {
		MusicStyleHandler musicStyleHandler = MusicStyleHandler.getInstance();
		CaptureConfig captureConfig = CaptureConfig.getInstance();

		Tala hindustaniTala = captureConfig.getHindustaniTala();
		String[] angaPattern = hindustaniTala.getAngaPattern();
		
		int maatras = 0;
		
		for( String beat : angaPattern) {
			// Every entry must be an integer string; Integer.valueOf throws NumberFormatException
			// otherwise.
			maatras = maatras + Integer.valueOf(beat);
		}
		TimeSignatureUI timeSignature = musicStyleHandler.getWesternMusicStyle().createTimeSignatureUI();
		timeSignature.setTimeSignature(maatras, 4, 24, 8);
		
		return timeSignature;
	}

	private int getRhythmValueForMeasure() throws Exception{
		TimeSignatureUI timeSignature = song.getTimeSignature();
		// The measure length is the whole-note value divided by the denominator, then times the
		// numerator; with denominator 4 and numerator 8 it is twice WHOLE, and the integer
		// division truncates.
		return (Constants.WHOLE/timeSignature.getRealDenominator()) * timeSignature.getNumerator();
	}
	
	void generateMusicXml() throws Exception {
		if (song != null) {
			MusicXMLHelper musicXMLHelper = new MusicXMLHelper();
			song.setMusicXml(musicXMLHelper.generateMusicXML(song));
		}
	}

}
