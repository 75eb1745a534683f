package com.fennomex.vengine.datatype.MusicConfigs;

/**
 * The JSON gives numerator and origDenominator; setTimeSignature sets the denominator in use.
 * symbol is the MusicXML time symbol ("common", "cut") or null.
 */
public class TimeSignatureUI extends MusicStyleConfig.ConfigItem {
	private String symbol;
	private int numerator;
	private int origDenominator;
	private int denominator;
	private int meter;
	private int division;

	public void setTimeSignature(int num, int den, int meter, int div) {
		this.numerator = num;
		this.denominator = den;
		this.meter = meter;
		this.division = div;
	}

	public String getSymbol() {
		return symbol;
	}

	public int getNumerator() {
		return numerator;
	}

	public int getOrigDenominator() {
		return origDenominator;
	}

	public int getRealDenominator() {
		return denominator;
	}

	public int getMeter() {
		return meter;
	}

	public int getDivision() {
		return division;
	}

	@Override
	public String toString() {
		return "TimeSignatureUI [" + numerator + "/" + denominator + ", id=" + getId() + "]";
	}
}
