/*
 * Kinds of playback source whose counts and times UsageTracker keeps; ST_None changes no counter.
 */
package com.quariro.android.cellplayer.support;

public enum StatType {
    ST_None,
    ST_Local,
    ST_ReqCustom,
    ST_ReqStandard,
    ST_DVB
}
