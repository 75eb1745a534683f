/*
 * A Raga with no fields or behaviour of its own beyond the base class.
 */
package com.fennomex.vengine.datatype.MusicConfigs;

public class HindustaniRaga extends Raga {
}
