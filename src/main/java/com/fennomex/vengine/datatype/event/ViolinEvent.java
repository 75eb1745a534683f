/*
 * Event object that carries one payload: tuner info, a message, a lesson note index or a lesson
 * name. The constructor used decides which one, and the other fields keep their defaults.
 */
package com.fennomex.vengine.datatype.event;

import com.fennomex.vengine.datatype.TunerInfo;
import com.fennomex.vengine.datatype.ViolinMessage;

import java.util.EventObject;

public class ViolinEvent extends EventObject {

	private TunerInfo tunerInfo;
	private ViolinMessage violinMessage;
	/**
	 * Starts as an empty string, so events built by the other constructors return "" here instead
	 * of null.
	 */
	private String lessonName = "";
	private int lessonNoteIndxId;
	
	private static final long serialVersionUID = -351501099990016961L;

	public ViolinEvent(Object source, TunerInfo tunerInfo) {
		super(source);
		this.tunerInfo = tunerInfo;
	}

	public ViolinEvent(Object source, ViolinMessage violinMessage) {
		super(source);
		this.violinMessage = violinMessage;
	}

	/**
	 * Unboxes the index, so a null Integer throws NullPointerException; the other constructors
	 * leave the index at 0.
	 */
	public ViolinEvent(Object source, Integer lessonNoteIndxId) {
		super(source);
		this.lessonNoteIndxId = lessonNoteIndxId.intValue();
	}
	
	public ViolinEvent(Object source, String lessonName) {
		super(source);
		this.lessonName = lessonName;
	}

	public TunerInfo getTunerInfo() {
		return tunerInfo;
	}

	public ViolinMessage getViolinMessage() {
		return violinMessage;
	}

	public int getLessonNoteIndxId(){
		return lessonNoteIndxId;
	}
	
	public String getLessonName(){
		return lessonName;
	}
}
