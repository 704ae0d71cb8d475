package com.quariro.core;

import com.quariro.android.cellplayer.R;

public final class XmlResources {
    public static final int license = R.xml.license;
}
