/*
 * Converts MusicXML partwise text into a Song and converts a Song back into MusicXML text.
 * generateSong walks each part element, then its measure children, then each note child. It turns
 * pitch or rest, voice, staff, stem, type and lyric into a SheetmusicNote and hands it to a
 * SongNoteHelper. generateMusicXML builds a header, then one score-part fragment and one part body
 * per Song part, with an attributes block only in measure 1. The instance keeps state between
 * calls: a running note id for parsing, and for output the two fragment lists, the display-shift
 * flag and the previous pitch used to drop repeated lyric text.
 */
package com.fennomex.vengine.util;

import com.fennomex.vengine.datatype.CaptureConfig;
import com.fennomex.vengine.datatype.MIDIInfo;
import com.fennomex.vengine.datatype.Measure;
import com.fennomex.vengine.datatype.MusicConfigs.Clef;
import com.fennomex.vengine.datatype.MusicConfigs.TimeSignatureUI;
import com.fennomex.vengine.datatype.MusicStyle;
import com.fennomex.vengine.datatype.NoteDuration;
import com.fennomex.vengine.datatype.Part;
import com.fennomex.vengine.datatype.SheetmusicNote;
import com.fennomex.vengine.datatype.Song;
import com.fennomex.vengine.datatype.VInstrument;
import com.fennomex.vengine.datatype.VNote;
import com.fennomex.vengine.handlers.MusicStyleHandler;
import com.fennomex.vengine.midi.MIDIMappings;
import com.fennomex.vengine.transform.SongNoteHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MusicXMLHelper {

	/**
	 * Selects only part elements directly under a score-partwise root; a document with any other
	 * root yields an empty node list and a Song with no parts.
	 */
	private static final String partXPath = "/score-partwise/part";

	/**
	 * Recomputed at the start of each generateMusicXML call and read by generateNote to decide
	 * whether pitches are shifted before they are written.
	 */
	private boolean useDisplayName = false;
	
	/**
	 * Each list holds one fragment per Song part, and both are filled in the same loop, so index i
	 * of each list describes the same part.
	 */
	private ArrayList<String> scorePartMusicXML = null;
	private ArrayList<String> partMusicXML = null;
	

	/**
	 * MIDI number of the last note that got lyric text; -2 matches neither a rest (-1) nor any
	 * pitch, so the first note of each measure always gets text.
	 */
	private int prevNoteMidiNum = -2;
	/**
	 * Next id for parsed notes; it is never reset, so a second generateSong on the same instance
	 * continues numbering where the first stopped.
	 */
	private int currNoteId = 0;

	/**
	 * Reads one MusicXML file, parses it and prints the resulting Song; any failure is printed as
	 * a stack trace.
	 */
	public static void main(String[] args) {
		try {
			String xmlText = FileUtils.readFile(
					"/Users/example/Program/FennoMex/vhtml5/config/Songs/western/songs/GrandParentsDay.xml", false);
			MusicXMLHelper helper = new MusicXMLHelper();
			Song s = helper.generateSong(xmlText);
			System.out.println(s);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Song generateSong(String xmlText) throws Exception {
		SongNoteHelper songNoteHelper = new SongNoteHelper();
		songNoteHelper.init(false);
		
		XMLHelper xmlHelper = new XMLHelper();
		xmlHelper.init(xmlText);

		Node partNode;
		Part part;
		NodeList partNodelist = (NodeList) xmlHelper.read(partXPath, XPathConstants.NODESET);

		for (int i = 0; i < partNodelist.getLength(); i++) {
			partNode = partNodelist.item(i);
			if (partNode.getNodeType() == Node.ELEMENT_NODE) {
				// create part
				part = songNoteHelper.createPart(xmlHelper.getAttributeValue(partNode, "id"));
				NodeList nodelist = partNode.getChildNodes();
				Node node;
				for (int j = 0; j < nodelist.getLength(); j++) {
					node = nodelist.item(j);
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						// Prints the name of every element child of the part to standard out,
						// including elements other than measure, which are otherwise ignored.
						System.out.println("NodeName: "+node.getNodeName());
						if (node.getNodeName().compareTo("measure") == 0) {
							generateMeasure(part, node, songNoteHelper, xmlHelper);
						}
					}

				}
			}
		}
		// The Song has been built up inside songNoteHelper through the createPart, addMeasure and
		// addNote calls.
		return songNoteHelper.getSong();
	}

	private void generateMeasure(Part part, Node node, SongNoteHelper songNoteHelper, XMLHelper xmlHelper)
			throws Exception {
		// The number attribute must be an integer string, or Integer.valueOf throws
		// NumberFormatException and the whole parse fails; the Measure returned by part.addMeasure
		// is registered on the song as well.
		songNoteHelper.getSong().addMeasure(part.addMeasure(Integer.valueOf(xmlHelper.getAttributeValue(node, "number"))));
		NodeList nodelist = node.getChildNodes();
		Node n;
		for (int k = 0; k < nodelist.getLength(); k++) {
			n = nodelist.item(k);
			// Only note elements are handled; every other child of a measure is skipped.
			if (n.getNodeType() == Node.ELEMENT_NODE && (n.getNodeName().compareTo("note") == 0)) {
				generateVNote(n, songNoteHelper);
			}
		}
	}

	private void generateVNote(Node node, SongNoteHelper songNoteHelper) throws Exception {
		SheetmusicNote vnote = new SheetmusicNote(currNoteId++);
		NodeList nodelist = node.getChildNodes();
		Node n;
		// Children are applied in document order, so if both pitch and rest appear, the later one
		// decides the MIDI info.
		for (int cc = 0; cc < nodelist.getLength(); cc++) {
			n = nodelist.item(cc);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				if (n.getNodeName().compareTo("pitch") == 0) {
					vnote.setMidiInfo(getMidiInfo(n));
				}else if (n.getNodeName().compareTo("rest") == 0) {
					// A rest is stored as MIDI number -1, the same value generateNote tests before
					// writing a rest element.
					vnote.setMidiInfo(MIDIMappings.getInstance().getMidiInfoByMidiNumber(-1));
				}else if (n.getNodeName().compareTo("voice") == 0) {
					// Voice text must parse as an integer, or the exception ends the parse.
					vnote.setVoice(Integer.valueOf(n.getTextContent()));
				}else if (n.getNodeName().compareTo("staff") == 0) {
					int staff = Integer.valueOf(n.getTextContent());
					// A staff of zero or less is ignored and the note keeps its default stave.
					if (staff > 0) {
						vnote.setStave(staff);
					}
				}else if (n.getNodeName().compareTo("stem") == 0) {
					try {
						// The text must equal a StemDirection constant name exactly; any other
						// value throws IllegalArgumentException, which is caught here so the note
						// keeps its default direction.
						vnote.setStemDirection(SheetmusicNote.StemDirection.valueOf(n.getTextContent()));
					} catch (IllegalArgumentException e) {
					}
				}else if (n.getNodeName().compareTo("type") == 0) {
					vnote.setNoteDuration(NoteDuration.getNoteDurationFromMusicXmlType(n.getTextContent()));
				}else if (n.getNodeName().compareTo("lyric") == 0){
					vnote.setLyric(n.getTextContent());
				}
			}

		}
		// The note is handed to songNoteHelper only after all its children have been read.
		songNoteHelper.addNote(vnote, false);
	}

	/**
	 * The MIDI number is (octave + 1) * 12 + the index of step in westernMappings. For example,
	 * octave 4 with step at index 9 gives 69. A missing octave counts as 0, and a missing step
	 * leaves -1, the rest value.
	 */
	private MIDIInfo getMidiInfo(Node pitch) {
		NodeList nodelist = pitch.getChildNodes();
		Node node;
		String step = null;
		// Octave and alter stay 0 when absent; alter text must be an integer, so a value such as
		// 0.5 makes Integer.valueOf throw.
		int octave = 0;
		int alter = 0;
		for (int k = 0; k < nodelist.getLength(); k++) {
			node = nodelist.item(k);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (node.getNodeName().compareTo("step") == 0) {
					step = node.getTextContent();
				} else if (node.getNodeName().compareTo("octave") == 0) {
					octave = Integer.valueOf(node.getTextContent());
				} else if (node.getNodeName().compareTo("alter") == 0) {
					alter = Integer.valueOf(node.getTextContent());
				}
			}
		}
		// get midi number
		int midinum = -1;
		if (step != null) {
			// Step is matched by exact, case-sensitive comparison against westernMappings, and the
			// first matching index wins.
			for (int k = 0; k < MusicStyleHandler.westernMappings.length; k++) {
				if (step.compareTo(MusicStyleHandler.westernMappings[k]) == 0) {
					// With step at index 9 and octave 4 this gives 5 * 12 + 9 = 69; an alter of -1
					// added afterwards makes it 68.
					midinum = (octave + 1) * 12 + k;
					break;
				}
			}
			// alter moves the pitch by that many semitones: 1 for a sharp, -1 for a flat.
			midinum += alter;
		}
		// The MIDIInfo comes from the shared MIDIMappings lookup; -1 gives the same entry the
		// parser uses for rests.
		return MIDIMappings.getInstance().getMidiInfoByMidiNumber(midinum);
	}
	
	
	/**
	 * Generates MusicXML Output from the Song Object
	 * @param song
	 * @return
	 * @throws Exception
	 */
	public String generateMusicXML(Song song) throws Exception {
		// Both lists are replaced on each call, so the size check below finds them empty and every
		// part is regenerated.
		scorePartMusicXML = new ArrayList<String>();
		partMusicXML = new ArrayList<String>();
		
		// Pitches are written shifted by the style's reference-note difference only for the
		// Western style with a non-empty reference note.
		useDisplayName = false;
		if (MusicStyleHandler.getInstance().getMusicStyle() == MusicStyle.SupportedMusicStyle.Western
				&& MusicStyleHandler.getCurrentMusicStyle().getRefNote() != null
				&& MusicStyleHandler.getCurrentMusicStyle().getRefNote().length() > 0) {
			useDisplayName = true;
		}
		
		// The document is built by concatenation in a fixed order: declaration, doctype, header,
		// part-list of score-parts, then every part body.
		String output = "";
		output += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
		output += "<!DOCTYPE score-partwise PUBLIC \"-//Recordare//DTD MusicXML 2.0 Partwise//EN\" \"http://www.musicxml.org/dtds/partwise.dtd\">\n";
		
		output += "<score-partwise>\n";
		output+=generateHeader(song);
		
		output += "	<part-list>\n";		
		//generate xml for score part and part
		if (scorePartMusicXML.size() == 0) {
			// Parts are written in getParts order, and each iteration appends exactly one
			// score-part and one part fragment.
			for (Part p : song.getParts()) {
				generateXMLForPart(song, p);
			}
		}
		for (String s: scorePartMusicXML) {
			output+=s;
		}
		output += "	</part-list>\n";
		
		//part
		for (String s: partMusicXML) {
			output +=s;
		}
		output+="</score-partwise>\n";
		
		return output;
	}

	private String generateHeader(Song song) {
		// Locale.US keeps the encoding date in ASCII digits as yyyy-MM-dd; the date comes from the
		// clock at call time, so output from different days differs there.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

		String output = "";
		// The song name is escaped here and again in credit-words; a null name is concatenated as
		// the text null.
		output+="	<movement-title>"+escapeXml(song.getName())+"</movement-title>\n";
		//identification
		output+="	<identification>\n";
		output+="		<creator type=\"composer\">generated...</creator>\n";
		output+="			<rights></rights>\n";
		output+="			<encoding>\n";
		output+="				<software>StringApps</software>\n";		
		output+="				<encoding-date>"+sdf.format(new Date())+"</encoding-date>\n";
		output+="			</encoding>\n";
		
		output+="		<source></source>\n";
		output+="	</identification>\n";		
		//credit
		output+="	<credit page=\"1\">\n";
		output+="		<credit-words>"+escapeXml(song.getName())+"</credit-words>\n";
		output+="	</credit>\n";
		return output;
	}

	// escapes XML markup characters in text content
	private static String escapeXml(String text) {
		if (text == null) {
			return null;
		}
		// Ampersand is replaced first; otherwise the ampersands in the entities added afterwards
		// would be escaped again, turning < into &amp;lt; instead of &lt;.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private void generateXMLForPart(Song song, Part part) throws Exception {
		generateScorePart(part);
		generatePart(song, part);
	}

	private void generateScorePart(Part part) {
		String output = "";
		// score-instrument and midi-instrument share the id partId-I3. Instrument name and MIDI
		// program are read from the VInstrument singleton at call time, and the channel is fixed
		// at 1.
		output += "		<score-part id=\"" + part.getPartId() + "\">\n";
		output += "			<part-name></part-name>\n";
		output += "				<score-instrument id=\"" + part.getPartId() + "-I3\">\n";
		output += "				<instrument-name>" + VInstrument.getInstance().getInstrument().name() + "</instrument-name>\n";
		output += "			</score-instrument>\n";
		output += "			<midi-instrument id=\"" + part.getPartId() + "-I3\">\n";
		output += "				<midi-channel>1</midi-channel>\n";
		output += "				<midi-program>"+ VInstrument.getInstance().getInstrumentMidiId() +"</midi-program>\n";
		output += "			</midi-instrument>\n";
		output += "		</score-part>\n";
		this.scorePartMusicXML.add(output);
	}

	private void generatePart(Song song, Part part) throws Exception {
		String output = "";
		output += "	<part id=\"" + part.getPartId() + "\">\n";
		//generate measure
		for (Measure measure : part.getMeasures()) {
			output+=generateMeasure(song, measure);
		}
		output += "	</part>\n";
		this.partMusicXML.add(output);
	}

	private String generateMeasure(Song song, Measure measure) throws Exception {
		String output = "";
		int measureId = measure.getMeasureId();
		//<measure number="1">
		output += "		<measure number=\"" + measure.getMeasureId() + "\">\n";
		// The attributes block is tied to measure id 1, not to the first measure in the list, so a
		// part numbered from another value gets none. divisions comes from that measure's total
		// rhythm value. The key is fixed to no sharps or flats in major, and one staff is
		// declared.
		if (measureId == 1) {
			//<attributes> - generated only for the first measure
			output += "			<attributes>\n";
			//<divisions>total ryth value</divisions>
			output += "				<divisions>" + measure.getTotalRhythemValue() + "</divisions>\n";
			//<key><fifths>0</fifths><mode>major</mode></key>
			output += "				<key><fifths>0</fifths><mode>major</mode></key>\n";
			//<time><beats></beats><beat-type></beat-type></time>
			output += getMusicXml(song.getTimeSignature());
			//<staves>1</staves>
			output += "				<staves>1</staves>\n";
			//<clef><sign></sign><line>2</line></clef>
			output += "				"+getMusicXml(CaptureConfig.getInstance().getClef())+"\n";
			output += "			</attributes>\n";					
		}
		// Resetting per measure means lyric suppression never carries across a barline.
		prevNoteMidiNum = -2;
		//<note>
		for (VNote note: measure.getClonedMelodyVNotes()) {			
			// generateNote reads and updates prevNoteMidiNum, so the notes must be processed in
			// order.
			output += generateNote(note);
		}
		
		//</measure>
		output += "		</measure>\n";
		return output;
	}

	private String generateNote(VNote note) throws Exception {
		//<note>
		String output = "";
		output += "			<note>\n";
		// MIDI number -1 marks a rest, matching what the parser stores for rest elements.
		if (note.getMidiInfo().getMidiNoteNumber() == -1) {
			//<rest/>
			output += "				<rest/>\n";
		} else {
			//<pitch>
			output += "				<pitch>\n";
			if (useDisplayName) {
				// With a reference note set, the pitch is shifted before lookup: MIDI 60 with a
				// difference of 2 is written as the step and octave of 62. Only step and octave
				// are written, with no alter element.
				int num = note.getMidiInfo().getMidiNoteNumber() + MusicStyleHandler.getCurrentMusicStyle().getRefNoteSheetmusicDiff();
				MIDIInfo mi = MIDIMappings.getInstance().getMidiInfoByMidiNumber(num);
				//<step></step>
				output += "					<step>" + mi.getNoteName() + "</step>\n";
				//<octave></octave>
				output += "					<octave>" + mi.getMidiOctave() + "</octave>\n";
			} else {
				//<step></step>
				output += "					<step>" + note.getMidiInfo().getNoteName() + "</step>\n";
				//<octave></octave>
				output += "					<octave>" + note.getMidiInfo().getMidiOctave() + "</octave>\n";
			}
			//</pitch>
			output += "				</pitch>\n";
		}
		//<duration></duration>				
		NoteDuration nt = note.getNoteDuration();
		// Duration and type both come from the note's NoteDuration; voice is always written as 1.
		output += "				<duration>" + nt.getDuration() + "</duration>\n";
		//<voice>1</voice>				
		output += "				<voice>1</voice>\n";
		//<type></type>
		output += "				<type>" + nt.getDurationType() + "</type>\n";
		
		//lyrics: the text is left out when the note repeats the previous pitch
		output += "				<lyric default-y=\"-80\" number=\"1\">\n";
		output += "					<syllabic>single</syllabic>\n";
		// Text is written only when the pitch differs from the previous texted note in this
		// measure, so for 62, 62, 64 the second lyric has no text. Rests are written as r, and
		// repeated rests are left blank too. The lyric and syllabic elements are emitted either
		// way.
		if (prevNoteMidiNum != note.getMidiInfo().getMidiNoteNumber()) {
			if (note.getMidiInfo().getMidiNoteNumber() == -1) {
				output += "					<text>r</text>\n";
			} else {
				output += "					<text>" + note.getDisplayName() + "</text>\n";
			}
			prevNoteMidiNum = note.getMidiInfo().getMidiNoteNumber();
		}
		//	</lyric>
		output += "				</lyric>\n";
		
		//</note>
		output += "			</note>\n";		
		return output;
	}
	
	private String getMusicXml(Clef clef) {
		String musicXml;
		// clef-octave-change is included only when present and non-empty; the fragment has no
		// indent or newline, which the caller adds.
		if (clef.getClefOctaveChange() != null && clef.getClefOctaveChange().length() > 0) {
			musicXml = String.format(Locale.US, "<clef><sign>%s</sign><line>%d</line><clef-octave-change>%s</clef-octave-change></clef>", clef.getSign(), clef.getLine(), clef.getClefOctaveChange());
		} else {
			musicXml = String.format(Locale.US, "<clef><sign>%s</sign><line>%d</line></clef>", clef.getSign(), clef.getLine());
		}
		return musicXml;
	}
	
	//<time><beats>%d</beats><beat-type>%d</beat-type></time>
	private String getMusicXml(TimeSignatureUI timeSignatureUI) {
		String musicXml = "";
		// A null time signature writes nothing, so measure 1 then has no time element.
		if (timeSignatureUI != null) {
			if (timeSignatureUI.getSymbol() == null) {
				// beat-type uses getRealDenominator, and the symbol attribute is added only when
				// getSymbol is non-null.
				musicXml +=String.format(Locale.US, "				<time><beats>%d</beats><beat-type>%d</beat-type></time>\n", timeSignatureUI.getNumerator(), timeSignatureUI.getRealDenominator());
			} else {
				musicXml +=String.format(Locale.US, "				<time symbol=\"%s\"><beats>%d</beats><beat-type>%d</beat-type></time>\n", timeSignatureUI.getSymbol(), timeSignatureUI.getNumerator(), timeSignatureUI.getRealDenominator());
			}
		}
		return musicXml;
	}
}
